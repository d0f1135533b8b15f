/*
 * Drives patient registration, search, editing and card check-in through the HTTP API as the
 * doctor and front-desk users from TestClinic. Each test makes its own patient, and the
 * registration test also derives an identifier from the clock, so repeated runs do not clash over
 * existing records. Check-in is exercised by GET and POST on the card link, by the front-desk
 * endpoint with pasted text, and after a reissue has replaced the old code. The last test ties
 * starting a visit to closing a follow-up.
 */
package app.clinic.patient;

import static app.clinic.TestClinic.doctor;
import static app.clinic.TestClinic.frontDesk;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;

/** J17 finding and registering patients; J18 check-in by card and starting a visit. */
@QuarkusTest
class PatientAndCheckInTest {

    @Test
    void aPatientIsRegisteredFoundAndEdited() {
        // Builds an identifier from the clock: for a non-negative nanoTime, 10^13 plus nanoTime
        // mod 9×10^12 lies between 10000000000000 and 18999999999999, 14 digits.
        String abha = String.valueOf(10_000_000_000_000L + System.nanoTime() % 9_000_000_000_000L);
        // The phone ends with the identifier's characters at indices 9 to 11, so the
        // phone-fragment search below uses digits tied to this run; sex is sent as "f" and must
        // come back as "F", with a displayId such as P-0042.
        var created = doctor().body(Map.of("givenName", "Zubeida", "familyName", "Qureshi", "sex", "f",
                        "phone", "98220 77" + abha.substring(9, 12), "identifiers", Map.of("abha-number", abha)))
                .post("/api/patients").then().statusCode(200)
                .body("sex", equalTo("F")).body("displayId", org.hamcrest.Matchers.matchesPattern("P-\\d{4,}"))
                .extract().jsonPath();
        String uuid = created.getString("uuid");
        // Drops the two-character prefix and any leading zeros, so "P-0042" becomes "42" for the
        // bare-number searches.
        String number = created.getString("displayId").substring(2).replaceFirst("^0+", "");
        // Every form must find the patient: partial given and family names, the full display id,
        // "p " plus the number, the bare number, a phone fragment, and the whole identifier.
        for (String q : new String[] {"zube qure", created.getString("displayId"), "p " + number, number,
                "77" + abha.substring(9, 12), abha}) {
            doctor().queryParam("q", q).get("/api/patients").then().statusCode(200).body("uuid", hasItem(uuid));
        }

        // basedOn carries the timestamp the edit started from; the server compares it with the
        // record's last change.
        var edit = Map.<String, Object>of("givenName", "Zubeida", "familyName", "Q", "sex", "F",
                "basedOn", created.getString("createdAt"), "identifiers", Map.of("abha-number", abha));
        // The returned updatedAt becomes the next basedOn; resending the old value below is
        // refused as stale.
        String updatedAt = doctor().body(edit).put("/api/patients/" + uuid).then().statusCode(200)
                .body("name", equalTo("Zubeida Q")).extract().path("updatedAt");
        // The same screen saved again is stale; another patient may not take the identifier.
        doctor().body(edit).put("/api/patients/" + uuid).then().statusCode(409).body("code", equalTo("stale"));
        doctor().body(Map.of("givenName", "Other", "sex", "M", "identifiers", Map.of("abha-number", abha)))
                .post("/api/patients").then().statusCode(409).body("error", containsString("already belongs"));
        // An edit based on the fresh updatedAt is accepted even without identifiers or familyName.
        doctor().body(Map.of("givenName", "Zubeida", "sex", "F", "basedOn", updatedAt))
                .put("/api/patients/" + uuid).then().statusCode(200);
        // A missing givenName gives 400, and editing an unknown uuid gives 404.
        doctor().body(Map.of("sex", "F")).post("/api/patients").then().statusCode(400);
        doctor().body(Map.of("givenName", "X", "sex", "F")).put("/api/patients/no-such").then().statusCode(404);
    }

    @Test
    void theFrontDeskChecksInACardAndOnlyAPostAdmits() {
        String patient = TestClinic.patient("Carded");
        String code = TestClinic.cardCode(patient);
        // A GET shows the button and admits no one; others are sent to the patient search.
        frontDesk().get("/c/" + code).then().statusCode(200).header("Cache-Control", "no-store")
                .body(containsString("Check in"));
        // Confirms the GET left the patient off the OPD list.
        doctor().get("/api/opd").then().body("patientUuid", not(hasItem(patient)));
        // Redirects are not followed so the 303 itself can be checked: the doctor is sent to
        // patient search with the card path, URL-encoded, as the query.
        doctor().redirects().follow(false).get("/c/" + code).then().statusCode(303)
                .header("Location", containsString("/?q=%2Fc%2F" + code));
        // Searching with the full card link must resolve to exactly this one patient.
        doctor().queryParam("q", "https://clinic.example/c/" + code).get("/api/patients").then()
                .body("uuid", equalTo(java.util.List.of(patient)));

        // The text carries scheme, host and a trailing slash, so the endpoint must pull the code
        // out of a pasted link; the token it returns is kept for the comparisons below.
        int token = frontDesk().body(Map.of("text", "https://clinic.example/c/" + code + "/"))
                .post("/api/frontdesk/checkin").then().statusCode(200)
                .body("name", equalTo("Carded")).extract().path("token");
        // Today's visit is reused, with its token.
        frontDesk().post("/c/" + code).then().statusCode(200).body(containsString(">" + token + "<"));
        // The OPD entry for this patient has that same token, so the POST reused the visit.
        doctor().get("/api/opd").then().body("find { it.patientUuid == '" + patient + "' }.token", equalTo(token));

        // Text without a card code is 400; the doctor may not use front-desk check-in (403); after
        // the reissue the old code is 404 both there and on the card page.
        frontDesk().body(Map.of("text", "hello")).post("/api/frontdesk/checkin").then().statusCode(400);
        doctor().body(Map.of("text", code)).post("/api/frontdesk/checkin").then().statusCode(403);
        doctor().post("/api/patient-card/" + patient + "/reissue").then().statusCode(204);
        frontDesk().body(Map.of("text", code)).post("/api/frontdesk/checkin").then().statusCode(404);
        frontDesk().get("/c/" + code).then().statusCode(404).body(containsString("not a patient card"));
    }

    @Test
    void startingAVisitReusesTodaysAndClosesADueFollowUp() {
        String patient = TestClinic.patient("Returning");
        String first = TestClinic.visit(patient);
        // Starting again on the same day returns the same visit uuid.
        assertEquals(first, TestClinic.visit(patient));
        // A follow-up due in ten days is recorded and the visit ended; the next start opens a new
        // visit, marks that follow-up done, and the patient then has no open follow-up (204).
        doctor().body(Map.of("dueDate", LocalDate.now().plusDays(10).toString(), "reason", "review"))
                .put("/api/visits/" + first + "/follow-up").then().statusCode(200);
        doctor().post("/api/visits/" + first + "/end").then().statusCode(200);
        String second = TestClinic.visit(patient);
        assertNotEquals(first, second);
        doctor().get("/api/visits/" + first).then().body("followUp.status", equalTo("done"));
        doctor().get("/api/patients/" + patient + "/follow-up").then().statusCode(204);
    }
}
