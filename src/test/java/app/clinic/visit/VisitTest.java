/*
 * Runs visits end to end over HTTP: the waiting-room list and count, notes and advice, ending,
 * unlocking and relocking, voiding, recording forms and the patient history and trends built from
 * them. Each test makes its own patient and visit with TestClinic helpers, so tests do not see
 * each other's records. Writes to a closed visit give 409 until it is unlocked. Forms are
 * validated per field type, and derived values such as BMI are computed by the server. Edits to a
 * saved form must name the version they are based on.
 */
package app.clinic.visit;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;
import io.restassured.specification.RequestSpecification;

/** J19 waiting room, J20 running a visit, J21 recording forms, J25 history and trends. */
@QuarkusTest
class VisitTest {

    /**
     * Finds this visit's row in the OPD list by its uuid; the path gives null if the visit is not
     * listed.
     */
    private static String opdStatus(String visit) {
        return doctor().get("/api/opd").then().statusCode(200).extract()
                .path("find { it.visitUuid == '" + visit + "' }.status");
    }

    @Test
    void theWaitingRoomFollowsTheVisit() {
        String visit = TestClinic.visit(TestClinic.patient("Waiting"));
        // The count is read after this visit joined, so marking it attended must lower it by
        // exactly one.
        int waiting = doctor().get("/api/opd/count").then().statusCode(200).extract().path("waiting");
        assertEquals("waiting", opdStatus(visit));
        doctor().body(Map.of("attended", true)).put("/api/visits/" + visit + "/attended").then().statusCode(204);
        // Marking a visit attended moves it from waiting to seen, and ending it moves it to done.
        assertEquals("seen", opdStatus(visit));
        doctor().get("/api/opd/count").then().body("waiting", equalTo(waiting - 1));
        doctor().post("/api/visits/" + visit + "/end").then().statusCode(200);
        assertEquals("done", opdStatus(visit));
    }

    @Test
    void aVisitIsRunEndedUnlockedAndLocked() {
        String patient = TestClinic.patient("Running");
        String visit = TestClinic.visit(patient);
        String path = "/api/visits/" + visit;
        doctor().body(Map.of("note", "Probably viral")).put(path + "/diagnosis-note").then().statusCode(204);
        doctor().body(Map.of("advice", "Rest")).put(path + "/advice").then().statusCode(204);
        // Only the doctor may set advice; an assistant gets 403.
        TestClinic.newUser("assistant").body(Map.of("advice", "x")).put(path + "/advice").then().statusCode(403);
        // attendedAt is already set here, though no attended call was made for this visit.
        doctor().get(path).then().statusCode(200)
                .body("patient.uuid", equalTo(patient)).body("diagnosisNote", equalTo("Probably viral"))
                .body("advice", equalTo("Rest")).body("attendedAt", notNullValue())
                .body("prints.code", org.hamcrest.Matchers.hasItems("prescription", "receipt"))
                .body("closed", equalTo(false)).body("canPrescribe", equalTo(true));

        // Ending closes the visit and makes it read-only, so the next write gets 409.
        doctor().post(path + "/end").then().statusCode(200).body("closed", equalTo(true)).body("readOnly", equalTo(true));
        doctor().body(Map.of("advice", "More")).put(path + "/advice").then().statusCode(409);
        // An unlock needs a reason and opens a window until unlockedUntil in which writes succeed
        // again.
        doctor().body(Map.of("reason", "typo")).post(path + "/unlock").then().statusCode(200)
                .body("readOnly", equalTo(false)).body("unlockedUntil", notNullValue());
        doctor().body(Map.of("advice", "More rest")).put(path + "/advice").then().statusCode(204);
        // Locking ends that window early and clears unlockedUntil.
        doctor().post(path + "/lock").then().statusCode(200).body("readOnly", equalTo(true)).body("unlockedUntil", nullValue());
        doctor().body(Map.of("advice", "x")).put(path + "/advice").then().statusCode(409);
    }

    @Test
    void onlyAnEmptyVisitIsVoided() {
        String patient = TestClinic.patient("Voided");
        String visit = TestClinic.visit(patient);
        doctor().body(Map.of("formCode", "core:vitals", "values", Map.of("core:pulse", 72)))
                .post("/api/visits/" + visit + "/encounters").then().statusCode(200);
        // A visit holding a recorded form cannot be voided; an empty one is deleted and then gives
        // 404.
        doctor().delete("/api/visits/" + visit).then().statusCode(409);
        String other = TestClinic.visit(TestClinic.patient("Empty"));
        doctor().delete("/api/visits/" + other).then().statusCode(204);
        doctor().get("/api/visits/" + other).then().statusCode(404);
    }

