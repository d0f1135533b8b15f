/*
 * Exercises the doctor's user administration through the REST API: creating, listing, editing,
 * deactivating and resetting passwords for staff accounts. The user helper gives a valid mutable
 * body that each test changes to probe one rule. The tests check outcomes through later calls:
 * signing in, reading /api/auth/me with an old session, and the audit log. This shows that
 * deactivation and password resets end sessions at once.
 */
package app.clinic.user;

import static app.clinic.TestClinic.as;
import static app.clinic.TestClinic.doctor;
import static app.clinic.TestClinic.login;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J09: the doctor's user administration. */
@QuarkusTest
class UserAdminTest {

    /**
     * The password and four-digit PIN meet the rules, so a body from here is valid unless a test
     * changes it; the map is mutable so tests can edit fields.
     */
    private static Map<String, Object> user(String username, String role) {
        return new HashMap<>(Map.of("username", username, "displayName", "Nurse " + username,
                "role", role, "password", "nurse-pass1", "pin", "2580", "title", "Ms"));
    }

    @Test
    void createListEditAndDeactivate() {
        String uuid = doctor().body(user("admin.nurse", "assistant")).post("/api/users").then().statusCode(200)
                .body("username", equalTo("admin.nurse")).body("hasPin", equalTo(true))
                .body("active", equalTo(true)).body("me", equalTo(false)).extract().path("uuid");
        // The caller's own entry is the one marked me.
        doctor().get("/api/users").then().statusCode(200)
                .body("find { it.me }.username", equalTo(app.clinic.TestClinic.DOCTOR))
                .body("find { it.uuid == '" + uuid + "' }.title", equalTo("Ms"))
                // Front-desk device accounts are not people and are never listed.
                .body("username", not(hasItem(org.hamcrest.Matchers.startsWith("device-"))));
        // Signing in as the new user is what sets its lastLoginAt, checked next.
        String session = login("admin.nurse", "nurse-pass1");
        doctor().get("/api/users").then().body("find { it.uuid == '" + uuid + "' }.lastLoginAt", notNullValue());
        // An assistant may not list users.
        as(session).get("/api/users").then().statusCode(403);

        // The username sent here is ignored: the answer keeps admin.nurse, so an edit cannot
        // rename an account.
        var edit = user("ignored", "doctor");
        edit.put("displayName", "Dr Nurse");
        doctor().body(edit).put("/api/users/" + uuid).then().statusCode(200)
                .body("username", equalTo("admin.nurse")).body("role", equalTo("doctor")).body("title", equalTo("Ms"));
        edit.put("active", false);
        // Deactivating goes through the same edit call, with active set to false.
        doctor().body(edit).put("/api/users/" + uuid).then().statusCode(200).body("active", equalTo(false));
        // Deactivation ends the sessions at once and stops sign-in.
        as(session).get("/api/auth/me").then().statusCode(401);
        doctor().get("/api/audit?action=user_deactivated&limit=1").then().body("[0].entityId", notNullValue());
        // An unknown uuid gives 404 rather than 400.
        doctor().body(edit).put("/api/users/not-a-user").then().statusCode(404);
    }

    @Test
    void invalidInputAndTakenNamesAreRefused() {
        doctor().body(user("admin.taken", "assistant")).post("/api/users").then().statusCode(200);
        // Usernames are compared without regard to case, so ADMIN.Taken clashes with admin.taken
        // and the 409 names the username field.
        doctor().body(user("ADMIN.Taken", "assistant")).post("/api/users").then().statusCode(409)
                .body("fields", hasKey("username"));
        // Every bad field is reported in one 400: a space in the username, a blank display name,
        // an unknown role, a short password and a two-digit PIN.
        doctor().body(Map.of("username", "a b", "displayName", " ", "role", "boss", "password", "short", "pin", "12"))
                .post("/api/users").then().statusCode(400)
                .body("fields.keySet()", equalTo(java.util.Set.of("username", "displayName", "role", "password", "pin")));
    }

    @Test
    void aDoctorCannotDemoteOrDeactivateThemselves() {
        String me = doctor().get("/api/users").then().extract().path("find { it.me }.uuid");
        var self = user(app.clinic.TestClinic.DOCTOR, "assistant");
        // Demoting oneself is refused with a message saying so.
        doctor().body(self).put("/api/users/" + me).then().statusCode(400).body("error", containsString("yourself"));
        self.put("role", "doctor");
        self.put("active", false);
        // Deactivating oneself is refused too, even while keeping the doctor role.
        doctor().body(self).put("/api/users/" + me).then().statusCode(400);
        doctor().get("/api/auth/me").then().body("role", equalTo("doctor"));
    }

    @Test
    void aPasswordResetIsCheckedAndEndsSessions() {
        String uuid = doctor().body(user("admin.reset", "assistant")).post("/api/users").then().statusCode(200)
                .extract().path("uuid");
        String session = login("admin.reset", "nurse-pass1");
        // A weak password is refused and named in the fields.
        doctor().body(Map.of("password", "weak")).post("/api/users/" + uuid + "/password").then().statusCode(400)
                .body("fields", hasKey("password"));
        doctor().body(Map.of("password", "fresh-pass2")).post("/api/users/" + uuid + "/password").then().statusCode(204);
        // The reset ends the user's existing session, and the new password then signs in.
        as(session).get("/api/auth/me").then().statusCode(401);
        login("admin.reset", "fresh-pass2");
    }
}
