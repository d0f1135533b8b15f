/*
 * Checks the licence endpoints: the terms and acceptance state read with and without signing in,
 * and the third-party notices as plain text. It then accepts the licence again as a doctor, which
 * is written to the audit log with the version. TestClinic.setUp runs first, so the licence stands
 * accepted before any read.
 */
package app.clinic.licence;

import static app.clinic.TestClinic.api;
import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J12: the licence terms, the notices and their acceptance. */
@QuarkusTest
class LicenceTest {

    @Test
    void termsNoticesAndAcceptance() {
        app.clinic.TestClinic.setUp();
        // Setup accepted the licence; who and when are shown only to a signed-in user.
        api().get("/api/licence").then().statusCode(200)
                .body("text", containsString("Version ")).body("accepted", equalTo(true))
                .body("acceptedAt", nullValue()).body("acceptedBy", nullValue());
        // The signed-in reply names who accepted. The version is kept to compare with the new
        // acceptance and the audit entry.
        String version = doctor().get("/api/licence").then().body("acceptedBy", equalTo("Dr Asha Rao"))
                .extract().path("version");
        api().get("/api/licence/third-party").then().statusCode(200).contentType(containsString("text/plain"))
                .body(containsString("5. Java libraries of the server")).body(containsString("6. Libraries in the web screens"));
        // Accepting needs a signed-in user; without one the answer is 401.
        api().post("/api/licence/accept").then().statusCode(401);
        doctor().post("/api/licence/accept").then().statusCode(200)
                .body("acceptedVersion", equalTo(version)).body("acceptedAt", notNullValue());
        // The audit details hold the version as a JSON object with one field.
        doctor().get("/api/audit?action=licence_accepted&limit=1").then()
                .body("[0].details", equalTo("{\"version\":\"" + version + "\"}"));
    }
}
