/*
 * Renders the HTML print pages for prescriptions, receipts, the eye pack's glasses slip and the
 * patient card, and checks their text by substring. Each test builds a visit through TestClinic
 * and records the data its page should show. Paper size comes from a query parameter, with A4 used
 * when none is given. The glasses test switches the clinic's packs and restores the saved settings
 * in a finally block.
 */
package app.clinic.print;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.clinic.TestClinic;

import java.util.Map;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J29 visit prints and J30 the patient card. */
@QuarkusTest
class PrintTest {

    /**
     * Fetches a page as the doctor, requiring 200 and an HTML content type, and returns the body
     * for substring checks.
     */
    private static String html(String path) {
        return doctor().get(path).then().statusCode(200).contentType(containsString("text/html"))
                .extract().asString();
    }

    @Test
    void printsThePrescriptionOnA4AndA5() {
        String visit = TestClinic.visit(TestClinic.patient("Printa"));
        String base = "/api/visits/" + visit;
        doctor().body(Map.of("text", "Acute bronchitis", "certainty", "provisional")).post(base + "/diagnoses")
                .then().statusCode(200);
        doctor().body(Map.of("drugName", "Amoxicillin 500", "dose", "1", "doseUnit", "cap", "duration", "5 days"))
                .post(base + "/prescriptions").then().statusCode(200);
        doctor().body(Map.of("formCode", "core:vitals", "values", Map.of("core:bp-systolic", 140,
                "core:bp-diastolic", 92, "core:pulse", 88))).post(base + "/encounters").then().statusCode(200);
        doctor().body(Map.of("formCode", "core:consultation", "values", Map.of("core:chief-complaint", "Cough", "core:examination", "Chest clear")))
                .post(base + "/encounters").then().statusCode(200);
        // The advice holds an ampersand and angle brackets so the print can be checked for HTML
        // escaping.
        doctor().body(Map.of("advice", "Rest & <fluids>")).put(base + "/advice").then().statusCode(204);
        doctor().body(Map.of("dueDate", "2030-01-10", "reason", "Review")).put(base + "/follow-up")
                .then().statusCode(200);

        // The paper parameter is lower case here and upper case for the glasses print.
        String a5 = html("/api/print/prescription/" + visit + "?paper=a5");
        // Expected: the A5 page rule with an 8mm margin, the vitals joined as "BP 140/92 mmHg ·
        // Pulse 88/min", the certainty in brackets, the escaped advice, and the follow-up as day,
        // short month, year, dash and reason.
        for (String shown : new String[] {"size: A5; margin: 8mm", "max-width: 148mm", "Test Clinic",
                "Dr Asha Rao", "Printa Test", "BP 140/92 mmHg · Pulse 88/min", "Chest clear", "Acute bronchitis", "(provisional)", "Amoxicillin 500", "1 cap",
                "5 days", "Rest &amp; &lt;fluids&gt;", "10 Jan 2030 – Review"})
            assertTrue(a5.contains(shown), shown);
        // With no paper parameter the A4 rule, a 12mm margin and 210mm width are used.
        doctor().get("/api/print/prescription/" + visit).then().statusCode(200)
                .body(allOf(containsString("size: A4; margin: 12mm"), containsString("max-width: 210mm")));
    }

    @Test
    void printsTheReceiptWithTheBill() {
        String visit = TestClinic.visit(TestClinic.patient("Printb"));
        String bill = "/api/billing/visits/" + visit;
        // Amounts are in hundredths of a rupee: 50000 prints as ₹500.00, the 5000 discount leaves
        // ₹450.00, and the 20000 payment (₹200.00) leaves ₹250.00 due, hence PART PAID.
        doctor().body(Map.of("description", "Consultation", "unitAmount", 50000)).post(bill + "/charges")
                .then().statusCode(200);
        doctor().body(Map.of("amount", 5000, "reason", "Staff")).put(bill + "/discount").then().statusCode(200);
        // The first payment's receiptNo is read back to be found on the printed receipt.
        String receiptNo = doctor().body(Map.of("amount", 20000, "mode", "upi", "reference", "UTR9"))
                .post(bill + "/payments").then().statusCode(200).extract().path("payments[0].receiptNo");
        // A freshly made assistant user fetches the receipt, so that role must be allowed to print
        // it.
        String page = TestClinic.newUser("assistant").get("/api/print/receipt/" + visit)
                .then().statusCode(200).extract().asString();
        for (String shown : new String[] {"Receipt – PART PAID", "Consultation", "₹500.00", "Discount (Staff)",
                "₹450.00", receiptNo, "UPI", "UTR9", "₹200.00", "Due: <strong>₹250.00"})
            assertTrue(page.contains(shown), shown);
    }

