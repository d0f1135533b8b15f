/*
 * Drives the diagnosis, answer-list and medicine master lists through HTTP calls made as a doctor.
 * Entries the clinic adds itself can be renamed and deleted, while bundled entries with core:
 * codes can only be hidden, or, for medicines, edited and reset. Each test creates its own entry
 * and records it on a patient's visit through TestClinic before trying to delete it, so the order
 * of calls matters. A delete after use must fail with 400, while a freshly created, unused entry
 * goes. Each hide of a bundled entry is undone, so the entry is visible again afterwards.
 */
package app.clinic.concept;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;

/** J26 diagnoses and answer lists, J27 medicines: add, rename, hide, delete when unused, reset. */
@QuarkusTest
class MasterListTest {

    @Test
    void ownDiagnosesAreChangedAndBundledOnesOnlyHidden() {
        // The ICD-10 code is stored upper-cased (g44.2 comes back as G44.2) and the entry is
        // marked own. Its generated code is kept for the update, the search and the use on a visit
        // below.
        String code = doctor().body(Map.of("name", "Tension headache", "icd10", "g44.2", "synonyms", List.of("TTH")))
                .post("/api/master/diagnoses").then().statusCode(200)
                .body("icd10", equalTo("G44.2")).body("own", equalTo(true)).extract().path("code");
        // The name is compared without regard to case, so "tension HEADACHE" clashes with the
        // diagnosis just made and is refused.
        doctor().body(Map.of("name", "tension HEADACHE")).post("/api/master/diagnoses").then().statusCode(400);
        // "44" is refused as an ICD-10 code, and the error is reported under fields.icd10 in the
        // 400 body.
        doctor().body(Map.of("name", "X", "icd10", "44")).post("/api/master/diagnoses").then().statusCode(400)
                .body("fields.icd10", org.hamcrest.Matchers.notNullValue());
        // An update replaces the entry as sent: the body leaves out synonyms, so the TTH synonym
        // given at creation is gone and the list comes back empty.
        doctor().body(Map.of("name", "Tension-type headache", "icd10", "G44.2")).put("/api/master/diagnoses/" + code)
                .then().statusCode(200).body("synonyms", equalTo(List.of()));
        // The renamed diagnosis is found by "tension type" despite the hyphen in its name, and it
        // is the only hit in the diagnosis class.
        doctor().get("/api/concepts?q=tension type&class=diagnosis").then().body("code", equalTo(List.of(code)));
        // A bundled diagnosis can be neither renamed nor deleted; both requests answer 400.
        doctor().body(Map.of("name", "Gastric")).put("/api/master/diagnoses/core:dx-gastritis").then().statusCode(400);
        doctor().delete("/api/master/diagnoses/core:dx-gastritis").then().statusCode(400);

        // Hiding is the change a bundled diagnosis accepts, and the reply echoes the new hidden
        // flag.
        doctor().body(Map.of("hidden", true)).put("/api/master/diagnoses/core:dx-gastritis/hidden").then()
                .statusCode(200).body("hidden", equalTo(true));
        // A hidden diagnosis drops out of the concept search even when the query names it.
        doctor().get("/api/concepts?q=gastritis").then().body("code", not(hasItem("core:dx-gastritis")));
        // The hide is undone so that core:dx-gastritis shows in searches again.
        doctor().body(Map.of("hidden", false)).put("/api/master/diagnoses/core:dx-gastritis/hidden").then().statusCode(200);

        // Once given to a patient, an own diagnosis can only be hidden.
        String visit = TestClinic.visit(TestClinic.patient("Headache"));
        // Recording the own diagnosis on a visit makes it used, and that is why the delete that
        // follows is refused.
        doctor().body(Map.of("conceptCode", code)).post("/api/visits/" + visit + "/diagnoses").then().statusCode(200);
        doctor().delete("/api/master/diagnoses/" + code).then().statusCode(400);
        // A second own diagnosis that is never given to a patient serves as the case that may be
        // deleted.
        String unused = doctor().body(Map.of("name", "Cluster headache")).post("/api/master/diagnoses")
                .then().statusCode(200).extract().path("code");
        // The unused diagnosis is deleted with 204 and no body.
        doctor().delete("/api/master/diagnoses/" + unused).then().statusCode(204);
        // The master list no longer holds the deleted code and reports the used one with a use
        // count of 1, from the single visit diagnosis above.
        doctor().get("/api/master/diagnoses").then().body("code", not(hasItem(unused)))
                .body("find { it.code == '" + code + "' }.used", equalTo(1));
    }

