package app.clinic.backup;

import app.clinic.audit.AuditDao;
import app.clinic.auth.DeviceService;
import app.clinic.pack.PackImporter;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.Db;
import app.clinic.platform.SafeLog;
import app.clinic.setting.SettingDao;

import io.agroal.api.AgroalDataSource;
import io.quarkus.runtime.ShutdownEvent;
import io.quarkus.runtime.StartupEvent;
import io.quarkus.scheduler.Scheduled;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.flywaydb.core.Flyway;
import org.jboss.logging.Logger;
import org.jdbi.v3.core.Jdbi;

/**
 * Backups, kept as individual files in the configured backup folder ({@code clinic.backup.dir}),
 * plus an optional second copy in another folder – a USB drive or a cloud folder.
 * The portable edition (SQLite) writes its backups with {@code VACUUM INTO}, the server edition
 * (PostgreSQL) writes dumps. With a backup password set, backups are encrypted.
 */
@ApplicationScoped
public class BackupService {

    private static final Logger LOG = Logger.getLogger(BackupService.class);
    /**
     * {@code .enc} suffix: the backup is encrypted under a key derived from a backup password.
     */
    static final Pattern NAME = Pattern.compile("clinic-\\d{8}-\\d{6}(-[a-z-]+)?\\.(db|dump)(\\.enc)?");
    static final String ENCRYPTED = ".enc";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Jdbi jdbi;
    private final Flyway flyway;
    private final PackImporter packImporter;
    private final Path backupDir;
    private final boolean onShutdown;
    private final Db db;
    private final PostgresTools postgres;
    private final AgroalDataSource dataSource;
    private final Path workDir;
    private final DeviceService devices;
    /** The backup.keep default from clinic.backup.keep. */
    private final int defaultKeep;

    private volatile String copyError;
    private volatile boolean warned;
    private volatile int serverMajor;

    BackupService(Jdbi jdbi, Flyway flyway, PackImporter packImporter, Db db, PostgresTools postgres,
            AgroalDataSource dataSource,
            @ConfigProperty(name = "clinic.backup.dir") String backupDir,
            @ConfigProperty(name = "clinic.backup.on-shutdown", defaultValue = "true") boolean onShutdown,
            @ConfigProperty(name = "clinic.data-dir") String dataDir,
            @ConfigProperty(name = "clinic.backup.keep", defaultValue = "30") int defaultKeep,
            DeviceService devices) {
        this.devices = devices;
        // Never keep fewer than 3 backups.
        this.defaultKeep = Math.max(3, defaultKeep);
        // The work folder lies under the data folder, not the backup folder, and is emptied at
        // startup.
        this.workDir = Path.of(dataDir).resolve("backup-work");
        this.onShutdown = onShutdown;
        this.db = db;
        this.postgres = postgres;
        this.dataSource = dataSource;
        this.jdbi = jdbi;
        this.flyway = flyway;
        this.packImporter = packImporter;
        this.backupDir = Path.of(backupDir);
    }

    /**
     * Why this instance can neither back up nor restore, or {@code null} when it can.
     */
    private String unavailable() {
        // Only the server edition can be unavailable; the SQLite edition always returns null.
        return db.postgres() ? postgres.unavailable(serverMajor()) : null;
    }

    private int serverMajor() {
        if (serverMajor == 0) {
            serverMajor = jdbi.withHandle(h -> h.createQuery("SHOW server_version_num")
                    .mapTo(Integer.class).one()) / 10_000;
        }
        return serverMajor;
    }

    /**
     * The extension this instance's backups carry: the SQLite file ({@code VACUUM INTO}) or the
     * PostgreSQL dump – backups of the two editions must not be mixed up.
     */
    private String extension() {
        return db.postgres() ? ".dump" : ".db";
    }

    /* == Public API ==================================================================== */

    public BackupStatus status() {
        var dir = dir();
        var backups = list(dir);
        return new BackupStatus(dir.toString(), setting("backup.dir"), copyError, keep(),
                backups.isEmpty() ? null : backups.get(0).createdAt(), backups, unavailable(),
                !keys().isEmpty(),
                (int) backups.stream().filter(b -> !b.encrypted()).count());
    }

