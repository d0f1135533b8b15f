/*
 * Drives the clinic's system endpoints over HTTP the way the desktop launcher and the doctor use
 * them. These include refused shutdowns, update status and install through files in the data
 * directory's update folder, the zipped support log export with its repeat refusal, and usage
 * registration plus the daily ping. The ping and registration are checked against a stub server
 * that records every request it gets. All tests share one running program, so each clears the
 * state it depends on first: the status.json file and the usage.last-sent setting. Each test then
 * reads the result back through the audit log.
 */
package app.clinic.system;

import static app.clinic.TestClinic.api;
import static app.clinic.TestClinic.as;
import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import jakarta.inject.Inject;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;

import app.clinic.TestStubs;
import io.quarkus.test.junit.QuarkusTest;
import io.restassured.response.Response;

/**
 * J13–J15: the desktop launcher's part, the support log export and the usage count. The tests
 * play the launcher: its token is in the environment (see the pom) and its files are written here.
 */
@QuarkusTest
class SystemTest {

    /**
     * The launcher's files are written under this directory, so it must be the one the running
     * program reads.
     */
    @ConfigProperty(name = "clinic.data-dir")
    String dataDir;

    /**
     * Compared with the edition the daily ping reports.
     */
    @ConfigProperty(name = "clinic.edition")
    String edition;

    /**
     * Used to delete the last-sent setting directly, so the ping counts as not yet sent today.
     */
    @Inject
    Jdbi jdbi;

    /**
     * daily() is called directly so each ping happens inside the test.
     */
    @Inject
    UsageService usage;

    @Test
    void shutdownIsRefusedWithoutTheLaunchersToken() {
        // The right token would stop the shared test program, so only the refusals are tried here.
        api().header("X-Launcher-Token", "wrong-token").post("/api/system/shutdown").then().statusCode(403);
        // With no token header at all, shutdown is refused too.
        api().post("/api/system/shutdown").then().statusCode(403);
        // The launcher's token alone is not enough: a request from the browser client lacks the
        // X-Clinic header and is refused for that reason first.
        app.clinic.TestClinic.browser().header("X-Launcher-Token", "test-launcher-token")
                .post("/api/system/shutdown").then().statusCode(403).body("error", equalTo("Missing X-Clinic header"));
    }

    @Test
    void updateStatusAddressAndInstallGoThroughTheLaunchersFiles() throws Exception {
        // The launcher's files live in the update folder under the data directory.
        Path update = Path.of(dataDir, "update");
        Files.createDirectories(update);
        // Removing a status.json left by an earlier run makes the state start as "none".
        Files.deleteIfExists(update.resolve("status.json"));
        doctor().get("/api/system/update").then().statusCode(200)
                .body("state", equalTo("none")).body("managed", equalTo(true)).body("installedVersion", notNullValue());
        // With no update ready, an install request is refused.
        doctor().post("/api/system/update/install").then().statusCode(400);
        // An address without a scheme is rejected.
        doctor().body(Map.of("url", "updates.example")).post("/api/system/update/address").then().statusCode(400);
        doctor().body(Map.of("url", "https://mirror.example/clinic/", "replace", true))
                .post("/api/system/update/address").then().statusCode(200);
        // set-url holds the URL and then the word replace, one per line, each ending in a newline.
        assertEquals("https://mirror.example/clinic/\nreplace\n", Files.readString(update.resolve("set-url")));

        // A status.json in the ready state stands in for a launcher that found version 9.1.
        Files.writeString(update.resolve("status.json"), "{\"state\":\"ready\",\"availableVersion\":\"9.1\","
                + "\"notes\":\"Faster\",\"checkedAt\":\"2025-01-01T00:00:00Z\",\"error\":null,\"updateUrl\":\"https://u.example/\"}");
        app.clinic.TestClinic.newUser("system.asst", "assistant", "system-pass1", null);
        String assistant = app.clinic.TestClinic.login("system.asst", "system-pass1");
        // An assistant may read the status but not start an install.
        as(assistant).post("/api/system/update/install").then().statusCode(403);
        as(assistant).get("/api/system/update").then().statusCode(200)
                .body("availableVersion", equalTo("9.1")).body("error", nullValue()).body("installRequested", equalTo(false));
        // The install request is answered by writing the install-now file, which the next line
        // checks.
        doctor().post("/api/system/update/install").then().statusCode(200).body("installRequested", equalTo(true));
        assertTrue(Files.exists(update.resolve("install-now")));
        // The audit list is newest first, and the prefix update_ matches both actions, so the
        // install comes before the address change.
        doctor().get("/api/audit?action=update_&limit=2").then()
                .body("action", equalTo(java.util.List.of("update_install_requested", "update_address_changed")));
    }

