/*
 * Takes one follow-up through its life via the HTTP API. It is set from a visit, listed, counted
 * for reminding and reminded, then moved to a new date, closed and reopened, and finally replaced
 * and cleared. All dates are built from LocalDate.now(), so the rules on past dates and list
 * windows hold on whatever day the test runs. The steps depend on their order: the reminder count
 * is read before the reminder is recorded, so the drop by one can be checked.
 */
package app.clinic.followup;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;

/** J24: follow-ups set from a visit, their lists, reminders, dates and status. */
@QuarkusTest
class FollowUpTest {

    @Test
    void aFollowUpIsSetListedRemindedMovedAndClosed() {
        LocalDate today = LocalDate.now();
        String visit = TestClinic.visit(TestClinic.patient("Reminded"));
        String set = "/api/visits/" + visit + "/follow-up";
        // The reason is trimmed and a new follow-up starts as due. Its uuid addresses it in the
        // later calls.
        String uuid = doctor().body(Map.of("dueDate", today.plusDays(1).toString(), "reason", " BP check "))
                .put(set).then().statusCode(200).body("reason", equalTo("BP check")).body("status", equalTo("due"))
                .extract().path("uuid");
        // A due date in the past is refused.
        doctor().body(Map.of("dueDate", today.minusDays(1).toString())).put(set).then().statusCode(400);
        // A date not in yyyy-MM-dd form is refused, even when it lies in the future.
        doctor().body(Map.of("dueDate", "31/12/2099")).put(set).then().statusCode(400);

        doctor().get("/api/follow-ups").then().statusCode(200).body("uuid", hasItem(uuid));
        // With until set to today, the follow-up due tomorrow is left out.
        doctor().get("/api/follow-ups?until=" + today).then().body("uuid", not(hasItem(uuid)));
        // A 30-day calendar window holds the follow-up, while a 101-day window is refused as too
        // wide.
        doctor().get("/api/follow-ups/calendar?from=" + today + "&to=" + today.plusDays(30)).then()
                .statusCode(200).body("uuid", hasItem(uuid));
        doctor().get("/api/follow-ups/calendar?from=" + today + "&to=" + today.plusDays(101)).then().statusCode(400);
        // The number of follow-ups waiting for a reminder, read before this one is confirmed.
        int toRemind = doctor().get("/api/follow-ups/count").then().statusCode(200).extract().path("toRemind");

        String one = "/api/follow-ups/" + uuid;
        // A reminder outcome with a note; the call answers 204 and no body.
        doctor().body(Map.of("status", "confirmed", "note", "will come")).put(one + "/reminder").then().statusCode(204);
        doctor().get("/api/follow-ups/reminders").then().statusCode(200)
                .body("find { it.uuid == '" + uuid + "' }.reminderStatus", equalTo("confirmed"))
                .body("find { it.uuid == '" + uuid + "' }.reminderNote", equalTo("will come"));
        // Confirming the reminder takes this follow-up out of the count, lowering it by one.
        doctor().get("/api/follow-ups/count").then().body("toRemind", equalTo(toRemind - 1));
        // "called" is not a reminder status the API accepts.
        doctor().body(Map.of("status", "called")).put(one + "/reminder").then().statusCode(400);

        // A new date starts the reminders afresh.
        doctor().body(Map.of("dueDate", today.plusDays(5).toString())).put(one + "/date").then().statusCode(204);
        // Moving the date clears the reminder status, as the visit's follow-up shows.
        doctor().get("/api/visits/" + visit).then().body("followUp.dueDate", equalTo(today.plusDays(5).toString()))
                .body("followUp.reminderStatus", nullValue());
        // Once the follow-up is done, a date change on it answers 404.
        doctor().body(Map.of("status", "done")).put(one + "/status").then().statusCode(204);
        doctor().body(Map.of("dueDate", today.plusDays(6).toString())).put(one + "/date").then().statusCode(404);
        // An unknown status is refused, and an unknown follow-up uuid answers 404.
        doctor().body(Map.of("status", "gone")).put(one + "/status").then().statusCode(400);
        doctor().body(Map.of("status", "due")).put("/api/follow-ups/no-such/status").then().statusCode(404);

        // Setting a date again replaces the visit's due follow-up; a blank date clears it.
        doctor().body(Map.of("status", "due")).put(one + "/status").then().statusCode(204);
        // Setting the visit's date again creates a follow-up with a new uuid instead of changing
        // the one set first.
        doctor().body(Map.of("dueDate", today.plusDays(3).toString())).put(set).then().statusCode(200)
                .body("uuid", not(equalTo(uuid)));
        // A blank date clears the follow-up with 204 and no body, and it drops out of the list for
        // the coming week.
        doctor().body(Map.of("dueDate", "")).put(set).then().statusCode(204);
        doctor().get("/api/follow-ups?until=" + today.plusDays(7)).then().body("visitUuid", not(hasItem(visit)));
    }
}
