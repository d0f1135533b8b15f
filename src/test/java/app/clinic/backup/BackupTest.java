/*
 * Drives the backup endpoints as the test clinic's doctor: manual, daily and closing backups,
 * their listing and download, the second-copy and keep settings, the backup password, restore, and
 * importing a portable backup into the server edition. Most tests start with server() or dir(),
 * which set up the shared test clinic and ask it which edition runs and where backups live;
 * expected extensions and errors follow from the edition. The tests work in the real backup
 * folder, so they age files, add dated fakes and sleep past a second to keep names distinct and
 * ordered by time. The injected BackupService is called directly for the scheduled hooks and for
 * an unencrypted copy.
 */
package app.clinic.backup;

import static app.clinic.TestClinic.api;
import static app.clinic.TestClinic.doctor;
import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.DriverManager;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import app.clinic.auth.Secrets;
import io.quarkus.test.junit.QuarkusTest;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;
import jakarta.inject.Inject;

/** J50–J55: the editions, backups, their settings and password, download, restore and the portable import. */
@QuarkusTest
class BackupTest {

    /**
     * Backup password that the settings test sets for the clinic; the import test's cleanup
     * restores an encrypted safety backup with it.
     */
    private static final String PASSWORD = "backup password 1";

    /**
     * Called directly for what the REST API does not expose here: daily(), onClose(null) and
     * plainCopy.
     */
    @Inject
    BackupService service;

    /**
     * TestClinic.setUp() runs before the status call so the clinic is ready; any edition other
     * than exactly "server" counts as portable.
     */
    private static boolean server() {
        TestClinic.setUp();
        return "server".equals(api().get("/api/status").path("edition"));
    }

    /**
     * Reads the folder the service reports and creates it if missing; createDirectories also
     * returns the path when it already exists.
     */
    private static Path dir() throws Exception {
        return Files.createDirectories(Path.of(doctor().get("/api/backups").<String>path("dir")));
    }

