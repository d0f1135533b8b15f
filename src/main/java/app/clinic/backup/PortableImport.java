/*
 * Restores a backup from the portable SQLite edition into the PostgreSQL database. It makes a
 * plain copy of the chosen backup and optionally takes a safety backup. It then checks the copy
 * and migrates it in place, using Flyway scripts extracted from the classpath into a temporary
 * folder. Next, one PostgreSQL transaction empties every base table, copies matching rows
 * parent-first while converting each value to the declared column type, and moves sequences past
 * the copied ids. Afterwards it drops the machine-specific setting, writes an audit entry,
 * re-imports packs and flushes the pool. The temporary copy and scripts are deleted in finally
 * blocks.
 */
package app.clinic.backup;

import app.clinic.audit.AuditDao;
import app.clinic.pack.PackImporter;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.Db;

import io.agroal.api.AgroalDataSource;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.flywaydb.core.Flyway;
import org.jboss.logging.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * Restores a ClinicNest for Windows / Mac backup into this PostgreSQL instance.
 *
 * <p>A portable backup is a SQLite database. It is brought up to this version's schema by
 * applying the portable edition's own Flyway migrations in place, then its rows are copied
 * into PostgreSQL table by table.
 */
@ApplicationScoped
public class PortableImport {

  private static final Logger LOG = Logger.getLogger(PortableImport.class);

  /** Classpath location of the portable edition's SQLite migrations. */
  private static final String MIGRATIONS = "db/migration/sqlite";

  /** Tables whose rows are not copied from the backup. */
  private static final Set<String> SKIP = Set.of("flyway_schema_history", "session", "device");

  private final Jdbi jdbi;
  private final Db db;
  private final BackupService backups;
  private final PackImporter packImporter;
  /**
   * Used only to flush the connection pool once an import has replaced the data.
   */
  private final AgroalDataSource dataSource;

  PortableImport(Jdbi jdbi, Db db, BackupService backups, PackImporter packImporter,
                 AgroalDataSource dataSource) {
    this.jdbi = jdbi;
    this.db = db;
    this.backups = backups;
    this.packImporter = packImporter;
    this.dataSource = dataSource;
  }

  /**
   * The three counts are read from PostgreSQL after the copy; fromVersion is the backup's schema
   * version before migration.
   */
  public record Result(int patients, int visits, int users, String fromVersion) {}

  /**
   * Synchronized so only one import runs at a time. The steps are: plain copy, safety backup,
   * migrate, copy rows, clear the machine-specific setting, audit, packs, then pool flush.
   */
  public synchronized Result importBackup(String name, String password, Long userId) {
    // Imports are only accepted when this server runs on PostgreSQL.
    if (!db.postgres()) {
      throw ApiException.badRequest(
          "This is already the portable edition: restore the backup in Clinic settings → "
              + "Backup.");
    }
    // The check removes ".enc" before testing the ending, so "x.db.enc" passes as "x.db" and
    // "x.sqlite" is refused; null is refused before any string call.
    if (name == null || !name.replace(".enc", "").endsWith(".db")) {
      throw ApiException.badRequest(
          "Choose a backup of ClinicNest for Windows / Mac (a file ending in .db or "
              + ".db.enc).");
    }
    // The copy comes first: the safety backup prunes the folder and may delete the chosen backup.
    Path copy = backups.plainCopy(name, password);
    try {
      // The safety backup is skipped when no user id is given.
      if (userId != null) {
        backups.run("before-import", userId);
      }
      // Migration must come first, because the copy step expects the backup's columns to match
      // this version's portable schema.
      String fromVersion = migrate(copy);
      Result result = copy(copy, fromVersion);
      String now = Clock.now();
      // Runs on a new handle after the copy transaction has committed, so the setting delete and
      // audit row are separate from the row copy.
      jdbi.useHandle(h -> {
        // The backup directory setting came from the portable machine; drop it.
        h.execute("DELETE FROM setting WHERE key = ?", "backup.dir");
        h.attach(AuditDao.class).log(now, userId, "import_portable", "backup", name,
            "{\"patients\":" + result.patients() + ",\"visits\":" + result.visits() + "}");
      });
      // Bring packs in line with the imported data.
      packImporter.importChanged();
      dataSource.flush(AgroalDataSource.FlushMode.GRACEFUL);
      LOG.infof("Imported portable backup %s: %d patients, %d visits, %d users",
          name, result.patients(), result.visits(), result.users());
      return result;
    } finally {
      // Runs on success and failure alike; a failed delete is only logged, so any exception from
      // the import still reaches the caller.
      try {
        Files.deleteIfExists(copy);
      } catch (IOException e) {
        LOG.warnf("Cannot delete %s: %s", copy, e.getMessage());
      }
    }
  }

