/*
 * Quarkus tests that drive the AI endpoints over REST as the doctor, with provider "other" aimed
 * at the stub server's /ai/v1 path. Each test first saves enabled settings and builds patients and
 * visits through the API. It then checks both the HTTP reply and, through lastSent(), the request
 * body the stub last received. The cases cover settings validation, host-fixed mode, the daily
 * limit, previews, filling forms from typed text, PDFs and photos, letters, instructions and
 * questions. Throughout, the patient's identifying details must be replaced by [PATIENT] in what
 * leaves the application and restored in the reply.
 */
package app.clinic.ai;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.clinic.TestStubs;
import io.quarkus.test.junit.QuarkusTest;
import stub.StubServer;

/**
 * J39–J44: the AI assistant, with provider {@code other} pointed at the stand-in
 * OpenAI-compatible service (stubs/server, role {@code /ai/v1}).
 */
@QuarkusTest
class AiTest {

    /**
     * The full name created by patientWithVisit. Replies are expected to contain it restored
     * wherever the outgoing request carried [PATIENT].
     */
    private static final String NAME = "Savitri Deshpande";

    /**
     * Recomputed before every test, because the stub's port is only known once it has started.
     */
    private String url;

    /** Every test starts with the assistant switched on and pointed at the stand-in. */
    @BeforeEach
    void switchOn() {
        url = TestStubs.server().baseUrl() + "/ai/v1";
        // A 200 here is a precondition for every test, since settings persist in the shared
        // application between tests.
        save(Map.of("enabled", true, "provider", "other", "url", url, "model", "local-chat-small"))
                .then().statusCode(200);
    }

    /**
     * Returns the raw response so callers can assert either success or a specific validation
     * failure.
     */
    private static io.restassured.response.Response save(Map<String, Object> body) {
        return doctor().body(body).put("/api/ai/settings");
    }

    /** A new patient with a name, phone and address to scrub, and a visit; returns {patient, visit}. */
    private static String[] patientWithVisit() {
        // Phone and address are filled so that scrubbing of more than the name can be checked in
        // the outgoing text.
        String patient = doctor().body(Map.of("givenName", "Savitri", "familyName", "Deshpande", "sex", "F",
                "birthdate", "1975-03-01", "phone", "98230 55501", "address", "4 Lake Road, Pune"))
                .post("/api/patients").then().statusCode(200).extract().path("uuid");
        String visit = doctor().post("/api/patients/" + patient + "/visits").then().statusCode(200)
                .extract().path("uuid");
        return new String[] {patient, visit};
    }

    /** The body of the last request the stand-in AI service received. */
    private static String lastSent() {
        // Takes the last recorded AI request as the most recent one. It throws if the stub has
        // received no AI request yet.
        List<StubServer.Received> ai = TestStubs.server().received("ai");
        return ai.get(ai.size() - 1).body();
    }

    /**
     * Sends an explicit content type and no visit, so the file belongs to the patient only.
     */
    private static String upload(String patient, String type, byte[] data) {
        return doctor().contentType(type).body(data).post("/api/attachments?patient=" + patient)
                .then().statusCode(200).extract().path("uuid");
    }

