/*
 * Drives the billing endpoints as the test clinic's doctor: replacing the fee list, charging a
 * visit from fees or free text, discounts, payments with receipt numbers and voids, and today's
 * takings. Each test opens its own visit for a new patient, so bills start empty; amounts are
 * whole numbers. post() and saveFees() insist on 200 and return the JSON, and fails() checks a
 * status and the exact error text. The database is shared with other tests, so the takings test
 * compares before and after rather than totals.
 */
package app.clinic.billing;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.clinic.TestClinic;

import io.restassured.path.json.JsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J31–J34: the fee list, billing a visit, payments with receipt numbers, today's takings. */
@QuarkusTest
class BillingTest {

    /**
     * Registers a new patient named Bill, opens a visit and returns the visit's id for the billing
     * paths.
     */
    private static String newVisit() {
        return TestClinic.visit(TestClinic.patient("Bill"));
    }

    /**
     * Fails the test unless the call returns 200, then returns the body for assertions.
     */
    private static JsonPath post(String path, Object body) {
        return doctor().body(body).post(path).then().statusCode(200).extract().jsonPath();
    }

    /**
     * Checks both the status and the exact error message.
     */
    private static void fails(io.restassured.response.Response r, int status, String error) {
        r.then().statusCode(status).body("error", equalTo(error));
    }

    /** Saves the whole list and returns the saved fees by name. */
    private static Map<String, Integer> saveFees(Object list) {
        // PUT replaces the whole list and answers with the saved fees; if two shared a name, the
        // map would keep the later id.
        JsonPath fees = doctor().body(list).put("/api/billing/fees").then().statusCode(200).extract().jsonPath();
        Map<String, Integer> ids = new java.util.HashMap<>();
        fees.getList("", Map.class).forEach(f -> ids.put((String) f.get("name"), (Integer) f.get("id")));
        return ids;
    }

    @Test
    void billsAVisitFromFeesAndFreeTextWithADiscount() {
        var fees = saveFees(List.of(Map.of("name", "Consult A", "amount", 50000),
                Map.of("name", "Dressing A", "amount", 15000)));
        doctor().get("/api/billing/fees").then().statusCode(200)
                .body("name", hasItem("Consult A")).body("find { it.name == 'Consult A' }.amount", equalTo(50000));
        String v = newVisit();
        String base = "/api/billing/visits/" + v;
        post(base + "/charges", Map.of("feeId", fees.get("Consult A")));
        // Quantity 2 of the 15000 dressing gives a 30000 charge, asserted below.
        JsonPath bill = post(base + "/charges", Map.of("feeId", fees.get("Dressing A"), "quantity", 2));
        // The spaces around the description are trimmed; 3 × 2500 gives 7500.
        post(base + "/charges", Map.of("description", " Injection ", "quantity", 3, "unitAmount", 2500));
        bill = doctor().body(Map.of("amount", 10000, "reason", "Senior")).put(base + "/discount")
                .then().statusCode(200).extract().jsonPath();
        assertEquals(List.of("Consult A", "Dressing A", "Injection"), bill.getList("charges.description"));
        assertEquals(30000, bill.getInt("charges[1].amount"));
        // 50000 + 30000 + 7500 = 87500; minus the 10000 discount gives 77500.
        assertEquals(87500, bill.getInt("subtotal"));
        assertEquals(77500, bill.getInt("total"));
        assertEquals("Senior", bill.getString("discountReason"));
        assertEquals("unpaid", bill.getString("status"));

        // Removing a charge takes it off the bill; removing it again finds nothing.
        String dressing = bill.getString("charges[1].uuid");
        // The delete answers with the updated bill: 87500 − 30000 = 57500, minus the discount
        // 47500.
        bill = doctor().delete("/api/billing/charges/" + dressing).then().statusCode(200).extract().jsonPath();
        assertEquals(47500, bill.getInt("total"));
        fails(doctor().delete("/api/billing/charges/" + dressing), 404, "Charge not found.");
        doctor().get(base + "/bill").then().statusCode(200).body("subtotal", equalTo(57500));
    }