    /** The backup files in a folder, newest name first. */
    private static List<String> files(Path folder) throws Exception {
        // Only names matching BackupService.NAME count, so other files in the folder are ignored;
        // reverse string order puts the latest date-time digits first, e.g. clinic-20200101-000005
        // before clinic-20200101-000001.
        try (Stream<Path> s = Files.list(folder)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> BackupService.NAME.matcher(n).matches())
                    .sorted(java.util.Comparator.reverseOrder()).toList();
        }
    }

    /** Backs up now, in a second of its own: backups of one kind made in the same second share a name. */
    private static Response backUp(RequestSpecification as) throws InterruptedException {
        // 1.1 s rather than 1 s, so the clock has surely moved to a new second.
        Thread.sleep(1100);
        return as.post("/api/backups");
    }

    @Test
    void theServerEditionTrustsNoComputerByItsAddress() {
        boolean server = server();
        // A bare request with no session is refused by the server edition but answered by the
        // portable one.
        given().get("/api/status").then().statusCode(server ? 403 : 200);
    }

    @Test
    void backUpNowListsAndDownloadsTheBackup() throws Exception {
        // Server backups are .dump files, portable ones .db.
        String ext = server() ? ".dump" : ".db";
        Response made = backUp(doctor());
        made.then().statusCode(200).body("kind", equalTo("manual"));
        String name = made.path("name");
        // The optional .enc covers a backup password already set by another test.
        assertTrue(name.matches("clinic-\\d{8}-\\d{6}-manual\\" + ext + "(\\.enc)?"), name);
        // equalTo(null) passes whether "unavailable" is JSON null or absent.
        doctor().get("/api/backups").then().statusCode(200)
                .body("backups.name", hasItem(name))
                .body("lastBackupAt", notNullValue())
                .body("unavailable", equalTo(null));
        Response file = doctor().get("/api/backups/" + name);
        // Only a name ending in .db gets the SQLite type, so an encrypted .db.enc is served as
        // octet-stream.
        file.then().statusCode(200).header("Content-Type",
                name.endsWith(".db") ? "application/vnd.sqlite3" : "application/octet-stream");
        // The download must be exactly as long as the size reported when the backup was made.
        assertEquals(made.jsonPath().getLong("sizeBytes"), (long) file.asByteArray().length);
        // A name that is not a backup name is 400, while a well-formed name with no file behind it
        // is 404.
        doctor().get("/api/backups/clinic.sql").then().statusCode(400).body("error", equalTo("Unknown backup."));
        doctor().get("/api/backups/clinic-20000101-000000" + ext).then().statusCode(404);
    }

    @Test
    void theAutomaticBackupComesADayAfterTheNewestAndTheClosingOneUnlessOneIsRecent() throws Exception {
        Path dir = dir();
        Thread.sleep(1100); // a new second, so the names of new backups sort after all earlier ones
        // Aging every backup two days leaves none made within the last day, so daily() must write
        // an auto backup, which then sorts first.
        age(dir, Duration.ofDays(2));
        service.daily();
        assertTrue(files(dir).get(0).contains("-auto."), files(dir).toString());
        int count = files(dir).size();
        // With that fresh auto backup, neither the second daily() nor the close adds a file.
        service.daily();
        service.onClose(null);
        assertEquals(count, files(dir).size());
        // Ten minutes of age is enough for onClose to stop counting the newest backup as recent.
        age(dir, Duration.ofMinutes(10));
        service.onClose(null);
        assertTrue(files(dir).get(0).contains("-closing."), files(dir).toString());
    }

    /**
     * Sets each backup's modification time to now minus the given span; the checks above rely on
     * the service judging age by that time.
     */
    private static void age(Path dir, Duration by) throws Exception {
        for (String f : files(dir)) {
            Files.setLastModifiedTime(dir.resolve(f), FileTime.from(Instant.now().minus(by)));
        }
    }

    @Test
    void theSecondCopyHowManyToKeepAndTheBackupPassword() throws Exception {
        Path dir = dir();
        Path copies = Files.createTempDirectory("clinic-copies-");
        // A relative copy folder is refused, and so is the backup folder itself as its own copy.
        doctor().body(Map.of("dir", "relative/folder")).put("/api/backups/settings").then().statusCode(400)
                .body("fields.dir", notNullValue());
        doctor().body(Map.of("dir", dir.toString())).put("/api/backups/settings").then().statusCode(400)
                .body("fields.dir", notNullValue());
        // A keep of 2 is refused, while 3 is accepted below.
        doctor().body(Map.of("keep", 2)).put("/api/backups/settings").then().statusCode(400)
                .body("fields.keep", notNullValue());
        // Three fake backups dated 2019-01-01 to 03 sort as the oldest, so pruning to three
        // removes them first.
        for (int i = 1; i <= 3; i++) {
            Files.writeString(dir.resolve("clinic-2019010" + i + "-000000-manual.db"), "old");
        }
        doctor().body(Map.of("dir", copies.toString(), "keep", 3)).put("/api/backups/settings").then()
                .statusCode(200).body("copyDir", equalTo(copies.toString())).body("keep", equalTo(3));
        String name = backUp(doctor()).then().statusCode(200).extract().path("name");
        // The new backup is copied, and the oldest beyond the three to keep are gone.
        assertEquals(3, files(dir).size(), files(dir).toString());
        assertTrue(files(copies).contains(name));

        // Encrypting the existing backups needs a password first.
        doctor().post("/api/backups/encrypt-existing").then().statusCode(400)
                .body("error", equalTo("Set a backup password first."));
        // Nine characters are refused; PASSWORD, seventeen, is accepted.
        doctor().body(Map.of("password", "too short")).put("/api/backups/password").then().statusCode(400)
                .body("fields.password", notNullValue());
        doctor().body(Map.of("password", PASSWORD)).put("/api/backups/password").then().statusCode(200)
                .body("encrypted", equalTo(true));
        // After encryption no plain backup is left, in the backup folder or the copy folder.
        doctor().post("/api/backups/encrypt-existing").then().statusCode(200).body("plainBackups", equalTo(0));
        assertTrue(Stream.concat(files(dir).stream(), files(copies).stream()).allMatch(n -> n.endsWith(".enc")));
        backUp(doctor()).then().statusCode(200).body("name", endsWith(".enc"))
                .body("encrypted", equalTo(true));
        // A save that gives only keep also clears copyDir, so fields left out are not kept; the
        // password stays set for later tests.
        doctor().body(Map.of("keep", 30)).put("/api/backups/settings").then().statusCode(200)
                .body("copyDir", equalTo(null));
    }

    @Test
    void restoreNeedsTheForeignPasswordBringsBackTheDataAndEndsEverySession() throws Exception {
        boolean server = server();
        Path dir = dir();
        // A session of its own, so the test can check that the restore ended it.
        String session = TestClinic.login(TestClinic.DOCTOR, TestClinic.PASSWORD);
        // A backup encrypted under a password this clinic does not keep.
        String made = backUp(TestClinic.as(session)).then().statusCode(200).extract().path("name");
        String ext = server ? ".dump" : ".db";
        String name = "clinic-20200101-000001-manual" + ext + ".enc";
        // An unencrypted copy of the backup just made is re-encrypted under a key from a password
        // the clinic does not keep, so restoring it needs that password in the request.
        Path plain = service.plainCopy(made, null);
        BackupCrypto.encrypt(plain, dir.resolve(name), BackupCrypto.newKey("another password".toCharArray()));
        String oldest = "clinic-20200101-000005-manual" + ext;
        // The plain copy becomes the backup restored last, named with an early date so it sorts as
        // the oldest.
        Files.move(plain, dir.resolve(oldest));
        // This patient is created after the backup, so after the restore it must be gone (the 404
        // below).
        String uuid = TestClinic.as(session).body(Map.of("givenName", "Later", "sex", "F", "birthdate", "1990-01-01"))
                .post("/api/patients").then().statusCode(200).extract().path("uuid");

        String url = "/api/backups/" + name + "/restore";
        TestClinic.as(session).body(Map.of()).post(url).then().statusCode(400).body("fields.password", notNullValue());
        TestClinic.as(session).body(Map.of("password", "wrong password")).post(url).then().statusCode(400)
                .body("fields.password", containsString("Wrong backup password"));
        // A 204 with an emptied session cookie shows that the restore succeeded and signed
        // everyone out.
        TestClinic.as(session).body(Map.of("password", "another password")).post(url).then().statusCode(204)
                .cookie("clinic_session", "");
        // The restore ended every session, so TestClinic.signedOut() is called before doctor() is
        // used again.
        TestClinic.signedOut();
        TestClinic.as(session).get("/api/auth/me").then().statusCode(401);
        doctor().get("/api/patients/" + uuid).then().statusCode(404);
        // The restore first saved the current data as a before-restore backup.
        doctor().get("/api/backups").then().body("backups.kind", hasItem("before-restore"));

        // A backup of the other edition is refused.
        String other = "clinic-20200101-000002-manual" + (server ? ".db" : ".dump");
        // The content is not a real backup; the other edition's extension alone is enough to
        // refuse it.
        Files.writeString(dir.resolve(other), "other");
        doctor().body(Map.of()).post("/api/backups/" + other + "/restore").then().statusCode(400)
                .body("error", containsString(server ? "portable edition" : "server edition"));

        // The oldest of the backups kept is restored too: the safety backup's pruning spares it.
        doctor().body(Map.of("keep", 3)).put("/api/backups/settings").then().statusCode(200);
        Thread.sleep(1100); // its safety backup gets a name of its own
        // An unencrypted backup needs no password in the body.
        doctor().body(Map.of()).post("/api/backups/" + oldest + "/restore").then().statusCode(204);
        TestClinic.signedOut();
        // Keep goes back to 30 so later tests are not pruned to three.
        doctor().body(Map.of("keep", 30)).put("/api/backups/settings").then().statusCode(200);
    }

    @Test
    void aPortableBackupIsImportedIntoTheServerEditionOnly() throws Exception {
        // The portable edition refuses both the import endpoint and the setup import with 409.
        if (!server()) {
            doctor().body(Map.of()).post("/api/backups/clinic-20200101-000000-manual.db/import-portable").then()
                    .statusCode(400).body("error", containsString("already the portable edition"));
            api().get("/api/setup/portable-backups").then().statusCode(409);
            api().body(Map.of("name", "clinic-20200101-000000-manual.db")).post("/api/setup/import").then()
                    .statusCode(409);
            return;
        }
        Path dir = dir();
        // Only a portable .db backup can be imported; a .dump name is refused.
        doctor().body(Map.of()).post("/api/backups/clinic-20200101-000000-manual.dump/import-portable").then()
                .statusCode(400);
        // A .db file that is not a database is refused by its content, not by its name.
        Files.writeString(dir.resolve("clinic-20200101-000003-manual.db"), "not a database");
        doctor().body(Map.of()).post("/api/backups/clinic-20200101-000003-manual.db/import-portable").then()
                .statusCode(400).body("error", containsString("not a ClinicNest backup"));

        // A portable backup: the portable edition's schema, one doctor, one patient, one own diagnosis.
        String name = "clinic-20200101-000004-manual.db";
        // The path of the migration scripts is relative, so the test must run from the project
        // root.
        String url = "jdbc:sqlite:" + dir.resolve(name);
        Flyway.configure().dataSource(url, null, null).locations("filesystem:src/main/resources/db/migration/sqlite")
                .load().migrate();
        try (var c = DriverManager.getConnection(url); var st = c.createStatement()) {
            // Secrets.hash stores a real password hash, so the imported doctor can log in below
            // with port-pass1.
            st.executeUpdate("INSERT INTO user_account (uuid, username, display_name, role, password_hash, active,"
                    + " created_at) VALUES ('u-1', 'porter', 'Dr Port', 'doctor', '" + Secrets.hash("port-pass1")
                    + "', 1, '2020-01-01T00:00:00Z')");
            st.executeUpdate("INSERT INTO patient (uuid, display_id, display_number, given_name, sex,"
                    + " birthdate_estimated, created_at) VALUES ('p-1', 'P-0001', 1, 'Imported', 'M', 0, '2020-01-01')");
            st.executeUpdate("INSERT INTO concept (id, code, datatype, concept_class, retired, pack)"
                    + " VALUES (7, 'own:dx-zebra', 'coded', 'diagnosis', 0, 'own')");
            st.executeUpdate("INSERT INTO concept_name (concept_id, locale, kind, name) VALUES (7, 'en', 'name', 'Zebra fever')");
            // The search row shares rowid 7 with the concept, so the imported diagnosis is
            // findable by search.
            st.executeUpdate("INSERT INTO concept_fts (rowid, names, codes) VALUES (7, 'Zebra fever', 'Z99')");
        }

        Response imported = doctor().body(Map.of()).post("/api/backups/" + name + "/import-portable");
        // The import reports what it brought over and signs the importing session out.
        imported.then().statusCode(200).body("patients", equalTo(1)).body("users", equalTo(1))
                .body("fromVersion", equalTo("1")).cookie("clinic_session", "");
        TestClinic.signedOut();
        // The server edition trusts no computer by its address, so later requests carry the device
        // cookie issued by the import and the X-Clinic header.
        String device = imported.getCookie("clinic_device");
        Supplier<RequestSpecification> viaImporter = () -> given().contentType("application/json")
                .header("X-Clinic", "1").cookie("clinic_device", device);
        String session = viaImporter.get().body(Map.of("username", "porter", "password", "port-pass1"))
                .post("/api/auth/login").getCookie("clinic_session");
        Supplier<RequestSpecification> porter = () -> viaImporter.get().cookie("clinic_session", session);
        // finally restores the test clinic even if the search check fails, so later tests still
        // find their own data.
        try {
            // The search rows came along: the diagnosis is found.
            porter.get().get("/api/concepts?q=zebra").then().statusCode(200).body("code", hasItem("own:dx-zebra"));
        } finally {
            // Back to the test clinic: the safety backup made before the import.
            String before = porter.get().get("/api/backups").then().statusCode(200).extract().jsonPath()
                    .<String>getList("backups.findAll { it.kind == 'before-import' }.name").get(0);
            // The before-import backup was made under the clinic's password, so PASSWORD is sent.
            porter.get().body(Map.of("password", PASSWORD)).post("/api/backups/" + before + "/restore").then()
                    .statusCode(204);
        }
        // The clinic name is back and the imported diagnosis no longer turns up in search.
        doctor().get("/api/status").then().body("clinicName", equalTo("Test Clinic"));
        doctor().get("/api/concepts?q=zebra").then().body("code", empty());
    }
}