  /**
   * Applies the portable edition's Flyway migrations to the extracted backup so it has the
   * columns this code expects, and returns the schema version it was before.
   */
  private static String migrate(Path file) {
    // Both the check and Flyway open this same file, so the migration changes the temporary copy,
    // not the chosen backup.
    String url = "jdbc:sqlite:" + file;
    String before;
    try (Connection c = DriverManager.getConnection(url);
         Statement st = c.createStatement()) {
      // quick_check returns a single "ok" row for a sound file; no row or any other text rejects
      // the file.
      try (ResultSet ok = st.executeQuery("PRAGMA quick_check")) {
        if (!ok.next() || !"ok".equals(ok.getString(1))) {
          throw ApiException.badRequest("The backup file is damaged.");
        }
      }
      // Takes the latest successful migration by installed_rank; a file without
      // flyway_schema_history throws here and is reported as not a ClinicNest backup.
      try (ResultSet rs = st.executeQuery(
          "SELECT version FROM flyway_schema_history WHERE success = 1"
              + " ORDER BY installed_rank DESC LIMIT 1")) {
        before = rs.next() ? rs.getString(1) : null;
      }
    } catch (SQLException e) {
      throw ApiException.badRequest("This is not a ClinicNest backup (" + e.getMessage() + ").");
    }
    if (before == null) {
      throw ApiException.badRequest("This is not a ClinicNest backup.");
    }
    // Scripts are extracted fresh for each import and removed in the finally below, even when
    // migration fails.
    Path scripts = extractMigrations();
    try {
      // No user or password is passed, since a SQLite file URL needs none; any Flyway failure
      // becomes a bad-request error.
      Flyway.configure()
          .dataSource(url, null, null)
          .locations("filesystem:" + scripts)
          .load()
          .migrate();
    } catch (RuntimeException e) {
      throw ApiException.badRequest(
          "The backup could not be brought up to this version: " + e.getMessage());
    } finally {
      deleteTree(scripts);
    }
    return before;
  }