    /**
     * Make one backup. {@code kind} is a short slug for its file name, e.g.
     * {@code before-restore}, {@code auto}, {@code closing}.
     */
    public synchronized BackupFile run(String kind, Long userId) {
        if (unavailable() != null) {
            throw ApiException.badRequest(unavailable());
        }
        var dir = dir();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw ApiException.badRequest("Cannot create the backup folder " + dir + ": " + e.getMessage());
        }
        var key = currentKey();
        // kind must be lowercase letters and hyphens. Otherwise the file is still written, but it
        // fails NAME, so list() never shows, prunes or restores it.
        var name = "clinic-" + LocalDateTime.now().format(STAMP) + "-" + kind + extension()
                + (key == null ? "" : ENCRYPTED);
        // An encrypted backup is written to the work folder first and then encrypted into the backup folder.
        var target = key == null ? dir.resolve(name) : workFile(extension());
        try {
            write(target);
            if (key != null) {
                BackupCrypto.encrypt(target, dir.resolve(name), key);
            }
        } catch (IOException | RuntimeException e) {
            // For an unencrypted backup this is the partly written target itself. For an encrypted
            // one it is the partial output of encrypt.
            deleteQuietly(dir.resolve(name));
            throw (e instanceof ApiException a) ? a
                    : ApiException.badRequest("Backup failed: " + e.getMessage());
        } finally {
            if (key != null) {
                // The unencrypted work copy is removed whether encryption succeeded or not, so no
                // plain copy stays in the work folder.
                deleteQuietly(target);
            }
        }
        // From here target is the final file; the work file is already gone.
        target = dir.resolve(name);
        var now = Clock.now();
        jdbi.useExtension(AuditDao.class, a -> a.log(now, userId, "backup", "backup", name, null));
        // The new backup is the newest, so it is never among the pruned ones.
        prune(dir);
        LOG.infof("Backup written: %s", target);
        // A failed copy only sets copyError; the backup itself counts as made.
        copyToExtraFolder(target);
        return file(target);
    }

    /** One backup = one file: consistent even while the server is running. */
    private void write(Path target) {
        if (db.postgres()) {
            try {
                postgres.dump(target);
            } catch (IllegalStateException e) {
                try {
                    Files.deleteIfExists(target);
                } catch (IOException ignored) {
                }
                throw ApiException.badRequest("Backup failed: " + e.getMessage());
            }
        } else {
            // VACUUM INTO writes a fresh, consistent copy of the live database.
            jdbi.useHandle(h -> {
                try (var st = h.getConnection().createStatement()) {
                    // The path is inlined as an SQL string literal, so single quotes are doubled.
                    st.executeUpdate("VACUUM INTO '" + target.toString().replace("'", "''") + "'");
                } catch (SQLException e) {
                    throw ApiException.badRequest("Backup failed: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Writes a backup on shutdown, unless disabled or one was made in the last five minutes.
     */
    void onClose(@Observes ShutdownEvent event) {
        if (!onShutdown || unavailable() != null) {
            return;
        }
        var last = status().lastBackupAt();
        // lastBackupAt must be a string Instant.parse accepts. 300 s is the five-minute window.
        if (last != null && Instant.parse(last).isAfter(Instant.now().minusSeconds(300))) {
            return; // A recent backup is enough.
        }
        try {
            run("closing", null);
        } catch (RuntimeException e) {
            LOG.warn("Backup on close failed: " + SafeLog.describe(e));
        }
    }

    /**
     * A cheap check every 30 minutes; a backup is taken only when the newest one is older than a
     * day – so a restart shortly after the last one writes nothing.
     */
    @Scheduled(every = "30m", delayed = "2m")
    void daily() {
        if (unavailable() != null) {
            if (!warned) {
                // warned is never reset, so the warning is logged once per process.
                warned = true;
                LOG.warn("No automatic backups: " + unavailable());
            }
            return;
        }
        var last = status().lastBackupAt();
        // 86,400 s is one day. Checks run every 30 minutes, so an automatic backup comes at most
        // about half an hour after it is due.
        if (last == null || Instant.parse(last).isBefore(Instant.now().minusSeconds(86_400))) {
            try {
                run("auto", null);
            } catch (RuntimeException e) {
                LOG.warn("Automatic backup failed: " + SafeLog.describe(e));
            }
        }
    }

    /**
     * Restore a named backup. The data that is present now is backed up first ("before-restore");
     * the restored database might be older, so any Flyway migrations it is missing run, and all
     * sessions are dropped so that users need to log in again.
     */
    public synchronized void restore(String name, String password, long userId) {
        backupPath(name);
        // A backup of the other edition cannot be restored here.
        if (!name.replace(ENCRYPTED, "").endsWith(extension())) {
            throw ApiException.badRequest(db.postgres()
                    ? "This is a backup of the portable edition (SQLite); it cannot be restored into the server edition here."
                    : "This is a backup of the server edition (PostgreSQL); it cannot be restored into the portable edition.");
        }
        // Restored from a temp copy (decrypted if need be), deleted afterwards: the safety backup
        // prunes the folder and may delete the chosen backup itself.
        var source = plainCopy(name, password);
        try {
            restoreFrom(source, name, userId);
        } finally {
            deleteQuietly(source);
        }
    }

    private void restoreFrom(Path file, String name, long userId) {
        if (db.postgres()) {
            validateDump(file);
        } else {
            validate(file);
        }
        /* The backup keys present now are kept over the restore, so that the existing encrypted
         backups, including the safety backup, can still be opened. */
        var keptKeys = setting("backup.keys");

        // The data present now is saved first.
        var safety = run("before-restore", userId);
        if (db.postgres()) {
            try {
                postgres.restore(file);
            } catch (IllegalStateException e) {
                throw ApiException.badRequest("Restore failed, nothing was changed: " + e.getMessage());
            }
        } else {
            jdbi.useHandle(h -> {
                try (var st = h.getConnection().createStatement()) {
                    st.executeUpdate("restore from '" + file.toString().replace("'", "''") + "'");
                } catch (SQLException e) {
                    throw ApiException.badRequest("Restore failed: " + e.getMessage()
                            + " – the data before is in " + safety.name());
                }
            });
        }

        // Bring an older backup up to date.
        flyway.migrate();
        packImporter.importChanged();
        // Drop all sessions and put back the kept keys.
        var now = Clock.now();
        // Every session goes, including the one of the user who restored.
        jdbi.useHandle(h -> h.execute("DELETE FROM session"));
        jdbi.useExtension(SettingDao.class, d -> d.put("backup.keys", keptKeys, now, userId));
        devices.reload();
        jdbi.useExtension(AuditDao.class, a -> a.log(now, userId, "restore", "backup", name,
                "{\"safetyBackup\":\"" + safety.name() + "\"}"));
        if (db.postgres()) {
            // Replace pooled connections opened before the restore.
            dataSource.flush(AgroalDataSource.FlushMode.GRACEFUL);
        }
        LOG.infof("Restored %s (previous data saved as %s)", name, safety.name());
    }

    /** Backups of the portable edition (SQLite), encrypted or not. */
    public List<BackupFile> portableBackups() {
        return list(dir()).stream().filter(b -> b.name().replace(ENCRYPTED, "").endsWith(".db")).toList();
    }

    /**
     * A readable copy of a backup in the work folder. The returned file is a temp file: the
     * caller deletes it.
     */
    public Path plainCopy(String name, String password) {
        var file = backupPath(name);
        if (name.endsWith(ENCRYPTED)) {
            return decrypted(file, password);
        }
        var copy = workFile(".copy");
        try {
            // The work file name is a fresh UUID, so the copy needs no REPLACE_EXISTING.
            Files.copy(file, copy);
            return copy;
        } catch (IOException e) {
            deleteQuietly(copy);
            throw ApiException.badRequest("Cannot read " + name + ": " + e.getMessage());
        }
    }

    /** The file of a named backup; the name is a whitelisted pattern (no path traversal). */
    public Path backupPath(String name) {
        // NAME allows no path separators, so resolving the name always stays inside the backup
        // folder.
        if (name == null || !NAME.matcher(name).matches()) {
            throw ApiException.badRequest("Unknown backup.");
        }
        var file = dir().resolve(name);
        if (!Files.isRegularFile(file)) {
            throw new ApiException(Response.Status.NOT_FOUND, "Backup not found.");
        }
        return file;
    }

    /* == Settings & keys ================================================================= */

    /** Where the second copy goes and how many backups are kept; both take effect immediately. */
    public BackupStatus saveSettings(BackupSettings in, long userId) {
        // A missing or blank folder stores null, which turns the second copy off.
        var dir = in == null || in.dir() == null || in.dir().isBlank() ? null : in.dir().strip();
        if (dir != null) {
            var path = Path.of(dir);
            if (!path.isAbsolute()) {
                throw ApiException.invalid("dir", "Enter the full path of the folder.");
            }
            // Copying onto the backup folder itself would replace each file with itself and prune
            // the same folder twice.
            if (path.toAbsolutePath().normalize().equals(backupDir.toAbsolutePath().normalize())) {
                throw ApiException.invalid("dir",
                        "Backups are already kept there; choose another folder (USB drive, cloud folder) for the extra copy.");
            }
            try {
                Files.createDirectories(path);
                // Test an actual write, not only that the folder exists.
                var probe = Files.createTempFile(path, "write-test", ".tmp");
                Files.delete(probe);
            } catch (IOException | SecurityException e) {
                throw ApiException.invalid("dir", "Cannot write to " + path + ": " + e.getMessage());
            }
        }
        // defaultKeep is at least 3 but can exceed 1000 when configured so; a request without keep
        // then fails the check below.
        var keep = in == null || in.keep() == null ? defaultKeep : in.keep();
        if (keep < 3 || keep > 1000) {
            throw ApiException.invalid("keep", "Keep between 3 and 1000 backups.");
        }
        var now = Clock.now();
        jdbi.useTransaction(h -> {
            var settings = h.attach(SettingDao.class);
            settings.put("backup.dir", dir, now, userId);
            settings.put("backup.keep", Integer.toString(keep), now, userId);
            h.attach(AuditDao.class).log(now, userId, "backup_settings", "setting", "backup.dir", null);
        });
        return status();
    }

    /**
     * Add a new backup password. New backups are encrypted under its key; the older keys are
     * kept so that their backups still open.
     */
    public BackupStatus setPassword(PasswordInput in, long userId) {
        // A missing password counts as empty and fails the length check.
        var password = in == null || in.password() == null ? "" : in.password();
        if (password.length() < 10) {
            throw ApiException.invalid("password", "At least 10 characters – a sentence you can remember works well.");
        }
        var key = BackupCrypto.newKey(password.toCharArray());
        var keys = new ArrayList<>(keys());
        var first = keys.isEmpty();
        // The new key goes last, which makes it the current one (see currentKey).
        keys.add(key);
        var now = Clock.now();
        jdbi.useTransaction(h -> {
            h.attach(SettingDao.class).put("backup.keys", format(keys), now, userId);
            h.attach(AuditDao.class).log(now, userId,
                    first ? "backup_password_set" : "backup_password_changed", "setting", "backup.keys", null);
        });
        return status();
    }

    /**
     * Encrypt every unencrypted backup, in both folders, under the current key.
     */
    public synchronized BackupStatus encryptExisting(long userId) {
        var key = currentKey();
        if (key == null) {
            throw ApiException.badRequest("Set a backup password first.");
        }
        var count = 0;
        var extra = setting("backup.dir");
        for (var d : extra == null ? List.of(dir()) : List.of(dir(), Path.of(extra))) {
            for (var b : list(d)) {
                if (b.encrypted()) {
                    continue;
                }
                var plain = d.resolve(b.name());
                var target = d.resolve(b.name() + ENCRYPTED);
                try {
                    BackupCrypto.encrypt(plain, target, key);
                    // The encrypted file keeps the original time, so createdAt and lastBackupAt
                    // stay unchanged.
                    Files.setLastModifiedTime(target, Files.getLastModifiedTime(plain));
                    // The plain file is deleted only after its encrypted copy is complete.
                    Files.delete(plain);
                    count++;
                } catch (IOException e) {
                    deleteQuietly(target);
                    // An error stops the loop. Files encrypted before it stay encrypted, and no
                    // audit entry is written.
                    throw ApiException.badRequest("Could not encrypt " + b.name() + ": " + e.getMessage());
                }
            }
        }
        // An effectively final copy, needed by the lambda.
        var files = count;
        jdbi.useExtension(AuditDao.class,
                a -> a.log(Clock.now(), userId, "backups_encrypted", "backup", null, "{\"files\":" + files + "}"));
        return status();
    }

    /**
     * Decrypt to a temp file in the work folder: a stored key with the backup's key id opens it,
     * otherwise the given password must derive that key.
     */
    private Path decrypted(Path file, String password) {
        BackupCrypto.Header header;
        try {
            header = BackupCrypto.header(file);
        } catch (IOException e) {
            throw ApiException.badRequest("Cannot read the backup: " + e.getMessage());
        }
        byte[] key = keys().stream()
                .filter(k -> k.id().equals(header.keyId()))
                .map(BackupCrypto.Key::key)
                .findFirst()
                .orElse(null);
        if (key == null) {
            if (password == null || password.isEmpty()) {
                throw ApiException.invalid("password",
                        "This backup was encrypted with another backup password (from another computer or an earlier password). Enter that password.");
            }
            key = BackupCrypto.derive(password.toCharArray(), header.salt(), header.iterations());
            // The password is checked by comparing the derived key's id with the header, before
            // any decryption.
            if (!HexFormat.of().formatHex(BackupCrypto.keyId(key)).equals(header.keyId())) {
                throw ApiException.invalid("password", "Wrong backup password for this backup.");
            }
        }
        var plain = workFile(extension());
        try {
            BackupCrypto.decrypt(file, plain, key);
            return plain;
        } catch (IOException e) {
            deleteQuietly(plain);
            throw ApiException.badRequest(e.getMessage());
        }
    }

    // The newest key (the last one) encrypts new backups; older ones can still open their
    // backups without a prompt.
    private BackupCrypto.Key currentKey() {
        var keys = keys();
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    // Entries separated by ';', each id:salt:iterations:key, salt and key in Base64.
    private List<BackupCrypto.Key> keys() {
        // Standard Base64 never contains ':' or ';', so the separators are unambiguous. Entries
        // without exactly four parts are skipped. The stored id (p[0]) is not read back; each Key
        // is rebuilt from salt, iterations and key.
        var stored = setting("backup.keys");
        if (stored == null) {
            return List.of();
        }
        var b64 = Base64.getDecoder();
        var keys = new ArrayList<BackupCrypto.Key>();
        for (var entry : stored.split(";")) {
            var p = entry.split(":");
            if (p.length == 4) {
                keys.add(new BackupCrypto.Key(b64.decode(p[1]), Integer.parseInt(p[2]), b64.decode(p[3])));
            }
        }
        return keys;
    }

    private static String format(List<BackupCrypto.Key> keys) {
        var b64 = Base64.getEncoder();
        return String.join(";", keys.stream()
                .map(k -> k.id() + ":" + b64.encodeToString(k.salt()) + ":" + k.iterations() + ":" + b64.encodeToString(k.key()))
                .toList());
    }

    /**
     * A fresh temp file in the work folder, for decrypted or not yet encrypted data. The folder
     * is emptied at startup.
     */
    private Path workFile(String extension) {
        try {
            Files.createDirectories(workDir);
        } catch (IOException e) {
            throw ApiException.badRequest("Cannot create " + workDir + ": " + e.getMessage());
        }
        return workDir.resolve(UUID.randomUUID() + extension);
    }

    // Removes temp files left behind by an interrupted backup, restore or copy.
    void cleanWorkFolder(@Observes StartupEvent event) {
        if (Files.isDirectory(workDir)) {
            try (var files = Files.list(workDir)) {
                // Only files are removed; a non-empty subfolder fails and is logged.
                files.forEach(BackupService::deleteQuietly);
            } catch (IOException e) {
                LOG.warnf("Cannot clean %s: %s", workDir, e.getMessage());
            }
        }
    }

    private static void deleteQuietly(Path f) {
        try {
            Files.deleteIfExists(f);
        } catch (IOException e) {
            LOG.warnf("Cannot delete %s: %s", f, e.getMessage());
        }
    }

    /** The backup folder. */
    private Path dir() {
        return backupDir;
    }

    /**
     * Copy a backup to the second folder (backup.dir) and prune old backups there. Failure is not
     * fatal: the backup was still made; the error is reported in the status and cleared by the
     * next successful copy.
     */
    private void copyToExtraFolder(Path backup) {
        var extra = setting("backup.dir");
        if (extra == null) {
            // With no second folder there is no copy to fail, so an older error is cleared.
            copyError = null;
            return;
        }
        var dir = Path.of(extra);
        try {
            Files.createDirectories(dir);
            // A file of the same name already there is overwritten.
            Files.copy(backup, dir.resolve(backup.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            prune(dir);
            copyError = null;
        } catch (IOException | RuntimeException e) {
            copyError = "Could not copy to " + dir + ": " + e.getMessage();
            LOG.warn(copyError);
        }
    }

    private int keep() {
        var keep = setting("backup.keep");
        try {
            // A stored value that is not a number falls back to the default.
            return keep == null ? defaultKeep : Integer.parseInt(keep);
        } catch (NumberFormatException e) {
            return defaultKeep;
        }
    }

    private String setting(String key) {
        // A blank value counts as unset.
        return jdbi.withExtension(SettingDao.class, d -> d.get(key)).filter(v -> !v.isBlank()).orElse(null);
    }

    private static List<BackupFile> list(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (var files = Files.list(dir)) {
            return files.filter(f -> NAME.matcher(f.getFileName().toString()).matches()).map(BackupService::file)
                    .sorted(Comparator.comparing(BackupFile::name).reversed()).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void prune(Path dir) {
        var backups = list(dir);
        // Keeps the first keep() entries, the newest, and deletes the rest; with keep 30 and 33
        // files the 3 oldest go. Math.min leaves the list untouched when there are fewer files
        // than keep(). Encrypted and unencrypted backups count together.
        for (var old : backups.subList(Math.min(keep(), backups.size()), backups.size())) {
            try {
                Files.deleteIfExists(dir.resolve(old.name()));
            } catch (IOException e) {
                LOG.warnf("Cannot delete old backup %s: %s", old.name(), e.getMessage());
            }
        }
    }

    private static BackupFile file(Path f) {
        try {
            var name = f.getFileName().toString();
            // Strips ".enc" and then, on the next line, ".db" or ".dump" to reach the stem.
            var base = name.endsWith(ENCRYPTED) ? name.substring(0, name.length() - ENCRYPTED.length()) : name;
            var stem = base.substring(0, base.lastIndexOf('.'));
            // "clinic-yyyyMMdd-HHmmss" is 22 characters; a longer stem carries a slug after one
            // more hyphen, so "clinic-yyyyMMdd-HHmmss-auto" gives kind "auto", and a stem without
            // one gives "manual".
            var kind = stem.length() > "clinic-yyyyMMdd-HHmmss".length()
                    ? stem.substring("clinic-yyyyMMdd-HHmmss-".length())
                    : "manual";
            return new BackupFile(name, Files.size(f),
                    Clock.format(Files.getLastModifiedTime(f).toInstant()), kind,
                    name.endsWith(ENCRYPTED));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The archive is only listed, not restored, to check that it holds the clinic's own tables.
     */
    private void validateDump(Path file) {
        String contents;
        try {
            contents = postgres.list(file);
        } catch (IllegalStateException e) {
            throw ApiException.badRequest("Cannot read the backup: " + e.getMessage());
        }
        for (var table : List.of("setting", "user_account", "patient")) {
            // The spaces around the name keep a longer table name that starts with it from
            // counting as a match.
            if (!contents.contains(" TABLE public " + table + " ")) {
                throw ApiException.badRequest("This is not a clinic backup (missing " + table + ").");
            }
        }
    }

    private static void validate(Path file) {
        try (var c = DriverManager.getConnection("jdbc:sqlite:" + file + "?open_mode=1");
                var st = c.createStatement()) {
            try (var rs = st.executeQuery("PRAGMA quick_check")) {
                // quick_check returns the single row "ok" when it finds no problems.
                if (!rs.next() || !"ok".equals(rs.getString(1))) {
                    throw ApiException.badRequest("The backup file is damaged.");
                }
            }
            var missing = new ArrayList<>(List.of("setting", "user_account", "patient"));
            try (var rs = st.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
                while (rs.next()) {
                    // Each table name found is removed from the list; the names left are the ones
                    // missing.
                    missing.remove(rs.getString(1));
                }
            }
            if (!missing.isEmpty()) {
                throw ApiException.badRequest("This is not a clinic backup (missing " + missing + ").");
            }
        } catch (SQLException e) {
            throw ApiException.badRequest("Cannot read the backup: " + e.getMessage());
        }
    }

    public record BackupFile(String name, long sizeBytes, String createdAt, String kind, boolean encrypted) {
    }

    public record BackupStatus(String dir, String copyDir, String copyError, int keep, String lastBackupAt,
            List<BackupFile> backups, String unavailable, boolean encrypted, int plainBackups) {
    }

    /**
     * The folder of the second copy; {@code keep} the number of backups to keep (clinic.backup.keep
     * by default).
     */
    public record BackupSettings(String dir, Integer keep) {
    }

    /**
     * The new backup password.
     */
    public record PasswordInput(String password) {
    }
}
