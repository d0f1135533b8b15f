/*
 * Sets up the shared test clinic and builds the RestAssured requests that tests send to it. Its
 * static fields hold what every test reuses: the recovery code, which also marks the clinic as set
 * up, the device cookie from setup, the first doctor's session and the front-desk tablet's cookie.
 * The getters set up or sign in lazily under the class lock, so tests may call them in any order.
 * cardCode reads a patient's card code back out of the QR SVG that QrCodes draws.
 */
package app.clinic;

import static io.restassured.RestAssured.given;

import java.util.List;
import java.util.Map;

import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

/**
 * The clinic that every test runs against. All test classes share one started
 * program and so one database: the clinic is set up once, by the first test
 * that asks, with a doctor whose password no test changes.
 */
@io.quarkus.test.common.QuarkusTestResource(TestDataDir.class)
@io.quarkus.test.common.QuarkusTestResource(TestStubs.class)
public final class TestClinic {

    public static final String DOCTOR = "doctor";
    public static final String PASSWORD = "first-pass1";
    public static final String PIN = "2468";

    /**
     * Non-null once setup has succeeded; setUp tests it so that setup runs only once.
     */
    private static String recoveryCode;
    private static String deviceCookie;
    /**
     * Cleared by signedOut, so the next doctor() call signs in again.
     */
    private static String doctorSession;

    private TestClinic() {
    }

    /** Sets the clinic up once; later calls do nothing. */
    public static synchronized void setUp() {
        if (recoveryCode != null) {
            return;
        }
        Response r = api().body(setupBody(DOCTOR, PASSWORD)).post("/api/setup");
        // The status is checked before anything is stored, so a failed setup leaves recoveryCode
        // null and the next call tries again.
        r.then().statusCode(200);
        recoveryCode = r.jsonPath().getString("recoveryCode");
        // The server edition registers the setting-up computer; the portable edition trusts loopback.
        deviceCookie = r.getCookie("clinic_device");
    }

    /** The body of a valid first-run setup. */
    public static Map<String, Object> setupBody(String username, String password) {
        return Map.of(
                "clinic", Map.of("name", "Test Clinic", "city", "Pune", "postalCode", "411001",
                        "phone", "98765 43210", "email", "desk@example.org", "patientIdPrefix", "P",
                        "packs", List.of(), "country", "IN"),
                "doctor", Map.of("displayName", "Dr Asha Rao", "username", username, "password", password,
                        "pin", PIN, "title", "Dr", "specialty", "general"),
                "acceptLicence", true);
    }

    /** The recovery code that setup returned. */
    public static String recoveryCode() {
        setUp();
        return recoveryCode;
    }

    /** A request as the browser sends it: JSON, the X-Clinic header and the device cookie. */
    public static RequestSpecification api() {
        return browser().header("X-Clinic", "1");
    }

    /** JSON and the device cookie (unless the request names its own device), without the X-Clinic header. */
    public static RequestSpecification browser() {
        // Read once when the request is built, so a request built before setUp, or after a setup
        // that set no such cookie, carries no device cookie.
        String device = deviceCookie;
        return given().contentType("application/json").filter((req, res, ctx) -> {
            // A request that sets its own clinic_device cookie keeps it.
            if (device != null && !req.getCookies().hasCookieWithName("clinic_device")) {
                req.cookie("clinic_device", device);
            }
            return ctx.next(req, res);
        });
    }

    /** A request signed in with the given session cookie. */
    public static RequestSpecification as(String session) {
        return api().cookie("clinic_session", session);
    }

    /** Signs in and returns the session cookie. */
    public static String login(String username, String password) {
        Response r = api().body(Map.of("username", username, "password", password)).post("/api/auth/login");
        // Sign-in answers 204 with no body; the session comes only as a cookie.
        r.then().statusCode(204);
        return r.getCookie("clinic_session");
    }

    /** Creates an account (role doctor or assistant; pin may be null) as the first doctor; returns its uuid. */
    public static String newUser(String username, String role, String password, String pin) {
        // A mutable copy, because the optional pin cannot be added to a Map.of map afterwards.
        var body = new java.util.HashMap<String, Object>(Map.of("username", username,
                "displayName", "Test " + username, "role", role, "password", password));
        if (pin != null) {
            body.put("pin", pin);
        }
        return doctor().body(body).post("/api/users").then().statusCode(200).extract().path("uuid");
    }

    /** After a restore or an import every session is gone: the next {@link #doctor()} signs in again. */
    public static synchronized void signedOut() {
        doctorSession = null;
    }

