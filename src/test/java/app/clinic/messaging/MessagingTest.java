/*
 * Tests the SMS and WhatsApp channels end to end. Settings are saved through the HTTP API, and
 * messages go to a gateway served by TestStubs. The effects are read from what that gateway
 * received and from follow_up rows read through Jdbi. Helpers build a generic channel config,
 * create patients with random mobile numbers, set follow-ups on visits that are then ended, and
 * read attempt counts back. The automatic tests call MessageReminders.automatic directly and move
 * sms_attempt_at into the past in the database to pass the retry wait. Channel settings are shared
 * by all tests, so each test saves the configuration it needs before sending.
 */
package app.clinic.messaging;

import static app.clinic.TestClinic.api;
import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import app.clinic.TestStubs;
import io.quarkus.test.junit.QuarkusTest;
import io.restassured.path.json.JsonPath;
import jakarta.inject.Inject;

/** J45–J49: channel settings, test sends, phone setup, manual and automatic reminders. */
@QuarkusTest
class MessagingTest {

    /**
     * The reminder service whose automatic run the last two tests call by hand.
     */
    @Inject
    MessageReminders reminders;

    /**
     * Reads follow_up rows and sets attempt counts and attempt times directly.
     */
    @Inject
    Jdbi jdbi;

    /** A channel on the stand-in gateway as a generic provider with a JSON body. */
    private static Map<String, Object> generic(String key, String url) {
        // The body and the text carry the placeholders {phone}, {message}, {apiKey}, {name} and
        // {date}, which the server fills in when sending. The tests check the filled-in values in
        // the gateway's replies. A HashMap is used so that callers can add or change keys.
        Map<String, Object> c = new HashMap<>(Map.of("enabled", true, "provider", "generic", "apiKey", key,
                "url", url, "headers", "Content-Type: application/json",
                "body", "{\"to\":\"{phone}\",\"text\":\"{message}\",\"key\":\"{apiKey}\"}",
                "text", "Dear {name}, see you on {date}."));
        // Automatic sending stays off unless automaticWith turns it on.
        c.put("autoEnabled", false);
        return c;
    }

    private static Map<String, Object> generic(String key) {
        // Points the channel at the /gateway/send path of the TestStubs server.
        return generic(key, TestStubs.server().baseUrl() + "/gateway/send");
    }

    private static JsonPath save(String channel, Map<String, Object> config) {
        // Saves one channel's settings, requires 200, and returns the settings the server reports
        // back.
        return doctor().body(config).put("/api/messaging/" + channel + "/settings").then().statusCode(200)
                .extract().jsonPath();
    }

    /** Automatic sending on from midnight, on the stand-in gateway with this key. */
    private static void automaticWith(String key, String url) {
        Map<String, Object> c = generic(key, url);
        // WhatsApp is saved as disabled, which leaves SMS as the only channel switched on.
        c.put("autoEnabled", true);
        c.put("autoTime", "00:00");
        save("sms", c);
        save("whatsapp", Map.of("enabled", false));
    }

    /** A new mobile number, national form. */
    private static String phone() {
        // nextInt(900_000_000) gives 0 to 899999999, so the sum runs from 100000000 to 999999999.
        // With the leading 9, every number has ten digits, and repeats between tests are unlikely.
        return "9" + (100_000_000 + ThreadLocalRandom.current().nextInt(900_000_000));
    }

    private static String patient(String phone) {
        Map<String, Object> p = new HashMap<>(Map.of("givenName", "Meera", "familyName", "Iyer", "sex", "F"));
        // A null phone makes a patient without a number, for the case where a reminder cannot be
        // sent.
        if (phone != null) p.put("phone", phone);
        return doctor().body(p).post("/api/patients").then().statusCode(200).extract().path("uuid");
    }