    @Test
    void supportLogsAreOneZipAtATime() throws Exception {
        Response r = doctor().get("/api/support/logs");
        // The file name carries an 8-digit and a 4-digit group, matched by the pattern below.
        r.then().statusCode(200).contentType("application/zip")
                .header("Content-Disposition", matchesPattern("attachment; filename=\"clinicnest-logs-\\d{8}-\\d{4}\\.zip\""));
        var entries = new HashMap<String, String>();
        // Every entry is read into a map of name to UTF-8 text, so the checks below can look up
        // files by name.
        try (var zip = new ZipInputStream(new ByteArrayInputStream(r.asByteArray()))) {
            for (var e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The entry names are the failure message, so a missing about.txt shows what the zip did
        // hold.
        assertTrue(entries.get("about.txt").contains("Started with the ClinicNest launcher: yes"), entries.keySet().toString());
        assertTrue(entries.keySet().stream().anyMatch(n -> n.matches("logs/.*\\.log")), entries.keySet().toString());
        // A second export right after the first gets 429, which is why this test makes only one
        // successful export.
        doctor().get("/api/support/logs").then().statusCode(429);
        doctor().get("/api/audit?action=logs_exported&limit=1").then().body("[0].details", containsString("log file"));
    }

    @Test
    void registrationAndTheDailyPingReachTheUsageServer() {
        doctor().get("/api/system/usage").then().statusCode(200).body("available", equalTo(true));
        // A clinic name that is only a space is refused.
        doctor().body(Map.of("clinic", " ", "contact", "x")).post("/api/system/usage/register").then().statusCode(400);
        doctor().body(Map.of("clinic", "Test Clinic", "city", "Pune", "contact", "desk@example.org", "message", "Hi"))
                .post("/api/system/usage/register").then().statusCode(200).body("registeredAt", notNullValue());
        // The stub server's last usage request must be the registration, carrying the contact and
        // an install field.
        var received = TestStubs.server().received("usage");
        var last = received.get(received.size() - 1);
        assertEquals("/usage/register", last.path());
        assertTrue(last.body().contains("\"contact\":\"desk@example.org\"") && last.body().contains("\"install\":"), last.body());

        // The daily ping: sent once a day, and not at all while counting is off.
        jdbi.useHandle(h -> h.execute("DELETE FROM setting WHERE key = 'usage.last-sent'"));
        // Taken before the pings, so only requests sent after this point are counted.
        int before = TestStubs.server().received("usage").size();
        usage.daily();
        // The second call on the same day sends nothing, because the first stored today's date as
        // last-sent.
        usage.daily();
        var pings = TestStubs.server().received("usage").subList(before, TestStubs.server().received("usage").size());
        assertEquals(1, pings.size());
        assertEquals("/usage/ping", pings.get(0).path());
        assertTrue(pings.get(0).headers().contains("ClinicNest") && pings.get(0).body().contains("\"edition\":\"" + edition + "\""));
        doctor().get("/api/system/usage").then().body("lastSent", equalTo(LocalDate.now().toString()));

        doctor().body(Map.of("count", false)).put("/api/system/usage").then().statusCode(200).body("count", equalTo(false));
        // last-sent is cleared again, so the only thing that stops this ping is that counting is
        // off.
        jdbi.useHandle(h -> h.execute("DELETE FROM setting WHERE key = 'usage.last-sent'"));
        usage.daily();
        doctor().body(Map.of("count", true)).put("/api/system/usage").then().statusCode(200).body("count", equalTo(true));
        // Exactly one ping since the count was taken: the call made while counting was off sent
        // nothing.
        assertEquals(before + 1, TestStubs.server().received("usage").size());
        doctor().get("/api/audit?action=usage_count_&limit=2").then()
                .body("action", equalTo(java.util.List.of("usage_count_on", "usage_count_off")));
    }
}
