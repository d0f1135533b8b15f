/*
 * Fills one visit with a typed diagnosis, a prescription, blood-pressure vitals, advice and a
 * follow-up. It then exports the visit as FHIR document bundles and the patient as a collection
 * bundle, reading each export through the fhir helper. The assertions rely on a fixed entry order
 * in the consultation document, so resources are read by index. Observation is at index 5,
 * Condition at 6 and Appointment at 8. The second test checks that export is refused to assistants
 * and to unknown records.
 */
package app.clinic.fhir;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.clinic.TestClinic;

import io.restassured.path.json.JsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J35: FHIR export of a visit's consultation record, its prescription and a patient's record. */
@QuarkusTest
class FhirTest {

    /**
     * Requires 200, the application/fhir+json type and an attachment Content-Disposition, so every
     * export is checked as a download; it returns the body for JsonPath queries.
     */
    private static JsonPath fhir(String path) {
        return doctor().get(path).then().statusCode(200)
                .contentType("application/fhir+json")
                .header("Content-Disposition", org.hamcrest.Matchers.startsWith("attachment"))
                .extract().jsonPath();
    }

    @Test
    void exportsAVisitAsDocumentsAndThePatientAsACollection() {
        String patient = TestClinic.patient("Fhir");
        String visit = TestClinic.visit(patient);
        String base = "/api/visits/" + visit;
        doctor().body(Map.of("text", "Acute bronchitis", "certainty", "provisional")).post(base + "/diagnoses")
                .then().statusCode(200);
        doctor().body(Map.of("drugName", "Amoxicillin", "dose", "500", "doseUnit", "mg", "frequency", "1-0-1"))
                .post(base + "/prescriptions").then().statusCode(200);
        doctor().body(Map.of("formCode", "core:vitals", "values", Map.of("core:bp-systolic", 140,
                "core:bp-diastolic", 92))).post(base + "/encounters").then().statusCode(200);
        doctor().body(Map.of("advice", "Rest & fluids")).put(base + "/advice").then().statusCode(204);
        doctor().body(Map.of("dueDate", "2030-01-10", "reason", "Review")).put(base + "/follow-up")
                .then().statusCode(200);

        // The visit's consultation record as a FHIR document bundle.
        JsonPath op = fhir("/api/fhir/visits/" + visit + "/op-consult");
        assertEquals("document", op.getString("type"));
        assertEquals(List.of("Composition", "Patient", "Practitioner", "Organization", "Encounter", "Observation",
                "Condition", "MedicationRequest", "Appointment"), op.getList("entry.resource.resourceType"));
        // The Composition's section titles, in order, one for each kind of data the visit holds.
        assertEquals(List.of("Physical examination", "Diagnosis", "Medications", "Follow up", "Advice"),
                op.getList("entry[0].resource.section.title"));
        // Blood pressure goes as one LOINC panel with both readings.
        assertEquals("85354-9", op.getString("entry[5].resource.code.coding[0].code"));
        // The panel's two components carry the systolic reading first, then the diastolic, as 140
        // and 92.
        assertEquals(List.of(140.0f, 92.0f), op.getList("entry[5].resource.component.valueQuantity.value"));
        // Every reference points at an entry of the same bundle.
        List<String> urls = op.getList("entry.fullUrl");
        // Each pretty-printed line that holds a reference is cut down to its urn:uuid value by the
        // regex and must match an entry's fullUrl. A reference in any other form leaves the line
        // whole, so the check fails.
        for (String ref : op.prettify().lines().filter(l -> l.contains("\"reference\"")).toList())
            assertTrue(urls.contains(ref.replaceAll(".*\"(urn:uuid:[^\"]+)\".*", "$1")), ref);
        // The Patient resource takes the patient's uuid as its id.
        assertEquals(patient, op.getString("entry[1].resource.id"));
        // The certainty given when adding the diagnosis becomes the Condition's verification
        // status.
        assertEquals("provisional", op.getString("entry[6].resource.verificationStatus.coding[0].code"));
        // An Appointment's start and end are FHIR instants, seconds included.
        assertTrue(op.getString("entry[8].resource.start").matches("2030-01-10T00:00:00(Z|[+-]\\d\\d:\\d\\d)"),
                op.getString("entry[8].resource.start"));
        // The document keeps its id across exports.
        assertEquals(op.getString("id"), fhir("/api/fhir/visits/" + visit + "/op-consult").getString("id"));

        // The prescription document: the Composition is titled Prescription, and the entry at
        // index 5 joins the dose, the unit and the frequency with a middle dot, as 500 mg · 1-0-1.
        JsonPath rx = fhir("/api/fhir/visits/" + visit + "/prescription");
        assertEquals("Prescription", rx.getString("entry[0].resource.title"));
        assertEquals("500 mg · 1-0-1", rx.getString("entry[5].resource.dosageInstruction[0].text"));

        doctor().post(base + "/end").then().statusCode(200);
        String second = TestClinic.visit(patient);
        // A second visit with no prescription has no prescription document; the 404 carries an
        // error message.
        doctor().get("/api/fhir/visits/" + second + "/prescription").then().statusCode(404)
                .body("error", equalTo("This visit has no prescription."));
        // The patient export is a collection of the Patient and two nested Bundles, one of which
        // has the same id as the consultation document exported above.
        JsonPath all = fhir("/api/fhir/patients/" + patient);
        assertEquals("collection", all.getString("type"));
        assertEquals(List.of("Patient", "Bundle", "Bundle"), all.getList("entry.resource.resourceType"));
        assertTrue(all.getList("entry.resource.id").contains(op.getString("id")));
        // The patient export is written to the audit log as fhir_export, with the patient as the
        // entity.
        doctor().get("/api/audit?action=fhir_export&limit=1").then().body("entityId", hasItem(patient));
    }

    @Test
    void exportIsForDoctorsAndKnownRecordsOnly() {
        String visit = TestClinic.visit(TestClinic.patient("Fhir"));
        // Assistants may not export: 403.
        TestClinic.newUser("assistant").get("/api/fhir/visits/" + visit + "/op-consult").then().statusCode(403);
        // Unknown visit and patient ids both answer 404.
        doctor().get("/api/fhir/visits/nope/op-consult").then().statusCode(404);
        doctor().get("/api/fhir/patients/nope").then().statusCode(404);
    }
}
