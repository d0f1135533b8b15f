/*
 * Checks health, first-run setup, setup validation, signing in and the X-Clinic header against the
 * shared test clinic. Tests that need the clinic call TestClinic.setUp, which does the setup only
 * on its first call, so the order of the tests does not matter.
 */
package app.clinic;

import static app.clinic.TestClinic.api;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.notNullValue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J01–J03: the program starts, is set up once, and its doctor signs in. */
@QuarkusTest
class StartAndSetupTest {

    @Test
    void healthAnswersUp() {
        api().get("/q/health").then().statusCode(200)
                .body("status", equalTo("UP"))
                .body("version", notNullValue());
    }

    @Test
    void setupCreatesTheClinicOnceAndReturnsARecoveryCode() {
        TestClinic.setUp();
        // Five blocks of four upper-case letters or digits; the code itself is the failure
        // message, so a mismatch shows it.
        org.junit.jupiter.api.Assertions.assertTrue(
                TestClinic.recoveryCode().matches("[A-Z0-9]{4}(-[A-Z0-9]{4}){4}"), TestClinic.recoveryCode());
        api().get("/api/status").then().statusCode(200)
                .body("setupRequired", equalTo(false))
                .body("clinicName", equalTo("Test Clinic"));
        // Once the clinic exists, a second setup with another doctor is refused with 409.
        api().body(TestClinic.setupBody("other", "other-pass1")).post("/api/setup")
                .then().statusCode(409);
    }

    @Test
    void setupReportsEveryBadFieldTogether() {
        // Several fields are bad at once: a one-character username, a short password, a two-digit
        // PIN, a malformed email, and the licence declined. Only three field errors are asserted.
        var body = Map.of("clinic", Map.of("name", "X", "patientIdPrefix", "p1", "email", "nope"),
                "doctor", Map.of("displayName", "D", "username", "a", "password", "short", "pin", "12"),
                "acceptLicence", false);
        // The fields are checked before "already set up", so the answer is the same either way.
        api().body(body).post("/api/setup").then().statusCode(400)
                .body("fields.patientIdPrefix", notNullValue())
                .body("fields.password", notNullValue())
                .body("fields.pin", notNullValue());
    }

    @Test
    void theDoctorSignsInAndAWrongPasswordIsRefused() {
        TestClinic.setUp();
        String session = TestClinic.login(TestClinic.DOCTOR, TestClinic.PASSWORD);
        TestClinic.as(session).get("/api/auth/me").then().statusCode(200)
                .body("username", equalTo(TestClinic.DOCTOR))
                .body("role", equalTo("doctor"));
        api().body(Map.of("username", TestClinic.DOCTOR, "password", "wrong-pass9"))
                .post("/api/auth/login").then().statusCode(401)
                .body("error", containsString("Wrong username or password"));
    }

    @Test
    void changesWithoutTheClinicHeaderAreRefused() {
        // browser() sends JSON and the device cookie but no X-Clinic header, so even a sign-in is
        // refused with 403.
        TestClinic.browser().body("{}")
                .post("/api/auth/login").then().statusCode(403)
                .body("error", matchesPattern("Missing X-Clinic header"));
    }
}
