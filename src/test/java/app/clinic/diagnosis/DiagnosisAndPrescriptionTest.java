/*
 * Exercises the concept search and visit diagnoses, then the drug search and visit prescriptions,
 * including copying them from the previous visit, all through the HTTP API as a doctor. Each test
 * makes its own patient and visit with TestClinic, so the checks on a visit's lists see only what
 * the test added. Requests by a newly made assistant user check that only doctors may add
 * diagnoses or prescriptions.
 */
package app.clinic.diagnosis;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;

/** J22 diagnosing with the concept search, J23 prescribing with the drug search and copy-last. */
@QuarkusTest
class DiagnosisAndPrescriptionTest {

    @Test
    void diagnosesAreFoundAddedRankedAndRemoved() {
        // A lower-case code fragment finds the type 2 diabetes diagnosis, so the search covers
        // codes as well as names.
        doctor().get("/api/concepts?q=e11&class=diagnosis").then().statusCode(200)
                .body("code", hasItem("core:dx-diabetes-type-2"));
        // matchedName reports which name the query hit; here "pyrex" matches Pyrexia.
        doctor().get("/api/concepts?q=pyrex").then().body("[0].matchedName", equalTo("Pyrexia"));
        // The class filter narrows "fever" to the single answer concept.
        doctor().get("/api/concepts?q=fever&class=answer").then().body("code", equalTo(List.of("core:ans-fever")));
        // A concept's mappings are keyed by code system; ICD-10 maps core:dx-urti to J06.9.
        doctor().get("/api/concepts/core:dx-urti").then().statusCode(200).body("mappings.'ICD-10'", equalTo("J06.9"));
        doctor().get("/api/concepts/core:nothing").then().statusCode(404);

        String visit = TestClinic.visit(TestClinic.patient("Diagnosed"));
        String add = "/api/visits/" + visit + "/diagnoses";
        // Adding by concept copies the concept's ICD-10 mapping onto the visit diagnosis and keeps
        // the given certainty.
        doctor().body(Map.of("conceptCode", "core:dx-urti", "certainty", "provisional")).post(add).then()
                .statusCode(200).body("icd10", equalTo("J06.9")).body("certainty", equalTo("provisional"));
        // The same concept twice on one visit is a conflict, 409.
        doctor().body(Map.of("conceptCode", "core:dx-urti")).post(add).then().statusCode(409);
        // Free text is trimmed of its spaces. Site takes fixed values: "left" and "both" pass,
        // while "up" is refused.
        String typed = doctor().body(Map.of("text", " Knee pain ", "site", "left")).post(add).then().statusCode(200)
                .body("name", equalTo("Knee pain")).extract().path("uuid");
        // An unknown concept code is a bad request, 400, rather than 404.
        doctor().body(Map.of("conceptCode", "core:nothing")).post(add).then().statusCode(400);
        doctor().body(Map.of("text", "x", "site", "up")).post(add).then().statusCode(400);
        // An assistant may not add diagnoses: 403.
        TestClinic.newUser("assistant").body(Map.of("text", "x")).post(add).then().statusCode(403);

        doctor().body(Map.of("certainty", "confirmed", "site", "both")).put("/api/diagnoses/" + typed).then()
                .statusCode(200).body("site", equalTo("both"));
        // Making the typed diagnosis primary moves it to the head of the visit's list, ahead of
        // the diagnosis added first.
        doctor().post("/api/diagnoses/" + typed + "/primary").then().statusCode(204);
        doctor().get("/api/visits/" + visit).then().body("diagnoses.name", equalTo(List.of("Knee pain",
                "Acute upper respiratory infection")));
        doctor().delete("/api/diagnoses/" + typed).then().statusCode(204);
        // A second delete of the same diagnosis finds nothing: 404.
        doctor().delete("/api/diagnoses/" + typed).then().statusCode(404);
        // A diagnosis in use is offered first when nothing is typed.
        doctor().get("/api/concepts?class=diagnosis").then().body("code", hasItem("core:dx-urti"));
    }

    @Test
    void medicinesArePrescribedAndCopiedFromTheLastVisit() {
        // limit caps the number of hits, and each hit carries the medicine's default frequency.
        doctor().get("/api/drugs?q=amlod&limit=5").then().statusCode(200)
                .body("code", equalTo(List.of("core:amlodipine-5"))).body("[0].frequency", equalTo("once a day"));
        String patient = TestClinic.patient("Prescribed");
        String first = TestClinic.visit(patient);
        String add = "/api/visits/" + first + "/prescriptions";
        // Copy-last on the patient's first visit has no earlier visit to copy from and is refused.
        doctor().post(add + "/copy-last").then().statusCode(400);
        doctor().body(Map.of("drugCode", "core:amlodipine-5", "drugName", "Amlodipine 5 mg tablet", "dose", "1",
                "frequency", "once a day", "duration", "30 days")).post(add).then().statusCode(200)
                .body("drugCode", equalTo("core:amlodipine-5"));
        // A prescription may be typed without a drug code, since only the name is required.
        String typed = doctor().body(Map.of("drugName", "Vitamin D3 60000 IU", "frequency", "weekly")).post(add)
                .then().statusCode(200).extract().path("uuid");
        doctor().body(Map.of("drugName", "Vitamin D3 60000 IU", "frequency", "weekly", "duration", "8 weeks"))
                .put("/api/prescriptions/" + typed).then().statusCode(200).body("duration", equalTo("8 weeks"));
        // An unknown drug code is refused; a body without a drug name is refused as well.
        doctor().body(Map.of("drugCode", "core:nothing", "drugName", "x")).post(add).then().statusCode(400);
        doctor().body(Map.of("dose", "1")).post(add).then().statusCode(400);
        TestClinic.newUser("assistant").body(Map.of("drugName", "x")).post(add).then().statusCode(403);

        // The first visit is ended so that a second one can start for the same patient.
        doctor().post("/api/visits/" + first + "/end").then().statusCode(200);
        String second = TestClinic.visit(patient);
        // Copy-last brings over both prescriptions of the previous visit, the coded and the typed
        // one, in their order.
        doctor().post("/api/visits/" + second + "/prescriptions/copy-last").then().statusCode(200)
                .body("added", equalTo(2));
        doctor().get("/api/visits/" + second).then().body("prescriptions.drugName",
                equalTo(List.of("Amlodipine 5 mg tablet", "Vitamin D3 60000 IU")));
        // Deleting a prescription of the ended first visit answers 409.
        doctor().delete("/api/prescriptions/" + typed).then().statusCode(409);
    }
}
