/*
 * Covers the form master through HTTP as a doctor, in two halves: a form the clinic makes for
 * itself, and the changes allowed on the bundled core:consultation form. An own form can have
 * fields added, be retitled and be filled in on a visit. After that, its fields and the form
 * itself can no longer be deleted, only switched inactive. A bundled form is changed only through
 * labels, order, trend, print and hidden flags, plus sections and fields of the clinic's own.
 * show-all clears all hiding at once.
 */
package app.clinic.form;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;

/** J28: the clinic's own forms and its changes to the bundled ones. */
@QuarkusTest
class FormChangeTest {

    /**
     * The prefix for master form paths; the form code and the action are appended to it.
     */
    private static final String BASE = "/api/master/forms/";

    @Test
    void anOwnFormIsMadeFilledInAndKeptOnceUsed() {
        // An own form starts with a title only; its generated code addresses it from here on.
        String code = doctor().body(Map.of("title", "Diabetes review")).post("/api/master/forms").then()
                .statusCode(200).body("own", equalTo(true)).extract().path("code");
        // A number field with the unit % and one decimal is listed with the type text "Number
        // (%)". Its generated key is used for values and for deletion.
        String hba1c = doctor().body(Map.of("section", "Details", "label", "HbA1c", "type", "number", "units", "%",
                        "decimals", 1)).post(BASE + code + "/fields").then().statusCode(200)
                .body("sections[0].fields[0].type", equalTo("Number (%)")).extract().path("sections[0].fields[0].key");
        // The labels of a form are compared without regard to case, so hba1c clashes with HbA1c.
        doctor().body(Map.of("section", "Details", "label", "hba1c", "type", "text")).post(BASE + code + "/fields")
                .then().statusCode(400);
        // An unknown field type is refused.
        doctor().body(Map.of("section", "Details", "label", "Odd", "type", "odd")).post(BASE + code + "/fields")
                .then().statusCode(400);
        doctor().body(Map.of("title", "Diabetes check")).put(BASE + code + "/title").then().statusCode(200);
        // The new title shows in the list of forms offered for filling in.
        doctor().get("/api/forms").then().body("title", hasItem("Diabetes check"));

        String visit = TestClinic.visit(TestClinic.patient("Sugar"));
        // The value 7.46 is sent as text and shown with one decimal and the unit, as 7.5%. The
        // encounter carries the form's current title.
        doctor().body(Map.of("formCode", code, "values", Map.of(hba1c, "7.46")))
                .post("/api/visits/" + visit + "/encounters").then().statusCode(200)
                .body("display.'" + hba1c + "'", equalTo("7.5%")).body("formTitle", equalTo("Diabetes check"));
        // Once the form has been filled in, its field cannot be deleted, and neither can the form.
        doctor().delete(BASE + code + "/fields/" + hba1c).then().statusCode(400);
        doctor().delete(BASE + code).then().statusCode(400);
        // Switching the form inactive takes it out of the forms offered for filling in. It stays
        // in the master list with active false.
        doctor().body(Map.of("active", false)).put(BASE + code + "/active").then().statusCode(200)
                .body("active", equalTo(false));
        doctor().get("/api/forms").then().body("code", not(hasItem(code)));
        doctor().get("/api/master/forms").then().body("find { it.code == '" + code + "' }.active", equalTo(false));

        String unused = doctor().body(Map.of("title", "Spare form")).post("/api/master/forms").then().statusCode(200)
                .extract().path("code");
        // An unused own form is deleted with 204, after which it answers 404.
        doctor().delete(BASE + unused).then().statusCode(204);
        doctor().get(BASE + unused).then().statusCode(404);
    }