    @Test
    void theFeeListIsReplacedWholeAndOnlyByADoctor() {
        // The first save gives ids, so the second can update Kept B by id and leave Old fee B out.
        var first = saveFees(List.of(Map.of("name", "Old fee B", "amount", 100), Map.of("name", "Kept B", "amount", 200)));
        // Omitted fees are deactivated, listed ones updated; a fee may cost nothing.
        saveFees(List.of(Map.of("id", first.get("Kept B"), "name", "Kept B", "amount", 250),
                Map.of("name", "Free B", "amount", 0)));
        doctor().get("/api/billing/fees").then()
                .body("name", not(hasItem("Old fee B")))
                .body("find { it.name == 'Kept B' }.amount", equalTo(250))
                .body("find { it.name == 'Free B' }.amount", equalTo(0));
        // A retired fee can still be charged by its id.
        assertEquals("Old fee B", post("/api/billing/visits/" + newVisit() + "/charges",
                Map.of("feeId", first.get("Old fee B"))).getString("charges[0].description"));
        // Every bad row is reported at once, by its position.
        doctor().body(List.of(Map.of("name", " ", "amount", 1), Map.of("name", "X", "amount", -1), Map.of("name", "Y")))
                .put("/api/billing/fees").then().statusCode(400)
                .body("fields.'0.name'", notNullValue()).body("fields.'1.amount'", notNullValue())
                .body("fields.'2.amount'", notNullValue());
        // An assistant may not change the fee list.
        TestClinic.newUser("assistant").body(List.of()).put("/api/billing/fees").then().statusCode(403);
        // The change is recorded in the audit log as fees_changed.
        doctor().get("/api/audit?action=fees_changed&limit=1").then().body("action", hasItem("fees_changed"));
    }

    @Test
    void chargesAndDiscountsAreChecked() {
        String v = newVisit();
        String base = "/api/billing/visits/" + v;
        fails(doctor().body(Map.of("feeId", 987654)).post(base + "/charges"), 400, "Unknown fee.");
        fails(doctor().body(Map.of("description", " ")).post(base + "/charges"), 400, "Enter what the charge is for.");
        // Quantity must lie between 1 and 100, and a free-text amount must be above zero.
        fails(doctor().body(Map.of("description", "x", "quantity", 101, "unitAmount", 5)).post(base + "/charges"),
                400, "Quantity: 1–100.");
        fails(doctor().body(Map.of("description", "x", "unitAmount", 0)).post(base + "/charges"),
                400, "Amount: enter an amount above zero.");
        post(base + "/charges", Map.of("description", "Visit", "unitAmount", 1000));
        // With one 1000 charge, a 1001 discount is refused.
        fails(doctor().body(Map.of("amount", 1001)).put(base + "/discount"), 400, "The discount is more than the charges.");
        fails(doctor().body(Map.of("description", "x", "unitAmount", 5)).post("/api/billing/visits/nope/charges"),
                404, "Visit not found.");
        // An ended visit is read-only for its charges and discount.
        doctor().post("/api/visits/" + v + "/end").then().statusCode(200);
        // Once the visit has ended, charges and the discount answer 409.
        doctor().body(Map.of("description", "Late", "unitAmount", 5)).post(base + "/charges").then().statusCode(409);
        doctor().body(Map.of("amount", 10)).put(base + "/discount").then().statusCode(409);
    }