    /** A follow-up of a new visit of this patient; the visit is ended so that another can start. */
    private static String followUp(String patientUuid, LocalDate due) {
        String visit = doctor().post("/api/patients/" + patientUuid + "/visits").then().statusCode(200)
                .extract().path("uuid");
        // The follow-up is set on the new visit with the reason "review", and its uuid is
        // returned.
        String uuid = doctor().body(Map.of("dueDate", due.toString(), "reason", "review"))
                .put("/api/visits/" + visit + "/follow-up").then().statusCode(200).extract().path("uuid");
        // Ending the visit lets the same patient start another visit in a later call.
        doctor().post("/api/visits/" + visit + "/end").then().statusCode(200);
        return uuid;
    }

    private static long sentTo(String phone) {
        // Counts the requests the gateway received whose body contains the number in international
        // form, +91 followed by the national number.
        return TestStubs.server().received("gateway").stream().filter(r -> r.body().contains("+91" + phone)).count();
    }

    private Map<String, Object> row(String followUpUuid) {
        // One follow_up row as a column-to-value map; one() fails unless exactly one row matches.
        return jdbi.withHandle(h -> h.createQuery("SELECT * FROM follow_up WHERE uuid = :u")
                .bind("u", followUpUuid).mapToMap().one());
    }

    private List<Integer> attempts(String... followUps) {
        // The sms_attempts of each follow-up, in argument order, read through Number so that any
        // numeric column type converts to int.
        return java.util.Arrays.stream(followUps).map(f -> ((Number) row(f).get("sms_attempts")).intValue()).toList();
    }