    @Test
    void answerListsTakeOwnAnswersAndKeepTheLastOneVisible() {
        // core:general-condition is a bundled answer list; the test adds an answer of its own to
        // it instead of creating a list.
        doctor().get("/api/master/lists").then().statusCode(200).body("code", hasItem("core:general-condition"));
        String list = "/api/master/lists/core:general-condition";
        // Adding an answer returns the whole list, so the new answer's code is picked out by its
        // name.
        String answer = doctor().body(Map.of("name", "Very poor")).post(list + "/answers").then().statusCode(200)
                .extract().path("answers.find { it.name == 'Very poor' }.code");
        // "good" clashes, ignoring case, with an answer already in the list and is refused.
        doctor().body(Map.of("name", "good")).post(list + "/answers").then().statusCode(400);
        // An own answer can be renamed, and the reply again carries the whole list.
        doctor().body(Map.of("name", "Critical")).put(list + "/answers/" + answer).then().statusCode(200)
                .body("answers.find { it.code == '" + answer + "' }.name", equalTo("Critical"));
        // The bundled answer core:ans-good cannot be renamed; it can only be hidden and shown
        // again.
        doctor().body(Map.of("name", "Fine")).put(list + "/answers/core:ans-good").then().statusCode(400);
        doctor().body(Map.of("hidden", true)).put(list + "/answers/core:ans-good/hidden").then().statusCode(200)
                .body("answers.find { it.code == 'core:ans-good' }.hidden", equalTo(true));
        doctor().body(Map.of("hidden", false)).put(list + "/answers/core:ans-good/hidden").then().statusCode(200);

        // An own answer recorded for a patient stays; an unused one may go.
        String visit = TestClinic.visit(TestClinic.patient("Critical"));
        // The own answer is stored as a patient's value for the general-condition question in a
        // consultation encounter, which makes it used.
        doctor().body(Map.of("formCode", "core:consultation", "values", Map.of("core:chief-complaint", "Breathless",
                "core:general-condition", answer))).post("/api/visits/" + visit + "/encounters").then().statusCode(200);
        // The used own answer cannot be deleted.
        doctor().delete(list + "/answers/" + answer).then().statusCode(400);
        // An answer added to another list, core:symptoms, and never recorded for a patient.
        String spare = doctor().body(Map.of("name", "Spare")).post("/api/master/lists/core:symptoms/answers")
                .then().statusCode(200).extract().path("answers.find { it.name == 'Spare' }.code");
        // Deleting an answer answers 200 with the remaining list, unlike the 204 for diagnoses,
        // and the deleted code is no longer in it.
        doctor().delete("/api/master/lists/core:symptoms/answers/" + spare).then().statusCode(200)
                .body("answers.code", not(hasItem(spare)));

        // Hiding every answer of a list is refused.
        String form = doctor().body(Map.of("title", "Lists " + System.nanoTime())).post("/api/master/forms")
                .then().statusCode(200).extract().path("code");
        // A choice field with the two answers Left and Right on a new form gets an answer list
        // under the field's key. The key is read from the first field of the first section.
        String question = doctor().body(Map.of("section", "Details", "label", "Side", "type", "choice",
                        "answers", List.of("Left", "Right"))).post("/api/master/forms/" + form + "/fields")
                .then().statusCode(200).extract().path("sections[0].fields[0].key");
        // The codes of the two answers, in list order.
        List<String> both = doctor().get("/api/master/lists/" + question).then().extract().path("answers.code");
        String answers = "/api/master/lists/" + question + "/answers/";
        // Hiding the first of the two answers is allowed.
        doctor().body(Map.of("hidden", true)).put(answers + both.get(0) + "/hidden").then().statusCode(200);
        // Hiding the second answer as well would leave none visible, so it is refused with 400.
        doctor().body(Map.of("hidden", true)).put(answers + both.get(1) + "/hidden").then().statusCode(400);
        // An unknown list code answers 404.
        doctor().get("/api/master/lists/core:nothing").then().statusCode(404);
    }