    @Test
    void paymentsGetReceiptNumbersAndOnlyADoctorVoidsThem() {
        String v = newVisit();
        String base = "/api/billing/visits/" + v;
        post(base + "/charges", Map.of("description", "Procedure", "unitAmount", 30000));
        // A UPI payment needs a reference, and the mode must be lower-case "upi"; "UPI" is refused
        // as an unknown mode.
        fails(doctor().body(Map.of("amount", 10000, "mode", "upi")).post(base + "/payments"),
                400, "Enter the UPI transaction ID / UTR.");
        fails(doctor().body(Map.of("amount", 10000, "mode", "UPI", "reference", "U1")).post(base + "/payments"),
                400, "Choose the payment mode: cash, UPI, card or other.");
        // The reference is trimmed; 10000 of 30000 leaves the bill partly paid.
        JsonPath bill = post(base + "/payments", Map.of("amount", 10000, "mode", "upi", "reference", " UTR1 "));
        String first = bill.getString("payments[0].receiptNo");
        assertEquals("partial", bill.getString("status"));
        assertEquals("UTR1", bill.getString("payments[0].reference"));
        // 20000 is still due, so 20001 is refused and exactly 20000 pays the bill.
        fails(doctor().body(Map.of("amount", 20001, "mode", "cash")).post(base + "/payments"),
                400, "The amount is more than what is due.");
        bill = post(base + "/payments", Map.of("amount", 20000, "mode", "cash"));
        String second = bill.getString("payments[1].receiptNo");
        // Receipt numbers come from one counter: R- and five digits, one after the other.
        org.junit.jupiter.api.Assertions.assertTrue(first.matches("R-\\d{5,}"), first);
        // The second receipt number is the first plus one, e.g. R-00041 then R-00042.
        assertEquals(Integer.parseInt(first.substring(2)) + 1, Integer.parseInt(second.substring(2)));
        assertEquals("paid", bill.getString("status"));
        assertEquals(0, bill.getInt("due"));
        // Once the bill is paid, any further payment is refused.
        fails(doctor().body(Map.of("amount", 1, "mode", "cash")).post(base + "/payments"),
                400, "Nothing is due for this visit.");

        String uuid = bill.getString("payments[0].uuid");
        TestClinic.newUser("assistant").delete("/api/billing/payments/" + uuid).then().statusCode(403);
        // Voiding the first payment brings 10000 due back and leaves only the second receipt on
        // the bill.
        bill = doctor().delete("/api/billing/payments/" + uuid + "?reason=wrong").then().statusCode(200)
                .extract().jsonPath();
        assertEquals(10000, bill.getInt("due"));
        assertEquals(List.of(second), bill.getList("payments.receiptNo"));
        // A voided payment is no longer found.
        fails(doctor().delete("/api/billing/payments/" + uuid), 404, "Payment not found.");
        // The audit entries for payments (the payment_ filter) use the receipt number as entity
        // id.
        doctor().get("/api/audit?action=payment_&limit=5").then().body("entityId", hasItem(first));
    }

    @Test
    void todaysTakingsAddUpByModeWithoutVoidedPayments() {
        // The report is for today's local date; earlier payments from other tests are in it, hence
        // the differences.
        JsonPath before = doctor().get("/api/billing/collection/today").then().statusCode(200).extract().jsonPath();
        assertEquals(java.time.LocalDate.now().toString(), before.getString("date"));
        String base = "/api/billing/visits/" + newVisit();
        post(base + "/charges", Map.of("description", "Day", "unitAmount", 9000));
        post(base + "/payments", Map.of("amount", 4000, "mode", "card", "reference", "C1"));
        post(base + "/payments", Map.of("amount", 3000, "mode", "other", "reference", "Cheque 7"));
        // This 2000 card payment is voided below, so it must not count in the takings.
        String voided = post(base + "/payments", Map.of("amount", 2000, "mode", "card", "reference", "C2"))
                .getString("payments[2].uuid");
        doctor().delete("/api/billing/payments/" + voided).then().statusCode(200);
        JsonPath after = TestClinic.newUser("assistant").get("/api/billing/collection/today")
                .then().statusCode(200).extract().jsonPath();
        // Card rises by 4000, not 6000, and cash is unchanged.
        assertEquals(4000, after.getLong("byMode.card") - before.getLong("byMode.card"));
        assertEquals(3000, after.getLong("byMode.other") - before.getLong("byMode.other"));
        assertEquals(before.getLong("byMode.cash"), after.getLong("byMode.cash"));
        assertEquals(7000, after.getLong("total") - before.getLong("total"));
        // Two payments count; the voided one is left out.
        assertEquals(2, after.getInt("payments") - before.getInt("payments"));
    }
}