    @Test
    void aBundledFormIsChangedByItsOverlay() {
        String form = "core:consultation";
        // Relabelling a bundled field shows through in the definition served for filling in.
        doctor().body(Map.of("label", "Presenting complaint")).put(BASE + form + "/fields/core:chief-complaint/label")
                .then().statusCode(200);
        doctor().get("/api/forms/" + form).then().body("definition.sections[0].fields[0].label",
                equalTo("Presenting complaint"));
        // A down move followed by an up move leaves core:smoker third in the first section, as the
        // reply's key list shows.
        doctor().body(Map.of("up", false)).post(BASE + form + "/fields/core:smoker/move").then().statusCode(200);
        doctor().body(Map.of("up", true)).post(BASE + form + "/fields/core:smoker/move").then().statusCode(200)
                .body("sections[0].fields.key", equalTo(List.of("core:chief-complaint", "core:symptoms",
                        "core:smoker", "core:onset-date")));
        // Trend can be switched on for core:smoker.
        doctor().body(Map.of("on", true)).put(BASE + form + "/fields/core:smoker/trend").then().statusCode(200)
                .body("sections[0].fields.find { it.key == 'core:smoker' }.trend", equalTo(true));
        // core:examination refuses trend with 400.
        doctor().body(Map.of("on", true)).put(BASE + form + "/fields/core:examination/trend").then().statusCode(400);
        // The print flag is switched on the same way as trend.
        doctor().body(Map.of("on", true)).put(BASE + form + "/fields/core:smoker/print").then().statusCode(200);
        // Bundled fields are hidden rather than deleted, so the delete that follows answers 400.
        doctor().body(Map.of("hidden", true)).put(BASE + form + "/fields/core:onset-date/hidden").then().statusCode(200)
                .body("sections[0].fields.find { it.key == 'core:onset-date' }.hidden", equalTo(true));
        doctor().delete(BASE + form + "/fields/core:onset-date").then().statusCode(400);
        // The bundled section History cannot be removed.
        doctor().body(Map.of("title", "History")).post(BASE + form + "/sections/remove").then().statusCode(400);

        // A field of the clinic's own joins the form; a section of its own can be renamed and removed.
        doctor().body(Map.of("title", "Lifestyle")).post(BASE + form + "/sections").then().statusCode(200);
        // Own sections are addressed by title; the rename takes the old title and newTitle.
        doctor().body(Map.of("title", "Lifestyle", "newTitle", "Habits")).put(BASE + form + "/sections/title")
                .then().statusCode(200).body("sections.title", hasItem("Habits"));
        // A yes/no field of the clinic's own goes into the renamed section. Its key is read from
        // the first field of that section.
        String alcohol = doctor().body(Map.of("section", "Habits", "label", "Alcohol", "type", "yesno"))
                .post(BASE + form + "/fields").then().statusCode(200)
                .extract().path("sections.find { it.title == 'Habits' }.fields[0].key");
        // A section that still holds a field cannot be removed; once the own field is deleted, the
        // section can be.
        doctor().body(Map.of("title", "Habits")).post(BASE + form + "/sections/remove").then().statusCode(400);
        doctor().delete(BASE + form + "/fields/" + alcohol).then().statusCode(200);
        doctor().body(Map.of("title", "Habits")).post(BASE + form + "/sections/remove").then().statusCode(200)
                .body("sections.title", not(hasItem("Habits")));
        // Hiding History is refused, while hiding Findings, the second section, is allowed.
        doctor().body(Map.of("title", "History", "hidden", true)).put(BASE + form + "/sections/hidden")
                .then().statusCode(400);
        doctor().body(Map.of("title", "Findings", "hidden", true)).put(BASE + form + "/sections/hidden")
                .then().statusCode(200).body("sections[1].hidden", equalTo(true));

        // show-all clears every hidden flag on sections and fields in one call.
        doctor().post(BASE + form + "/show-all").then().statusCode(200)
                .body("sections[1].hidden", equalTo(false))
                .body("sections[0].fields.find { it.key == 'core:onset-date' }.hidden", equalTo(false));
        // The bundled form's title cannot be changed, and the form cannot be deleted.
        doctor().body(Map.of("title", "Mine")).put(BASE + form + "/title").then().statusCode(400);
        doctor().delete(BASE + form).then().statusCode(400);
    }
}