    @Test
    void medicinesAreAddedEditedResetHiddenAndDeletedWhenUnused() {
        String base = "/api/master/medicines";
        // core:pantoprazole-40 is a bundled medicine and appears in the master list.
        doctor().get(base).then().statusCode(200).body("code", hasItem("core:pantoprazole-40"));
        // An own medicine with a default dose and frequency; the reply marks it own.
        String own = doctor().body(Map.of("name", "Zinc 20 mg tablet", "dose", "1", "frequency", "once a day"))
                .post(base).then().statusCode(200).body("own", equalTo(true)).extract().path("code");
        // A name that differs only in case from an existing medicine is refused.
        doctor().body(Map.of("name", "zinc 20 MG tablet")).post(base).then().statusCode(400);
        // A medicine without a name is refused.
        doctor().body(Map.of("dose", "1")).post(base).then().statusCode(400);

        // Bundled medicines, unlike bundled diagnoses, can be edited, and the reply flags the
        // entry edited.
        doctor().body(Map.of("name", "Pantoprazole 40 mg tablet", "frequency", "twice a day"))
                .put(base + "/core:pantoprazole-40").then().statusCode(200).body("edited", equalTo(true));
        // Reset drops the clinic's edit and restores the bundled values: the frequency is once a
        // day again, and the instructions left out of the edit read Before breakfast.
        doctor().post(base + "/core:pantoprazole-40/reset").then().statusCode(200)
                .body("edited", equalTo(false)).body("frequency", equalTo("once a day"))
                .body("instructions", equalTo("Before breakfast"));
        // An own medicine has nothing to reset to, so reset answers 400.
        doctor().post(base + "/" + own + "/reset").then().statusCode(400);
        // Bundled medicines are not deleted.
        doctor().delete(base + "/core:pantoprazole-40").then().statusCode(400);

        // Hiding the own medicine removes it from the drug search used when prescribing.
        doctor().body(Map.of("hidden", true)).put(base + "/" + own + "/hidden").then().statusCode(200);
        doctor().get("/api/drugs?q=zinc").then().body("code", not(hasItem(own)));
        // The medicine is shown again before it is prescribed below.
        doctor().body(Map.of("hidden", false)).put(base + "/" + own + "/hidden").then().statusCode(200);

        String visit = TestClinic.visit(TestClinic.patient("Zinc"));
        // Prescribing the medicine by its code makes it used, so its delete is refused.
        doctor().body(Map.of("drugCode", own, "drugName", "Zinc 20 mg tablet"))
                .post("/api/visits/" + visit + "/prescriptions").then().statusCode(200);
        doctor().delete(base + "/" + own).then().statusCode(400);
        // System.nanoTime() makes the name new on each run, so the create never clashes with a
        // medicine of the same name.
        String unused = doctor().body(Map.of("name", "Spare syrup " + System.nanoTime())).post(base)
                .then().statusCode(200).extract().path("code");
        // The first delete of the unused medicine answers 204.
        doctor().delete(base + "/" + unused).then().statusCode(204);
        // The second delete finds nothing and answers 404.
        doctor().delete(base + "/" + unused).then().statusCode(404);
    }
}