    @Test
    void printsNeedAListedTemplateAndAVisitButNoData() {
        String visit = TestClinic.visit(TestClinic.patient("Printc"));
        // Nothing recorded: no follow-up, no bill; the pages still render.
        doctor().get("/api/print/prescription/" + visit).then().statusCode(200)
                .body(not(containsString("Follow-up")));
        doctor().get("/api/print/receipt/" + visit).then().statusCode(200).body(containsString("₹0.00"));
        // layout and card are not print templates served here, so both are 404; an unknown visit
        // gets a JSON error message.
        doctor().get("/api/print/layout/" + visit).then().statusCode(404);
        doctor().get("/api/print/card/" + visit).then().statusCode(404);
        doctor().get("/api/print/receipt/nope").then().statusCode(404).body("error", equalTo("Visit not found."));
    }

    @Test
    void printsTheGlassesPaperOnlyWithTheEyePack() {
        String visit = TestClinic.visit(TestClinic.patient("Printd"));
        doctor().get("/api/print/glasses/" + visit).then().statusCode(404);
        // The whole settings map is kept so the finally block can restore it exactly.
        Map<String, Object> settings = doctor().get("/api/settings/clinic").then().extract().jsonPath().getMap("");
        var withEye = new java.util.HashMap<>(settings);
        // Replaces the pack list with only the eye pack; the glasses print was 404 before this.
        withEye.put("packs", java.util.List.of("eye"));
        doctor().body(withEye).put("/api/settings/clinic").then().statusCode(200);
        try {
            doctor().body(Map.of("formCode", "eye:glasses", "values", Map.of("eye:sph-re", -1.25, "eye:sph-le", -1.5,
                    "eye:va-ua-re", "eye:va-6-12", "eye:va-bc-re", "eye:va-6-6", "eye:va-ua-le", "eye:va-6-9",
                    "eye:ipd", 62, "eye:glasses-type", "eye:lens-progressive")))
                    .post("/api/visits/" + visit + "/encounters").then().statusCode(200);
            String page = html("/api/print/glasses/" + visit + "?paper=A5");
            // The dioptre unit is left off the numbers; best-corrected vision wins over unaided.
            for (String shown : new String[] {"size: A5", "<th>RE</th><td class=\"num\">-1.25</td>",
                    "<th>LE</th><td class=\"num\">-1.50</td>", "<td>6/6</td>", "<td>6/9</td>", "62 mm", "Progressive"})
                assertTrue(page.contains(shown), shown);
            // The unaided right-eye 6/12 must be absent because best-corrected 6/6 replaces it,
            // and no number may be followed by " D".
            assertTrue(!page.contains("6/12") && !page.contains(" D<"), page);
        } finally {
            doctor().body(settings).put("/api/settings/clinic").then().statusCode(200);
        }
    }

    @Test
    void theCardShowsThePatientAndKeepsItsCodeUntilReissued() {
        String patient = TestClinic.patient("Carda");
        String page = html("/api/patient-card/" + patient);
        // A patient created by TestClinic is expected to print as female with the clinic's name.
        assertTrue(page.contains("Carda Test") && page.contains("Female") && page.contains("Test Clinic"), page);
        // The test calls the program on localhost, which a phone could not open.
        assertTrue(page.contains("class=\"warning\""), "localhost warning");
        // The code is issued once: printing again gives the same one, until a reissue.
        String code = TestClinic.cardCode(patient);
        assertEquals(code, TestClinic.cardCode(patient));
        doctor().post("/api/patient-card/" + patient + "/reissue").then().statusCode(204);
        String renewed = TestClinic.cardCode(patient);
        assertNotEquals(code, renewed);
        // The renewed code checks in the same patient by given name.
        TestClinic.frontDesk().body(Map.of("text", renewed)).post("/api/frontdesk/checkin").then().statusCode(200)
                .body("name", equalTo("Carda"));
        // An unknown patient uuid gives 404 both for printing the card and for reissuing it.
        doctor().get("/api/patient-card/nope").then().statusCode(404);
        doctor().post("/api/patient-card/nope/reissue").then().statusCode(404);
    }
}