    @Test
    void formsAreCheckedByDatatypeAndBmiIsWorkedOutByTheServer() {
        String visit = TestClinic.visit(TestClinic.patient("Measured"));
        String enc = "/api/visits/" + visit + "/encounters";
        // The server works out BMI from weight and height and ignores the 99 sent: 70 / 1.75² is
        // 22.86, shown as 22.9. A comma decimal is read too, so "37,24" becomes 37.2. Numbers may
        // arrive as strings.
        doctor().body(Map.of("formCode", "core:vitals", "values", Map.of("core:weight", "70", "core:height", 175,
                        "core:bmi", 99, "core:temperature", "37,24", "core:bp-systolic", 142)))
                .post(enc).then().statusCode(200)
                .body("values.'core:bmi'", equalTo(22.9f)).body("values.'core:temperature'", equalTo(37.2f))
                .body("display.'core:bp-systolic'", equalTo("142 mmHg")).body("display.'core:bmi'", equalTo("22.9 kg/m²"))
                .body("formTitle", equalTo("Vitals"));
        // Refused: a pulse of 500, text in a number field, NaN and a form with no values.
        for (var bad : List.of(Map.of("core:pulse", 500), Map.of("core:pulse", "fast"), Map.of("core:temperature", "NaN"), Map.of())) {
            doctor().body(Map.of("formCode", "core:vitals", "values", bad)).post(enc).then().statusCode(400);
        }
        // An unknown form code gives 400.
        doctor().body(Map.of("formCode", "no-such", "values", Map.of())).post(enc).then().statusCode(400);

        // Choice answers are sent as codes such as core:ans-fever. A multi-choice list may mix a
        // code with free text such as Body ache.
        Map<String, Object> consult = Map.of("core:chief-complaint", "Fever", "core:smoker", true,
                "core:onset-date", "2024-02-29", "core:symptoms", List.of("core:ans-fever", "Body ache"),
                "core:general-condition", "core:ans-fair");
        // The display turns true into Yes and an answer code into its label.
        var saved = doctor().body(Map.of("formCode", "core:consultation", "values", consult)).post(enc)
                .then().statusCode(200)
                .body("values.'core:symptoms'", equalTo(List.of("core:ans-fever", "Body ache")))
                .body("display.'core:smoker'", equalTo("Yes")).body("display.'core:general-condition'", equalTo("Fair"))
                .extract().jsonPath();
        // Refused: Fine, which is not an allowed answer for general condition, and 29 February
        // 2023, which does not exist, though 2024-02-29 above was accepted. A form lacking the
        // chief complaint is refused too.
        for (var bad : List.of(Map.of("core:chief-complaint", "x", "core:general-condition", "Fine"),
                Map.of("core:chief-complaint", "x", "core:onset-date", "2023-02-29"), Map.of("core:smoker", true))) {
            doctor().body(Map.of("formCode", "core:consultation", "values", bad)).post(enc).then().statusCode(400);
        }

        // An assistant may not change the doctor's section: what they send there is ignored, and
        // they may not remove the form.
        RequestSpecification assistant = TestClinic.newUser("assistant");
        String url = "/api/encounters/" + saved.getString("uuid");
        // The assistant's new chief complaint is kept, but the general condition stays
        // core:ans-fair. The reply carries a new version that later edits must name in basedOn.
        String version = assistant.body(Map.of("values", Map.of("core:chief-complaint", "High fever",
                        "core:general-condition", "core:ans-poor"), "basedOn", saved.getString("version")))
                .put(url).then().statusCode(200)
                .body("values.'core:chief-complaint'", equalTo("High fever"))
                .body("values.'core:general-condition'", equalTo("core:ans-fair")).extract().path("version");
        assistant.delete(url).then().statusCode(403);
        // Editing from the first version, which the assistant's edit replaced, gives 409 with the
        // code stale.
        doctor().body(Map.of("values", consult, "basedOn", saved.getString("version"))).put(url)
                .then().statusCode(409).body("code", equalTo("stale"));
        doctor().body(Map.of("values", consult, "basedOn", version)).put(url).then().statusCode(200);
        doctor().post("/api/visits/" + visit + "/end").then().statusCode(200);
        // Once the visit has ended, its form cannot be deleted.
        doctor().delete(url).then().statusCode(409);
    }

    @Test
    void theHistoryListsVisitsAndTrendsAcrossThem() {
        String patient = TestClinic.patient("Charted");
        String visit = TestClinic.visit(patient);
        doctor().body(Map.of("formCode", "core:vitals", "values", Map.of("core:bp-systolic", 150, "core:bp-diastolic", 95)))
                .post("/api/visits/" + visit + "/encounters").then().statusCode(200);
        String base = "/api/patients/" + patient;
        // This patient has a single visit, so it is first and lists the Vitals form by its title.
        doctor().get(base + "/visits").then().statusCode(200)
                .body("[0].uuid", equalTo(visit)).body("[0].forms", equalTo(List.of("Vitals")));
        // Trends group rows by form title. The blood pressure row joins systolic and diastolic
        // with "/", and its cell holds both values, 150 and 95.
        doctor().get(base + "/trends").then().statusCode(200)
                .body("find { it.title == 'Vitals' }.rows[0].separator", equalTo("/"))
                .body("find { it.title == 'Vitals' }.visits[0].cells[0]", equalTo(List.of("150", "95")));
        doctor().get(base + "/last-encounter?form=core:vitals").then().statusCode(200)
                .body("visitUuid", equalTo(visit));
        // Excluding the only visit that has vitals leaves nothing, answered with 204.
        doctor().get(base + "/last-encounter?form=core:vitals&exclude=" + visit).then().statusCode(204);
        // An unknown patient gives 404.
        doctor().get("/api/patients/no-such/visits").then().statusCode(404);
    }
}
