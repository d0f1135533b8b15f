/*
 * Builds a support download in memory. logs() first throttles callers, then writes an about note,
 * the tail of each matching log file and the launcher's update status into a zip. It then audits
 * the export and returns the zip as an attachment. logFiles, tail and entry each serve one step of
 * that sequence, and lastExport is the only state shared between requests.
 */
package app.clinic.system;

import app.clinic.audit.AuditDao;
import app.clinic.auth.CurrentUser;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.Db;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jdbi.v3.core.Jdbi;

/**
 * The report-a-problem download: a zip with the local log files plus an "about this
 * version" note (version, operating system, java, run mode). Every file is cut to its
 * last 2 MB. The update-status.json rides along too when it exists.
 */
@Path("/api/support")
public class SupportResource {

    /**
     * This is 2 MiB (2,097,152 bytes); about() divides it by 1024*1024, which gives the 2 printed
     * in its note.
     */
    static final int TAIL_BYTES = 2 * 1024 * 1024;
    private static final long MIN_INTERVAL_MILLIS = 5_000;

    private final java.nio.file.Path dataDir;
    private final CurrentUser currentUser;
    private final Jdbi jdbi;
    private final Db db;
    /**
     * It starts at 0, so the first export after start-up is never throttled.
     */
    private final AtomicLong lastExport = new AtomicLong(); // time of the last export, for the rate limit

    SupportResource(@ConfigProperty(name = "clinic.data-dir") String dataDir, CurrentUser currentUser,
                    Jdbi jdbi, Db db) {
        this.dataDir = Paths.get(dataDir);
        this.currentUser = currentUser;
        this.jdbi = jdbi;
        this.db = db;
    }

    @GET @Path("/logs") @RolesAllowed("doctor")
    public Response logs() {
        long now = System.currentTimeMillis();
        long last = lastExport.get();
        // A call within 5 s of the last one is refused. When two calls pass that check together,
        // compareAndSet lets through only the one that still sees the old value. The stamp is set
        // before the zip is built, so even an export that fails with an IOException blocks the
        // next one for 5 s.
        if (now - last < MIN_INTERVAL_MILLIS || !lastExport.compareAndSet(last, now)) {
            throw new ApiException(Response.Status.TOO_MANY_REQUESTS,
                    "The logs were just saved – wait a few seconds and try again.");
        }
        byte[] zip;
        int files;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
                entry(out, "about.txt", about().getBytes(StandardCharsets.UTF_8));
                List<java.nio.file.Path> logs = logFiles();
                // Only log files are counted; about.txt and the update status are not part of the
                // number the audit records.
                files = logs.size();
                for (java.nio.file.Path log : logs) {
                    entry(out, "logs/" + log.getFileName(), tail(log));
                }
                java.nio.file.Path status = dataDir.resolve("update").resolve("status.json");
                if (Files.isRegularFile(status)) {
                    entry(out, "update-status.json", tail(status));
                }
            }
            zip = bytes.toByteArray();
        } catch (IOException e) {
            throw ApiException.badRequest("The logs could not be read: " + e.getMessage());
        }
        // The audit is written only after the zip is complete, so a read failure leaves no audit
        // entry.
        String at = Clock.now();
        long userId = currentUser.id();
        jdbi.useExtension(AuditDao.class, audit -> audit.log(
                at, userId, "logs_exported", "system", null, files + " log file(s)"));
        // The name uses the server's local time to the minute, in the form yyyyMMdd-HHmm.
        String name = "clinicnest-logs-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".zip";
        return Response.ok(zip, "application/zip")
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + name + "\"")
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .build();
    }

    private List<java.nio.file.Path> logFiles() throws IOException {
        java.nio.file.Path dir = dataDir.resolve("logs");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<java.nio.file.Path> files = Files.list(dir)) {
            // Only regular files directly inside logs/ are kept, and only those whose names end in
            // .log or .log plus digits, such as app.log or app.log.3. Sorting compares paths as
            // text, so app.log.10 comes before app.log.2.
            return files.filter(Files::isRegularFile)
                    .filter(f -> f.getFileName().toString().matches(".*\\.log(\\.\\d+)?"))
                    .sorted().toList();
        }
    }

    private String about() {
        Config config = ConfigProvider.getConfig();
        return String.join("\n",
                "ClinicNest " + config.getOptionalValue("quarkus.application.version", String.class)
                        .orElse("dev") + " (" + db.edition() + " edition)",
                "Saved: " + Clock.now(),
                "System: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                        + " (" + System.getProperty("os.arch") + ")",
                "Java: " + System.getProperty("java.version"),
                "Started with the ClinicNest launcher: "
                        + (System.getenv("CLINICNEST_LAUNCHER_TOKEN") != null ? "yes" : "no"),
                "",
                "Each log file is cut to its last " + (TAIL_BYTES / (1024 * 1024)) + " MB.",
                "ClinicNest keeps patient details out of its logs; still, send this file by email"
                        + " only, never post it publicly.",
                "");
    }

    /** The file's last TAIL_BYTES bytes. */
    private static byte[] tail(java.nio.file.Path file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            long length = in.length();
            // The size is never more than TAIL_BYTES, so the int cast cannot overflow. A 5 MiB
            // file seeks to 3 MiB and reads its last 2 MiB, and an empty file yields zero bytes.
            // The cut can fall inside a line or a multi-byte character.
            int size = (int) Math.min(length, TAIL_BYTES);
            byte[] data = new byte[size];
            in.seek(length - size);
            in.readFully(data);
            return data;
        }
    }

    private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