    private static String closedPortUrl() throws Exception {
        // Binding port 0 lets the system pick a free port, which is closed again when the try
        // block ends. The returned address then has nothing listening, so a send to it fails to
        // connect.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/gateway/send";
        }
    }

    private static String lastAudit(String prefix) {
        // The action of the newest audit entry whose action starts with the given prefix.
        return doctor().get("/api/audit?limit=1&action=" + prefix).then().statusCode(200).extract().path("[0].action");
    }

    @Test
    void channelSettingsKeepTheKeyHiddenAndRemovingTheProviderSwitchesOff() {
        // The reply says whether a key is stored but never returns the key itself.
        JsonPath c = save("whatsapp", generic("gateway-key"));
        assertEquals(true, c.getBoolean("hasKey"));
        assertEquals(null, c.getString("apiKey"));
        // A blank key keeps the stored one.
        Map<String, Object> again = generic("");
        again.put("senderId", "CLINIC");
        // After the second save, sent with a blank key, hasKey is still true.
        assertEquals(true, save("whatsapp", again).getBoolean("hasKey"));
        doctor().get("/api/messaging/whatsapp/settings").then().statusCode(200)
                .body("senderId", equalTo("CLINIC")).body("apiKey", nullValue());
        // Status reports which channels are switched on.
        doctor().get("/api/messaging/status").then().statusCode(200).body("whatsapp", equalTo(true));

        // Removing the provider switches the channel off and drops the provider and the key
        // together.
        doctor().delete("/api/messaging/whatsapp/provider").then().statusCode(200)
                .body("enabled", equalTo(false)).body("provider", nullValue()).body("hasKey", equalTo(false));
        doctor().get("/api/messaging/status").then().body("whatsapp", equalTo(false));
        // The removal is audited under its own action name.
        assertEquals("whatsapp_provider_removed", lastAudit("whatsapp_"));
        // Only sms and whatsapp are channels, so fax answers 404.
        doctor().get("/api/messaging/fax/settings").then().statusCode(404);
    }

    @Test
    void badSettingsAreRefusedTogether() {
        // Several bad fields in one request are all reported together under fields, with one
        // message each.
        doctor().body(Map.of("enabled", true, "provider", "pigeon", "method", "PATCH", "autoTime", "9am"))
                .put("/api/messaging/sms/settings").then().statusCode(400)
                .body("fields.provider", equalTo("Choose how messages are sent."))
                .body("fields.method", equalTo("Choose GET, POST or PUT."))
                .body("fields.autoTime", containsString("hh:mm"));
        // The phone gateway sends SMS only; a generic provider needs its address when switched on.
        doctor().body(Map.of("enabled", false, "provider", "local")).put("/api/messaging/whatsapp/settings")
                .then().statusCode(400).body("fields.provider", equalTo("Choose how messages are sent."));
        // A generic provider switched on without a url is refused, with a hint about the address
        // form.
        doctor().body(Map.of("enabled", true, "provider", "generic")).put("/api/messaging/sms/settings")
                .then().statusCode(400).body("fields.url", containsString("http://"));
    }

    @Test
    void testMessageIsSentFilledInAndAuditedAsSentOrFailed() throws Exception {
        String phone = phone();
        save("sms", generic("gateway-key"));
        // The test phone is given with a leading 0 and reaches the gateway as +91 followed by the
        // national number. The gateway's reply, passed back as response, shows the filled-in
        // message with Test Patient as the name.
        doctor().body(Map.of("phone", "0" + phone)).post("/api/messaging/sms/test").then().statusCode(200)
                .body("ok", equalTo(true)).body("status", equalTo(200))
                .body("response", containsString("\"phone\":\"+91" + phone + "\""))
                .body("response", containsString("Dear Test Patient, see you on "));
        // A successful test send is audited as sms_test_sent.
        assertEquals("sms_test_sent", lastAudit("sms_test"));

        // The values are URL-encoded in the address: a text with & and spaces arrives whole.
        Map<String, Object> get = generic("gateway-key", TestStubs.server().baseUrl()
                + "/gateway/send?to={phone}&text={message}&key={apiKey}");
        // GET sends no body and no headers, and the text holds an & that would split the query if
        // it were not encoded.
        get.putAll(Map.of("method", "GET", "body", "", "headers", "", "text", "Hi {name} & family"));
        save("sms", get);
        // A phone given with +91 and a space is accepted as well.
        doctor().body(Map.of("phone", "+91 " + phone)).post("/api/messaging/sms/test").then().statusCode(200)
                .body("ok", equalTo(true)).body("response", containsString("\"text\":\"Hi Test Patient & family\""));

        // With a wrong key the gateway answers 401, and the send reports ok false with that
        // status.
        save("sms", generic("wrong-key"));
        doctor().body(Map.of("phone", phone)).post("/api/messaging/sms/test").then().statusCode(200)
                .body("ok", equalTo(false)).body("status", equalTo(401));
        // The failed test send is audited as sms_test_failed.
        assertEquals("sms_test_failed", lastAudit("sms_test"));
        // With nothing listening at the address, no HTTP status comes back, so status is 0.
        save("sms", generic("gateway-key", closedPortUrl()));
        doctor().body(Map.of("phone", phone)).post("/api/messaging/sms/test").then().statusCode(200)
                .body("ok", equalTo(false)).body("status", equalTo(0));
        // A blank test phone is refused, and the error is reported under testPhone.
        doctor().body(Map.of("phone", " ")).post("/api/messaging/sms/test").then().statusCode(400)
                .body("fields.testPhone", containsString("mobile number"));
    }

    @Test
    void phoneSetupMakesThePhoneTheSmsGateway() {
        save("sms", generic("gateway-key"));
        // Of the three base addresses, the ftp one gives no link, which leaves two links, each
        // with its QR code as SVG. The reply gives the code's lifetime as 15 minutes.
        JsonPath start = doctor().body(Map.of("bases", List.of("ftp://nope", "http://127.0.0.1:8080/", "http://clinic.lan")))
                .post("/api/messaging/sms/phone-setup").then().statusCode(200)
                .body("minutes", equalTo(15)).body("links", hasSize(2))
                .body("links[0].qrSvg", containsString("<svg")).extract().jsonPath();
        String code = start.getString("code");
        // A link joins the base, without its trailing slash, to /phone-setup/ and the code.
        assertEquals("http://127.0.0.1:8080/phone-setup/" + code, start.getString("links[0].url"));
        // A list with no http base gives no link and is refused.
        doctor().body(Map.of("bases", List.of("file:///x"))).post("/api/messaging/sms/phone-setup").then().statusCode(400);
        // Before the phone answers, the code is open but not done.
        doctor().get("/api/messaging/sms/phone-setup/" + code).then().body("open", equalTo(true)).body("done", equalTo(false));

        // The setup page opens without signing in and posts its form back to the same path.
        api().get("/phone-setup/" + code).then().statusCode(200).body(containsString("action=\"/phone-setup/" + code + "\""));
        String gateway = TestStubs.server().baseUrl() + "/gateway/local";
        // An address that is not a URL is refused.
        api().contentType("application/x-www-form-urlencoded").formParam("url", "not an address").formParam("key", "k")
                .post("/phone-setup/" + code).then().statusCode(400);
        // A valid address and key complete the setup.
        api().contentType("application/x-www-form-urlencoded").formParam("url", gateway).formParam("key", "gateway-key")
                .post("/phone-setup/" + code).then().statusCode(200).body(containsString("now sends"));
        // A completed code takes no second submission: 404.
        api().contentType("application/x-www-form-urlencoded").formParam("url", gateway).formParam("key", "other")
                .post("/phone-setup/" + code).then().statusCode(404);
        // The doctor's view of the code now shows it done.
        doctor().get("/api/messaging/sms/phone-setup/" + code).then().body("open", equalTo(true)).body("done", equalTo(true));
        api().get("/phone-setup/unknown-code").then().statusCode(404);
        // The SMS channel now uses the local provider with the submitted address, and the key is
        // reported as stored but not shown.
        doctor().get("/api/messaging/sms/settings").then().body("provider", equalTo("local"))
                .body("localUrl", equalTo(gateway)).body("hasLocalKey", equalTo(true));

        String phone = phone();
        doctor().body(Map.of("phone", phone)).post("/api/messaging/sms/test").then().statusCode(200).body("ok", equalTo(true));
        // The last request the gateway received is the test message, sent to /gateway/local as a
        // JSON body with phone and message fields.
        var last = TestStubs.server().received("gateway").getLast();
        assertEquals("/gateway/local", last.path());
        // The expected body takes its date part from the received body itself, so only the fixed
        // text and the phone are compared.
        assertEquals("{\"phone\":\"+91" + phone + "\",\"message\":\"Dear Test Patient, see you on "
                + last.body().substring(last.body().indexOf(" on ") + 4), last.body());
    }

    @Test
    void manualReminderMarksTheFollowUpMessagedOrKeepsTheFailure() {
        String phone = phone();
        String patient = patient(phone);
        String due = followUp(patient, LocalDate.now().plusDays(1));
        save("sms", generic("gateway-key"));
        save("whatsapp", Map.of("enabled", false));
        // WhatsApp is switched off, so a reminder through it is refused.
        doctor().post("/api/messaging/whatsapp/follow-ups/" + due).then().statusCode(400);
        // The manual reminder fills {date} with the due date in the pattern EEE d MMM yyyy in
        // English, which is the format the expected text builds.
        doctor().post("/api/messaging/sms/follow-ups/" + due).then().statusCode(200).body("ok", equalTo(true))
                .body("response", containsString("Dear Meera, see you on "
                        + LocalDate.now().plusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM yyyy", java.util.Locale.ENGLISH))));
        // A successful send marks the reminder messaged, with SMS as the note.
        doctor().get("/api/follow-ups/reminders").then().statusCode(200)
                .body("find { it.uuid == '" + due + "' }.reminderStatus", equalTo("messaged"))
                .body("find { it.uuid == '" + due + "' }.reminderNote", equalTo("SMS"));

        save("sms", generic("wrong-key"));
        // A follow-up due today for a new patient, to be sent with the wrong key.
        String failing = followUp(patient(phone()), LocalDate.now());
        doctor().post("/api/messaging/sms/follow-ups/" + failing).then().statusCode(200)
                .body("ok", equalTo(false)).body("status", equalTo(401));
        // A failed send leaves the reminder status empty and keeps the gateway's error body in
        // smsError.
        doctor().get("/api/follow-ups/reminders").then()
                .body("find { it.uuid == '" + failing + "' }.reminderStatus", nullValue())
                .body("find { it.uuid == '" + failing + "' }.smsError", equalTo("{\"error\":\"Wrong key\"}"));
        // The failed manual send counts one attempt.
        assertEquals(List.of(1), attempts(failing));

        // A patient without a phone cannot be reminded: 400.
        doctor().post("/api/messaging/sms/follow-ups/" + followUp(patient(null), LocalDate.now())).then().statusCode(400);
        // An unknown follow-up answers 404.
        doctor().post("/api/messaging/sms/follow-ups/no-such-follow-up").then().statusCode(404);
    }

    @Test
    void automaticRemindersGoOncePerPatientForTomorrow() {
        // The automatic run sends only before 20:00 local time.
        Assumptions.assumeTrue(LocalTime.now().isBefore(MessageReminders.LATEST));
        // The patient's two follow-ups below are both due tomorrow.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        String twice = phone();
        String twicePatient = patient(twice);
        String first = followUp(twicePatient, tomorrow);
        String second = followUp(twicePatient, tomorrow);
        // The second visit closed the first follow-up; opened again, the patient has two due tomorrow.
        doctor().body(Map.of("status", "due")).put("/api/follow-ups/" + first + "/status").then().statusCode(204);
        String later = phone();
        // A patient whose follow-up is due the day after tomorrow is outside the run.
        followUp(patient(later), tomorrow.plusDays(1));
        automaticWith("gateway-key", TestStubs.server().baseUrl() + "/gateway/send");

        // The run is called twice, and the patient with two follow-ups still gets a single
        // message.
        reminders.automatic();
        reminders.automatic();
        assertEquals(1, sentTo(twice));
        assertEquals(0, sentTo(later));
        // The note marks the send as automatic. The attempt is counted on the first follow-up
        // alone, so first reads 1 and second 0.
        assertEquals("SMS (automatic)", row(first).get("reminder_note"));
        assertEquals(List.of(1, 0), attempts(first, second));
    }

    @Test
    void automaticRemindersRetryHalfAnHourApartFiveTimesAndStopWhenNothingAnswers() throws Exception {
        // The test is skipped, rather than failed, once the time of day reaches
        // MessageReminders.LATEST.
        Assumptions.assumeTrue(LocalTime.now().isBefore(MessageReminders.LATEST));
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Leftovers due tomorrow from other tests are taken out of the run.
        jdbi.useHandle(h -> h.execute("UPDATE follow_up SET sms_attempts = 5 WHERE due_date = ?", tomorrow.toString()));
        // Two fresh follow-ups due tomorrow for new patients; the wrong key makes every send fail.
        String a = followUp(patient(phone()), tomorrow);
        String b = followUp(patient(phone()), tomorrow);
        automaticWith("wrong-key", TestStubs.server().baseUrl() + "/gateway/send");
        // Moves the last attempt time far into the past, so the next run treats the 30-minute wait
        // as over.
        String back = "UPDATE follow_up SET sms_attempt_at = '2000-01-01T00:00:00.000Z' WHERE uuid IN (?, ?)";

        reminders.automatic();
        reminders.automatic(); // within 30 minutes: no new try
        // The two runs together make one attempt on each follow-up.
        assertEquals(List.of(1, 1), attempts(a, b));
        // a is set to four attempts, so one more try reaches the limit of five.
        jdbi.useHandle(h -> h.execute("UPDATE follow_up SET sms_attempts = 4 WHERE uuid = ?", a));
        jdbi.useHandle(h -> h.execute(back, a, b));
        // With the wait passed, a takes its fifth try (4 + 1) and b its second (1 + 1).
        reminders.automatic();
        assertEquals(List.of(5, 2), attempts(a, b));

        // A third follow-up with no attempts, created before the times of a and b are moved back.
        String c = followUp(patient(phone()), tomorrow);
        jdbi.useHandle(h -> h.execute(back, a, b));
        automaticWith("gateway-key", closedPortUrl());
        reminders.automatic(); // a has had its five tries; nothing answers b, which ends the run before c
        // A failed connection still counts as an attempt, taking b from 2 to 3.
        assertEquals(List.of(5, 3, 0), attempts(a, b, c));
        // After all its failures, b's reminder status stays empty.
        assertEquals(null, row(b).get("reminder_status"));
    }
}
