package app.clinic.backup;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;

/**
 * Runs PostgreSQL's own {@code pg_dump} and {@code pg_restore} for backups. These tools
 * ship in the PostgreSQL client package.
 *
 * <p>They are looked up in {@code clinic.backup.pg-bin} first, then on the {@code PATH}.
 */
@ApplicationScoped
public class PostgresTools {

  /** Major version per pg_dump binary, so version checks don't re-exec on every call. */
  private final Map<Path, Integer> toolVersions = new ConcurrentHashMap<>();

  /** Why backups are unavailable, or {@code null} when pg_dump and pg_restore are found. */
  public String unavailable() {
    return find("pg_dump") != null && find("pg_restore") != null ? null
        : "PostgreSQL's backup tools (pg_dump, pg_restore) were not found on this server."
            + " Install the PostgreSQL client tools, or set clinic.backup.pg-bin to the"
            + " folder they are in.";
  }

  /**
   * Reason the backup tools are unusable for a database at {@code serverMajor}, or
   * {@code null} when they match or are newer. pg_dump refuses to dump a server newer than
   * itself, so that is detected up front.
   */
  public String unavailable(int serverMajor) {
    String missing = unavailable();
    if (missing != null) return missing;
    // The version is cached per binary path. 0 means unknown and never blocks backups.
    int tools = toolVersions.computeIfAbsent(find("pg_dump"), PostgresTools::majorVersion);
    // Only tools older than the server are refused, e.g. tools 15 with server 16. Equal or newer
    // tools pass.
    return tools > 0 && tools < serverMajor
        ? "PostgreSQL's backup tool pg_dump on this server is version " + tools + ", older than"
            + " the database (" + serverMajor + "), so backups cannot be made. Install the"
            + " PostgreSQL " + serverMajor + " client tools, or set clinic.backup.pg-bin to the"
            + " folder they are in."
        : null;
  }

  /** Major version reported by a pg_dump binary, or 0 when it will not report one. */
  private static int majorVersion(Path pgDump) {
    try {
      // Output like "pg_dump (PostgreSQL) 16.2" gives 16.
      Matcher m = Pattern.compile("\\(PostgreSQL\\)\\s+(\\d+)")
          .matcher(run(List.of(pgDump.toString(), "--version"), 20));
      return m.find() ? Integer.parseInt(m.group(1)) : 0;
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /** Writes a custom-format dump of the database to {@code file}. */
  public void dump(Path file) {
    // Custom format is what pg_restore reads. Without owner and privilege statements, a restore
    // works under a different role. Dumps are allowed 600 seconds.
    run(command("pg_dump", "--format=custom", "--no-owner", "--no-privileges",
        "--file=" + file), 600);
  }

  /** A human-readable table of contents of a dump. */
  public String list(Path file) {
    // Listing only reads the file, so no connection flags are passed.
    return run(List.of(tool("pg_restore"), "--list", file.toString()), 120);
  }

  /**
   * Replaces everything in the target database with the contents of {@code file}. The
   * whole restore runs in one transaction, so a failure rolls back to the current data.
   */
  public void restore(Path file) {
    // --clean with --if-exists drops each object before recreating it, without errors for ones
    // that are absent. --exit-on-error stops at the first failure so the single transaction rolls
    // back.
    List<String> cmd = command("pg_restore", "--clean", "--if-exists", "--no-owner",
        "--no-privileges", "--single-transaction", "--exit-on-error");
    cmd.add(file.toString());
    run(cmd, 1800);
  }

  /** pg_dump/pg_restore argv prefix targeting this application's database. */
  private List<String> command(String tool, String... options) {
    Config config = ConfigProvider.getConfig();
    // jdbc:postgresql://host:5432/db → host, port and database flags.
    URI uri = URI.create(config
        .getValue("quarkus.datasource.jdbc.url", String.class).substring("jdbc:".length()));
    List<String> cmd = new ArrayList<>(List.of(tool(tool),
        "--host=" + uri.getHost(),
        "--port=" + (uri.getPort() > 0 ? uri.getPort() : 5432),
        "--username=" + config.getOptionalValue("quarkus.datasource.username", String.class)
            .orElse("postgres"),
        "--dbname=" + uri.getPath().replaceFirst("^/", ""),
        "--no-password")); // never prompt; PGPASSWORD is set in run()
    cmd.addAll(List.of(options));
    return cmd;
  }

  private String tool(String name) {
    Path p = find(name);
    if (p == null) {
      throw new IllegalStateException(unavailable());
    }
    return p.toString();
  }

  /**
   * clinic.backup.pg-bin is searched before PATH, and a blank value is ignored. ".exe" covers
   * Windows. The first executable match wins.
   */
  private static Path find(String name) {
    List<String> dirs = new ArrayList<>();
    ConfigProvider.getConfig()
        .getOptionalValue("clinic.backup.pg-bin", String.class)
        .filter(d -> !d.isBlank()).ifPresent(dirs::add);
    Optional.ofNullable(System.getenv("PATH"))
        .ifPresent(p -> dirs.addAll(List.of(p.split(File.pathSeparator))));
    for (String dir : dirs) {
      for (String file : List.of(name, name + ".exe")) {
        Path p = Paths.get(dir, file);
        if (Files.isExecutable(p)) {
          return p;
        }
      }
    }
    return null;
  }

  /**
   * Runs a tool with no input and returns its output. The password never appears in argv
   * (it would show up in {@code ps}); {@code PGPASSWORD} carries it.
   */
  private static String run(List<String> command, int timeoutSeconds) {
    try {
      ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
      ConfigProvider.getConfig()
          .getOptionalValue("quarkus.datasource.password", String.class)
          .ifPresent(password -> pb.environment().put("PGPASSWORD", password));
      Process p = pb.start();
      // Closing stdin gives EOF to a tool that would otherwise wait for input.
      p.getOutputStream().close();
      StringBuilder out = new StringBuilder();
      // Output, with stderr merged in, is drained on another thread so a full pipe cannot stall
      // the process before the timeout.
      Thread reader = new Thread(() -> {
        try (InputStream in = p.getInputStream()) {
          out.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ignore) {
          // process killed on timeout; partial output is fine
        }
      }, "pg-tool-output");
      reader.start();
      if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        throw new IllegalStateException(
            Paths.get(command.get(0)).getFileName() + " did not finish in time");
      }
      // The reader gets at most 5 seconds to finish after the process exits.
      reader.join(5000);
      if (p.exitValue() != 0) {
        String message = out.toString().strip();
        // Keep the tail, where the error is reported.
        throw new IllegalStateException(
            message.length() > 600 ? message.substring(message.length() - 600) : message);
      }
      return out.toString();
    } catch (IOException e) {
      throw new IllegalStateException(e.getMessage(), e);
    } catch (InterruptedException e) {
      // The interrupt flag is restored so callers can still see it.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted");
    }
  }
}
