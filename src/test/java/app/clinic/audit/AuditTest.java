/*
 * Checks the audit list endpoint: two failed sign-ins create rows, which are then paged newest
 * first with limit and before, filtered by action prefix, bounded in size and hidden from callers
 * without a session.
 */
package app.clinic.audit;

import static app.clinic.TestClinic.api;
import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.lessThan;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J11: the audit log, newest first, paged by id and filtered by action prefix. */
@QuarkusTest
class AuditTest {

    @Test
    void pagesNewestFirstAndFiltersByAction() {
        // Two failed sign-ins give at least two rows to page through.
        for (int i = 0; i < 2; i++) {
            api().body(Map.of("username", "audit.nobody", "password", "x")).post("/api/auth/login").then().statusCode(401);
        }
        List<Integer> first = doctor().get("/api/audit?action=login_f&limit=2").then().statusCode(200)
                .body("action", everyItem(startsWith("login_f"))).extract().path("id");
        assertEquals(2, first.size());
        // Ids fall down the list, so the newest row comes first.
        assertTrue(first.get(0) > first.get(1));
        // before takes the last id of the previous page and returns only older rows.
        doctor().get("/api/audit?action=login_f&limit=2&before=" + first.get(1)).then()
                .body("id", everyItem(lessThan(first.get(1))));
        // A limit of zero still returns one row, and a very large limit is capped at no more than
        // 500.
        doctor().get("/api/audit?limit=0").then().body("$", hasSize(1));
        doctor().get("/api/audit?limit=100000").then().body("$.size()", lessThanOrEqualTo(500));
        // details holds the JSON written with the failed sign-in, starting with the username
        // tried.
        doctor().get("/api/audit?limit=1&action=login_f").then().body("[0].details", startsWith("{\"username\":\"audit.nobody\""));
        api().get("/api/audit").then().statusCode(401);
    }
}