    private static byte[] pdf(String... lines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.newLineAtOffset(50, 700);
                for (String line : lines) {
                    text.showText(line);
                    text.newLineAtOffset(0, -16);
                }
                text.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void settingsSaveModelsAutoAndConnectionTest() {
        // Reads back what switchOn saved: no key is stored for "other", and 13 languages are
        // expected to be offered.
        doctor().get("/api/ai/settings").then().statusCode(200)
                .body("enabled", equalTo(true)).body("provider", equalTo("other")).body("url", equalTo(url))
                .body("hasKey", equalTo(false)).body("agreed", notNullValue()).body("languages.size()", equalTo(13));
        // No provider: the intended 400, not a 500.
        save(Map.of("enabled", true)).then().statusCode(400).body("error", equalTo("Choose the AI service."));
        // A URL without a model is reported per field under fields.model rather than as a general
        // error.
        save(Map.of("enabled", true, "provider", "other", "url", url)).then().statusCode(400)
                .body("fields.model", notNullValue());
        // The claude provider without a stored or given key reports the missing apiKey field.
        save(Map.of("enabled", true, "provider", "claude")).then().statusCode(400).body("fields.apiKey", notNullValue());
        // A blank key keeps the stored one while the provider stays the same.
        save(Map.of("enabled", false, "provider", "claude", "apiKey", "sk-test")).then().body("hasKey", equalTo(true));
        save(Map.of("enabled", true, "provider", "claude", "apiKey", " ")).then().statusCode(200)
                .body("hasKey", equalTo(true)).body("defaultModel", notNullValue());
        // The ai_o filter is expected to match the ai_off entry written when the save above
        // switched the assistant off.
        doctor().get("/api/audit?action=ai_o&limit=2").then().body("action", hasItem("ai_off"));

        // Auto is toggled on and then back off, so later tests find it off.
        doctor().body(Map.of("auto", true)).put("/api/ai/auto").then().statusCode(200).body("auto", equalTo(true));
        doctor().body(Map.of("auto", false)).put("/api/ai/auto").then().body("auto", equalTo(false));

        // The embedding model is left out; the rest come in reverse order.
        doctor().body(Map.of("provider", "other", "url", url + "/")).post("/api/ai/models").then().statusCode(200)
                .body("", equalTo(List.of("local-chat-small", "local-chat-large")));
        // A misspelt provider with no address is a provider error, not a 500.
        doctor().body(Map.of("provider", "anthropic", "apiKey", "k")).post("/api/ai/models").then().statusCode(502);

        // Restores the stub settings, replacing the claude settings saved above, before the
        // connection test.
        switchOn();
        // A connection test carries no patient data, so no sent text is returned.
        doctor().post("/api/ai/test").then().statusCode(200)
                .body("text", containsString("working")).body("sent", nullValue());
        // A model the service does not know.
        save(Map.of("enabled", true, "provider", "other", "url", url, "model", "gpt-x"));
        // gpt-x is not among the stub's models listed above, so the failure surfaces as a 502 with
        // a hint about the model or address.
        doctor().post("/api/ai/test").then().statusCode(502).body("error", containsString("model or address"));
    }

    @Test
    void hostModeRefusesChangesAndTheDailyLimitStopsRequests() {
        // Setting the key as a system property switches on host mode without a restart. The
        // finally block clears it so no later test finds settings locked.
        System.setProperty("clinic.ai.api-key", "host-key");
        try {
            doctor().get("/api/ai/settings").then().body("fixed", equalTo(true));
            save(Map.of("enabled", true, "provider", "other", "url", url, "model", "m")).then().statusCode(403);
            doctor().body(Map.of("provider", "other", "url", url)).post("/api/ai/models").then().statusCode(403);
        } finally {
            System.clearProperty("clinic.ai.api-key");
        }
        // With a limit of 1, the first ask uses the quota and the second gets a 429. The first
        // call's outcome is left unchecked because it only needs to be counted.
        System.setProperty("clinic.ai.daily-limit", "1");
        try {
            doctor().body(Map.of("question", "Dose?")).post("/api/ai/ask");
            doctor().body(Map.of("question", "Dose?")).post("/api/ai/ask").then().statusCode(429)
                    .body("error", containsString("limit of 1"));
            // A preview is never counted nor refused.
            doctor().body(Map.of("question", "Dose?", "preview", true)).post("/api/ai/ask").then().statusCode(200);
        } finally {
            System.clearProperty("clinic.ai.daily-limit");
        }
    }

    @Test
    void switchedOffRefusesButPreviewStillShowsWhatWouldBeSent() {
        // Switching off keeps the provider settings, so a preview can still build the request
        // text.
        save(Map.of("enabled", false, "provider", "other", "url", url, "model", "local-chat-small"));
        // Comparing the stub's count before and after proves that neither the refused ask nor the
        // preview reached the service.
        int before = TestStubs.server().received("ai").size();
        doctor().body(Map.of("question", "Dose?")).post("/api/ai/ask").then().statusCode(400)
                .body("error", containsString("switched off"));
        doctor().body(Map.of("question", "Dose?", "preview", true)).post("/api/ai/ask").then().statusCode(200)
                .body("text", nullValue()).body("sent", containsString("Question: Dose?"));
        assertEquals(before, TestStubs.server().received("ai").size());
    }

    @Test
    void fillFromNotesConvertsEachDatatypeAndScrubsTheName() {
        String visit = patientWithVisit()[1];
        // Number fields come back as numbers (88 and 37.8). Text that fits no field comes back in
        // unplaced, with the name restored.
        doctor().body(Map.of("formCode", "core:vitals",
                "text", "Savitri feels dizzy. Pulse is 88 /min, temperature 37.8; BMI 31")).post("/api/ai/visits/" + visit + "/fill")
                .then().statusCode(200)
                .body("values.'core:pulse'", equalTo(88)).body("values.'core:temperature'", equalTo(37.8f))
                .body("filled", hasItem("Pulse")).body("unplaced", containsString(NAME + " feels dizzy"));
        String sent = lastSent();
        // BMI is computed, so it is not offered.
        assertTrue(sent.contains("[PATIENT] feels dizzy") && sent.contains("json_object") && !sent.contains("core:bmi"), sent);
        // The given name alone is scrubbed too, not only the full name.
        assertFalse(sent.contains("Savitri"), sent);

        // Covers text, date, boolean and coded answers. "no" becomes false, and each choice answer
        // becomes a list of concept codes.
        doctor().body(Map.of("formCode", "core:consultation", "text", "Chief complaint: dizziness since Savitri fell."
                + " Date of onset 2026-01-05. Smoker no. General condition fair. Symptoms cough"))
                .post("/api/ai/visits/" + visit + "/fill").then().statusCode(200)
                .body("values.'core:chief-complaint'", equalTo("dizziness since " + NAME + " fell"))
                .body("values.'core:onset-date'", equalTo("2026-01-05")).body("values.'core:smoker'", equalTo(false))
                .body("values.'core:general-condition'", equalTo(List.of("core:ans-fair")))
                .body("values.'core:symptoms'", equalTo(List.of("core:ans-cough")));
        doctor().get("/api/audit?action=ai_fill&limit=1").then().body("[0].action", equalTo("ai_fill"));

        // A fill with neither text nor attachment is a 400, and an unknown form code is a 404.
        doctor().body(Map.of("formCode", "core:vitals")).post("/api/ai/visits/" + visit + "/fill").then().statusCode(400);
        doctor().body(Map.of("formCode", "core:none", "text", "x")).post("/api/ai/visits/" + visit + "/fill")
                .then().statusCode(404);
    }

    @Test
    void fillFromAPdfSendsScrubbedTextAndAPhotoAsAPicture() throws IOException {
        String[] pv = patientWithVisit();
        // Mixes lines that must be scrubbed (the patient's name and phone) with lines that only
        // resemble identifying fields.
        String report = upload(pv[0], "application/pdf", pdf("City Laboratory report",
                "Patient name: Savitri Deshpande", "Mobile: 98230 55501", "Random blood sugar: 142 mg/dL",
                "Father's name: Ramesh Kulkarni", "Advice: address diet first", "Seen by the patient. Cough for two days."));
        // One request draws values from both the attachment text (142) and the typed text (72).
        doctor().body(Map.of("formCode", "core:vitals", "attachment", report, "text", "Pulse 72"))
                .post("/api/ai/visits/" + pv[1] + "/fill").then().statusCode(200)
                .body("values.'core:blood-sugar-random'", equalTo(142)).body("values.'core:pulse'", equalTo(72));
        String sent = lastSent();
        assertTrue(sent.contains("Random blood sugar: 142") && !sent.contains("Deshpande") && !sent.contains("55501"), sent);
        // A relative's name, a word like "address" in a sentence and a sentence ending in "patient." stay as written.
        assertTrue(sent.contains("name: Ramesh Kulkarni") && sent.contains("address diet first")
                && sent.contains("the patient. Cough for two days."), sent);
        // A fill that used an attachment is expected to be audited as ai_fill_photo.
        doctor().get("/api/audit?action=ai_fill_photo&limit=1").then().body("[0].action", equalTo("ai_fill_photo"));

        var image = new ByteArrayOutputStream();
        // A blank 8x8 PNG is enough to be stored as an image and sent as a base64 data URL.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        String photo = upload(pv[0], "image/png", image.toByteArray());
        doctor().body(Map.of("formCode", "core:vitals", "attachment", photo)).post("/api/ai/visits/" + pv[1] + "/fill")
                .then().statusCode(200).body("sent", containsString("[The whole photo"));
        assertTrue(lastSent().contains("data:image/png;base64,"));

        // A scanned PDF (no text) would go as a picture, which this kind of service cannot read.
        String scan = upload(pv[0], "application/pdf", pdf());
        // pdf() with no lines leaves nothing to extract, so the file would have to go as a
        // picture.
        doctor().body(Map.of("formCode", "core:vitals", "attachment", scan)).post("/api/ai/visits/" + pv[1] + "/fill")
                .then().statusCode(502).body("error", containsString("not PDF"));
        // Another patient's file is not this patient's.
        doctor().body(Map.of("formCode", "core:vitals", "attachment", photo))
                .post("/api/ai/visits/" + patientWithVisit()[1] + "/fill").then().statusCode(404);
    }

    /** A visit with a diagnosis, a medicine and advice; returns {patient, visit}. */
    private static String[] treatedVisit() {
        String[] pv = patientWithVisit();
        // Pulse 96 is saved here so prompts can show saved vitals, distinct from the unsaved 80
        // used in the ask test.
        doctor().body(Map.of("formCode", "core:vitals", "values", Map.of("core:pulse", 96)))
                .post("/api/visits/" + pv[1] + "/encounters").then().statusCode(200);
        doctor().body(Map.of("text", "Viral fever")).post("/api/visits/" + pv[1] + "/diagnoses").then().statusCode(200);
        doctor().body(Map.of("drugName", "Paracetamol 500 mg", "dose", "1", "doseUnit", "tablet",
                "frequency", "three times a day", "duration", "3 days"))
                .post("/api/visits/" + pv[1] + "/prescriptions").then().statusCode(200);
        // Saving advice answers 204, unlike the other saves, which answer 200.
        doctor().body(Map.of("advice", "Plenty of fluids.")).put("/api/visits/" + pv[1] + "/advice").then().statusCode(204);
        return pv;
    }

    @Test
    void referralLetterAndVisitSummary() {
        String visit = treatedVisit()[1];
        // The preview returns only the text that would be sent. It has the patient replaced by
        // [PATIENT] but keeps the vitals and diagnosis.
        doctor().body(Map.of("kind", "referral", "to", "Dr Iyer", "preview", true))
                .post("/api/ai/visits/" + visit + "/letter").then().statusCode(200)
                .body("text", nullValue()).body("sent", containsString("Patient: [PATIENT]"))
                .body("sent", containsString("Pulse: 96")).body("sent", containsString("Viral fever"));
        // The real call's reply has the full name restored, and the recipient appears in the
        // outgoing request.
        doctor().body(Map.of("kind", "referral", "to", "Dr Iyer")).post("/api/ai/visits/" + visit + "/letter")
                .then().statusCode(200).body("text", containsString("Patient: " + NAME));
        assertTrue(lastSent().contains("Dr Iyer"));
        // A kind other than referral is still accepted, and it is expected to be audited as
        // ai_summary.
        doctor().body(Map.of("kind", "other")).post("/api/ai/visits/" + visit + "/letter").then().statusCode(200);
        doctor().get("/api/audit?action=ai_summary&limit=1").then().body("[0].action", equalTo("ai_summary"));
    }

    @Test
    void instructionsNeedSomethingToExplainAndAKnownLanguage() {
        // A visit with no medicines, advice or next visit leaves nothing to explain, so it is
        // refused with 400.
        String empty = patientWithVisit()[1];
        doctor().body(Map.of("language", "Hindi")).post("/api/ai/visits/" + empty + "/instructions")
                .then().statusCode(400).body("error", containsString("no medicines, advice or next visit"));
        String visit = treatedVisit()[1];
        // A language outside the supported list is reported as a field error.
        doctor().body(Map.of("language", "French")).post("/api/ai/visits/" + visit + "/instructions")
                .then().statusCode(400).body("fields.language", notNullValue());
        // Instructions include the prescription line but leave out vitals.
        doctor().body(Map.of("language", "Tamil")).post("/api/ai/visits/" + visit + "/instructions").then()
                .statusCode(200).body("text", containsString(NAME))
                .body("sent", containsString("Paracetamol 500 mg, 1 tablet")).body("sent", not(containsString("Pulse")));
        assertTrue(lastSent().contains("in Tamil"));
    }

    @Test
    void askAboutThePatientWithEarlierTurnsAndUnsavedValues() {
        String patient = treatedVisit()[0];
        // Five earlier turns are sent, but q1 must be dropped while q2 is kept. The name in the
        // last answer must be scrubbed as well.
        var earlier = List.of(Map.of("question", "q1", "answer", "a1"), Map.of("question", "q2", "answer", "a2"),
                Map.of("question", "q3", "answer", "a3"), Map.of("question", "q4", "answer", "a4"),
                Map.of("question", "q5", "answer", "about Savitri"));
        // Unsaved values are sent under a "not saved yet" heading with the form name, alongside
        // the saved pulse of 96.
        doctor().body(Map.of("question", "Is Savitri's pulse better?", "formCode", "core:vitals",
                "values", Map.of("core:pulse", 80), "earlier", earlier))
                .post("/api/ai/patients/" + patient + "/ask").then().statusCode(200)
                .body("text", containsString("Is " + NAME + "'s pulse better?"))
                .body("sent", containsString("not saved yet: Vitals\n  Pulse: 80"))
                .body("sent", containsString("Pulse: 96")).body("sent", containsString("You answered: about [PATIENT]"))
                .body("sent", containsString("Doctor: q2")).body("sent", not(containsString("Doctor: q1")));
        doctor().get("/api/audit?action=ai_ask&limit=1").then().body("[0].action", equalTo("ai_ask"));
        // A blank question is refused with 400.
        doctor().body(Map.of("question", " ")).post("/api/ai/patients/" + patient + "/ask").then().statusCode(400);
    }

    @Test
    void aGeneralQuestionCarriesNoPatient() {
        // The exact expected text fixes the layout: earlier turns, a blank line, then the
        // question, with no patient section.
        doctor().body(Map.of("question", "Adult dose of paracetamol?",
                "earlier", List.of(Map.of("question", "Hello", "answer", "Hi")))).post("/api/ai/ask").then()
                .statusCode(200).body("text", containsString("Adult dose of paracetamol?"))
                .body("sent", equalTo("Earlier in this conversation:\nDoctor: Hello\nYou answered: Hi\n\n"
                        + "Question: Adult dose of paracetamol?"));
        assertFalse(lastSent().contains("Patient:"));
        doctor().get("/api/audit?action=ai_ask_general&limit=1").then().body("[0].action", equalTo("ai_ask_general"));
    }
}