  /** Copies the migrations out of the classpath: Flyway reads a filesystem location directly. */
  private static Path extractMigrations() {
    try {
      Path dir = Files.createTempDirectory("clinicnest-sqlite-migrations");
      // V1__init.sql serves as an anchor for finding out whether the migrations sit in a jar or in
      // a plain classes folder; without it the import stops.
      URL anchor = PortableImport.class.getClassLoader()
          .getResource(MIGRATIONS + "/V1__init.sql");
      if (anchor == null) throw new IllegalStateException("migrations not found");
      List<String> names = new ArrayList<>();
      if ("jar".equals(anchor.getProtocol())) {
        try (JarFile jar = ((JarURLConnection) anchor.openConnection()).getJarFile()) {
          // Entry names lose the folder prefix, e.g. "db/migration/sqlite/V2__x.sql" becomes
          // "V2__x.sql", the name used in the temporary folder.
          jar.stream().map(ZipEntry::getName)
              .filter(n -> n.startsWith(MIGRATIONS + "/") && n.endsWith(".sql"))
              .forEach(n -> names.add(n.substring(MIGRATIONS.length() + 1)));
        }
      } else { // classes in a plain directory
        // In a plain folder, the anchor's siblings ending in .sql are the scripts.
        try (Stream<Path> s = Files.list(Path.of(anchor.toURI()).getParent())) {
          s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".sql"))
              .forEach(names::add);
        }
      }
      // Both cases copy the content through the class loader, so the jar and folder branches
      // differ only in how names are listed.
      for (String n : names) {
        try (InputStream in =
            PortableImport.class.getClassLoader().getResourceAsStream(MIGRATIONS + "/" + n)) {
          Files.copy(in, dir.resolve(n));
        }
      }
      return dir;
    } catch (IOException | URISyntaxException | RuntimeException e) {
      throw new IllegalStateException(
          "Cannot read the portable edition's migrations: " + e.getMessage(), e);
    }
  }

  /**
   * The SQLite layout is read first; then the whole replacement runs in one Jdbi transaction, so
   * an exception rolls it back and the existing PostgreSQL rows stay.
   */
  private Result copy(Path file, String fromVersion) {
    try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + file)) {
      Map<String, List<String>> from = sqliteTables(sqlite);
      return jdbi.inTransaction(h -> {
        // PostgreSQL's base tables drive the copy, so tables found only in the backup are ignored.
        Map<String, Map<String, String>> to = postgresTables(h);
        List<String> order = parentsFirst(h, to.keySet());
        // One statement, so foreign keys between the tables don't block the truncate.
        h.execute("TRUNCATE " + String.join(", ", order) + " RESTART IDENTITY CASCADE");
        for (String table : order) {
          if (SKIP.contains(table) || !from.containsKey(table)) continue;
          copyTable(sqlite, h.getConnection(), table, from.get(table), to.get(table));
        }
        // The search rows: virtual on SQLite (so not among the tables above), read by rowid.
        copyTable(sqlite, h.getConnection(), "concept_fts", List.of("rowid", "names", "codes"),
            to.get("concept_fts"));
        resetIdentities(h, order);
        // Counted inside the same transaction, so the numbers match the rows just copied.
        return new Result(count(h, "patient"), count(h, "visit"),
            count(h, "user_account"), fromVersion);
      });
    } catch (SQLException e) {
      // Errors from copyTable already carry the table name as a prefix.
      throw ApiException.badRequest("Cannot read the backup: " + e.getMessage());
    }
  }

  private static Map<String, List<String>> sqliteTables(Connection c) throws SQLException {
    Map<String, List<String>> tables = new LinkedHashMap<>();
    List<String> names = new ArrayList<>();
    try (Statement st = c.createStatement();
         ResultSet rs = st.executeQuery(
             "SELECT name FROM sqlite_master WHERE type = 'table'"
                 + " AND name NOT LIKE 'sqlite_%'"
                 + " AND sql NOT LIKE 'CREATE VIRTUAL%'")) {
      while (rs.next()) {
        names.add(rs.getString(1));
      }
    }
    for (String t : names) {
      List<String> cols = new ArrayList<>();
      try (Statement st = c.createStatement();
           ResultSet rs = st.executeQuery("PRAGMA table_info(\"" + t + "\")")) {
        while (rs.next()) {
          cols.add(rs.getString("name"));
        }
      }
      tables.put(t, cols);
    }
    return tables;
  }

  /** table → column → data type, columns in their declared order. */
  private static Map<String, Map<String, String>> postgresTables(Handle h) {
    // Rows are sorted by table and then by ordinal_position, so each inner map fills in column
    // order. The data_type strings, such as "bigint" or "bytea", are what set switches on.
    Map<String, Map<String, String>> tables = new LinkedHashMap<>();
    h.createQuery("""
        SELECT c.table_name, c.column_name, c.data_type FROM information_schema.columns c
        JOIN information_schema.tables t ON t.table_schema = c.table_schema AND t.table_name = c.table_name
        WHERE c.table_schema = current_schema() AND t.table_type = 'BASE TABLE'
          AND c.table_name <> 'flyway_schema_history'
        ORDER BY c.table_name, c.ordinal_position""")
        .map((rs, ctx) -> new String[] {rs.getString(1), rs.getString(2), rs.getString(3)})
        .forEach(r -> tables.computeIfAbsent(r[0], k -> new LinkedHashMap<>()).put(r[1], r[2]));
    return tables;
  }

  /** Parents before children, so each table's rows arrive when their parents exist. */
  private static List<String> parentsFirst(Handle h, Set<String> tables) {
    Map<String, Set<String>> parents = new LinkedHashMap<>();
    // Every table is seeded with an empty parent set, so tables without foreign keys still appear
    // in the order.
    tables.forEach(t -> parents.put(t, new LinkedHashSet<>()));
    h.createQuery("""
        SELECT cl.relname, pc.relname FROM pg_constraint k
        JOIN pg_class cl ON cl.oid = k.conrelid JOIN pg_class pc ON pc.oid = k.confrelid
        WHERE k.contype = 'f' AND k.connamespace = current_schema()::regnamespace""")
        .map((rs, ctx) -> new String[] {rs.getString(1), rs.getString(2)})
        .forEach(r -> {
          // Links from tables outside the set are ignored, and self-references are dropped so a
          // table never waits on itself.
          if (parents.containsKey(r[0]) && !r[0].equals(r[1])) parents.get(r[0]).add(r[1]);
        });
    List<String> order = new ArrayList<>();
    Set<String> done = new LinkedHashSet<>();
    // Depth-first walk: if visit has parent patient, visiting visit emits patient before it.
    for (String t : parents.keySet()) visit(t, parents, done, new LinkedHashSet<>(), order);
    return order;
  }

  /**
   * path is never cleared during one root's walk, so meeting a table again before it is done
   * counts as a cycle. In that case the call returns, and that link is not honoured by the order.
   */
  private static void visit(String t, Map<String, Set<String>> parents, Set<String> done,
                            Set<String> path, List<String> order) {
    if (done.contains(t) || !path.add(t)) return; // already emitted, or a cycle — skip
    for (String p : parents.getOrDefault(t, Set.of())) visit(p, parents, done, path, order);
    done.add(t);
    order.add(t);
  }

  private static void copyTable(Connection sqlite, Connection pg, String table,
                                List<String> sqliteColumns, Map<String, String> pgColumns)
      throws SQLException {
    // A column this version no longer knows is dropped; one it grew is left to its DEFAULT.
    List<String> cols = sqliteColumns.stream().filter(pgColumns::containsKey).toList();
    if (cols.isEmpty()) return;
    // Column names are quoted in both statements; the table name is quoted only in the SELECT.
    String list = String.join(", ", cols.stream().map(c -> "\"" + c + "\"").toList());
    String insert = "INSERT INTO " + table + " (" + list + ") VALUES ("
        + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
    // Rows go in id order whenever the backup table has an id column.
    String order = sqliteColumns.contains("id") ? " ORDER BY id" : "";
    String select = "SELECT " + list + " FROM \"" + table + "\"" + order;
    int n = 0;
    try (Statement st = sqlite.createStatement();
         ResultSet rs = st.executeQuery(select);
         PreparedStatement ps = pg.prepareStatement(insert)) {
      while (rs.next()) {
        for (int i = 0; i < cols.size(); i++) {
          set(ps, i + 1, rs, i + 1, pgColumns.get(cols.get(i)));
        }
        ps.addBatch();
        // Sends every 500 rows: 1,200 rows go as 500, 500, and then 200 on the final call below.
        if (++n % 500 == 0) ps.executeBatch();
      }
      ps.executeBatch();
    } catch (SQLException e) {
      // Rewrapped with the table name so the error shows which table failed.
      throw new SQLException(table + ": " + e.getMessage(), e);
    }
  }

  /** SQLite values are loosely typed, so each is converted to the type PostgreSQL declares. */
  private static void set(PreparedStatement ps, int to, ResultSet rs, int from, String type)
      throws SQLException {
    // Types without a case here, such as text, dates or booleans, are sent as the string form of
    // the SQLite value.
    Object v = rs.getObject(from);
    if (v == null) {
      // A null still needs a JDBC type; the whole-number types map to BIGINT, the decimal types to
      // NUMERIC, bytea to BINARY and everything else to VARCHAR.
      ps.setNull(to, switch (type) {
        case "integer", "bigint", "smallint" -> Types.BIGINT;
        case "double precision", "real", "numeric" -> Types.NUMERIC;
        case "bytea" -> Types.BINARY;
        default -> Types.VARCHAR;
      });
      return;
    }
    switch (type) {
      case "bytea" -> ps.setBytes(to, rs.getBytes(from));
      case "integer", "smallint" -> ps.setInt(to,
          v instanceof Number n ? n.intValue() : Integer.parseInt(v.toString().trim()));
      case "bigint" -> ps.setLong(to,
          v instanceof Number n ? n.longValue() : Long.parseLong(v.toString().trim()));
      case "double precision", "real", "numeric" ->
          ps.setBigDecimal(to, new BigDecimal(v.toString().trim()));
      default -> ps.setString(to, v.toString());
    }
  }

  /** Bigserial/identity columns keep their ids, so point each sequence past them. */
  private static void resetIdentities(Handle h, List<String> tables) {
    // Finds identity columns and columns whose default draws from a sequence.
    List<String[]> identities = h.createQuery("""
        SELECT table_name, column_name FROM information_schema.columns
        WHERE table_schema = current_schema() AND (is_identity = 'YES' OR column_default LIKE 'nextval(%')""")
        .map((rs, ctx) -> new String[] {rs.getString(1), rs.getString(2)}).list();
    for (String[] c : identities) {
      if (!tables.contains(c[0])) continue;
      // With is_called false, the next value is max+1: a highest id of 57 gives 58, and an empty
      // table gives 1.
      h.execute("SELECT setval(pg_get_serial_sequence('" + c[0] + "', '" + c[1] + "'),"
          + " coalesce(max(" + c[1] + "), 0) + 1, false) FROM " + c[0]);
    }
  }

  private static int count(Handle h, String table) {
    // Table names are concatenated into the SQL; the callers here pass only constant names.
    return h.createQuery("SELECT count(*) FROM " + table).mapTo(Integer.class).one();
  }

  private static void deleteTree(Path dir) {
    try (Stream<Path> s = Files.walk(dir)) {
      // Reverse order deletes files before their folders; failed deletes are ignored and leave
      // files in the temporary folder.
      s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException ignore) {
      // best effort
    }
  }
}