    /** A signed-in request as the first doctor. */
    public static RequestSpecification doctor() {
        // setUp runs first, so a test may call doctor() without setting up itself; the session is
        // then reused until signedOut.
        setUp();
        synchronized (TestClinic.class) {
            if (doctorSession == null) {
                doctorSession = login(DOCTOR, PASSWORD);
            }
        }
        return as(doctorSession);
    }

    /** A new patient of that name, added by the first doctor; returns its uuid. */
    public static String patient(String givenName) {
        return doctor().body(Map.of("givenName", givenName, "familyName", "Test", "sex", "F",
                "birthdate", "1990-05-01", "phone", "9876501234")).post("/api/patients")
                .then().statusCode(200).extract().path("uuid");
    }

    /** A visit started today for the patient; returns its uuid. */
    public static String visit(String patientUuid) {
        return doctor().post("/api/patients/" + patientUuid + "/visits")
                .then().statusCode(200).extract().path("uuid");
    }

    /** Adds a user of the role (username unique per call) and returns a signed-in request as it. */
    public static RequestSpecification newUser(String role) {
        // nanoTime makes each name differ, so repeated calls in the shared database do not clash
        // on usernames.
        String username = role + System.nanoTime();
        doctor().body(Map.of("username", username, "displayName", "Test " + role, "role", role,
                "password", "user-pass1", "pin", "1357")).post("/api/users").then().statusCode(200);
        return as(login(username, "user-pass1"));
    }

    private static String frontDeskCookie;

    /**
     * A request from a front-desk tablet: its device cookie and no session. The tablet asks to be
     * registered (in process, so the page's per-address throttle is not spent) and the first
     * doctor approves it as a front-desk tablet.
     */
    public static synchronized RequestSpecification frontDesk() {
        if (frontDeskCookie == null) {
            // The text that DeviceService.request returns is kept as the tablet's device cookie.
            String cookie = io.quarkus.arc.Arc.container().instance(app.clinic.auth.DeviceService.class).get()
                    .request("Test check-in tablet", "tablet.test", "test");
            // The pending device is found by the name it was requested under, with a GPath query
            // on the device list.
            String uuid = doctor().get("/api/devices").then().statusCode(200).extract().path(
                    "devices.find { it.name == 'Test check-in tablet' && it.status == 'pending' }.uuid");
            doctor().body(Map.of("kind", "frontdesk", "name", "Test check-in tablet"))
                    .post("/api/devices/" + uuid + "/approve").then().statusCode(204);
            frontDeskCookie = cookie;
        }
        // Built from given() rather than browser(), so the doctor's device cookie is never added
        // and the tablet's cookie is the only one sent.
        return given().contentType("application/json").header("X-Clinic", "1")
                .cookie("clinic_device", frontDeskCookie);
    }

    /**
     * Matches the start of each rectangle QrCodes writes: x, y and run length.
     */
    private static final java.util.regex.Pattern RUN = java.util.regex.Pattern.compile("M(\\d+),(\\d+)h(\\d+)");

    /** The card code, read from the QR code of the patient's card as a tablet's camera would. */
    public static String cardCode(String patient) {
        String html = doctor().get("/api/patient-card/" + patient).then().statusCode(200).extract().asString();
        // The viewBox width less the two 4-module quiet zones is the bare matrix size. Example: a
        // width of 33 gives 25.
        int size = Integer.parseInt(html.replaceFirst("(?s).*viewBox=\"0 0 (\\d+) .*", "$1")) - 8;
        com.google.zxing.common.BitMatrix bits = new com.google.zxing.common.BitMatrix(size);
        for (java.util.regex.Matcher m = RUN.matcher(html); m.find();) {
            // Coordinates shift back by the 4-module margin, so the matrix starts at the first
            // real module.
            int x = Integer.parseInt(m.group(1)) - 4;
            // Each run is set as a region of run-length width and height 1, which redraws the dark
            // modules exactly.
            bits.setRegion(x, Integer.parseInt(m.group(2)) - 4, Integer.parseInt(m.group(3)), 1);
        }
        try {
            // Decoder reads the bare matrix directly, with no image or finder-pattern search,
            // which is why the margin was taken off.
            String link = new com.google.zxing.qrcode.decoder.Decoder().decode(bits).getText();
            // The card code is the last path segment of the encoded link.
            return link.substring(link.lastIndexOf('/') + 1);
        } catch (com.google.zxing.ReaderException e) {
            throw new IllegalStateException(e);
        }
    }
}
