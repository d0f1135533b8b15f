/*
 * Exercises sign-in, sessions and credentials through the auth API, with the injected Jdbi moving
 * session timestamps directly in the database. Each test creates its own users with newUser and
 * signs them in with login or loginAs. It then checks cookies, status codes, error messages and
 * audit rows. Lockout, session expiry, PIN switching, password changes and recovery with the setup
 * code all end by showing which sessions and passwords still work.
 */
package app.clinic.auth;

import static app.clinic.TestClinic.api;
import static app.clinic.TestClinic.as;
import static app.clinic.TestClinic.doctor;
import static app.clinic.TestClinic.login;
import static app.clinic.TestClinic.newUser;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

import jakarta.inject.Inject;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;

import app.clinic.platform.Clock;
import io.quarkus.test.junit.QuarkusTest;
import io.restassured.response.Response;

/** J03–J06: sign-in and sessions, switching user with a PIN, own password and PIN, recovery. */
@QuarkusTest
class SignInTest {

    @Inject
    Jdbi jdbi;

    /**
     * Posts credentials without a session cookie and returns the raw response, so tests can check
     * failures as well as the cookie set on success.
     */
    private static Response loginAs(String username, String password) {
        return api().body(Map.of("username", username, "password", password)).post("/api/auth/login");
    }

    @Test
    void signInSessionCookieAndSignOut() {
        newUser("signin.asst", "assistant", "assist-pass1", null);
        // Spaces around the username are trimmed before lookup.
        Response r = loginAs(" signin.asst ", "assist-pass1");
        r.then().statusCode(204);
        String cookie = r.getHeader("Set-Cookie");
        // The session cookie is HttpOnly and SameSite=Strict with no Max-Age, so it lasts only for
        // the browser session.
        assertTrue(cookie.contains("HttpOnly") && cookie.contains("SameSite=Strict") && !cookie.contains("Max-Age"), cookie);
        String session = r.getCookie("clinic_session");
        as(session).get("/api/auth/me").then().statusCode(200)
                .body("username", equalTo("signin.asst")).body("role", equalTo("assistant"));
        // Sign-out expires the cookie with Max-Age=0 and ends the session on the server too, since
        // the same token is refused next.
        as(session).post("/api/auth/logout").then().statusCode(204).header("Set-Cookie", containsString("Max-Age=0"));
        as(session).get("/api/auth/me").then().statusCode(401);
        // Signing out with no session is a 401.
        api().post("/api/auth/logout").then().statusCode(401);
    }

    @Test
    void fiveWrongPasswordsLockTheAccountUntilADoctorResetsIt() throws InterruptedException {
        String uuid = newUser("signin.locked", "assistant", "locked-pass1", null);
        for (int i = 1; i <= 4; i++) {
            // Attempts one to four get the generic message; the fifth both counts and reports the
            // lock.
            loginAs("signin.locked", "wrong-pass1").then().statusCode(401)
                    .body("error", equalTo("Wrong username or password."));
        }
        loginAs("signin.locked", "wrong-pass1").then().statusCode(401)
                .body("error", equalTo("Too many wrong attempts. Try again in 5 min."));
        // Locked: even the right password is refused.
        loginAs("signin.locked", "locked-pass1").then().statusCode(401).body("error", containsString("Too many"));
        // An unknown user gets the same answer as a wrong password.
        loginAs("signin.nobody", "locked-pass1").then().statusCode(401)
                .body("error", equalTo("Wrong username or password."));
        // A doctor setting a new password lifts the lock.
        doctor().body(Map.of("password", "reset-pass1")).post("/api/users/" + uuid + "/password").then().statusCode(204);
        loginAs("signin.locked", "reset-pass1").then().statusCode(204);
        // Five wrong passwords sent at the same time all count, and lock the account too.
        try (var pool = Executors.newFixedThreadPool(5)) {
            // Five wrong attempts are sent at once and closing the pool waits for them; the lock
            // that follows shows none of the concurrent failures was lost.
            pool.invokeAll(Collections.nCopies(5, () -> loginAs("signin.locked", "wrong-pass1")));
        }
        loginAs("signin.locked", "reset-pass1").then().statusCode(401).body("error", containsString("Too many"));
    }

    @Test
    void anIdleSessionExpiresAndUseSlidesTheDeadline() {
        newUser("signin.idle", "assistant", "idle-pass1", null);
        String session = login("signin.idle", "idle-pass1");
        // Sessions are stored by the SHA-256 of the token, so the row is found by hashing the
        // cookie value.
        String hash = Secrets.sha256(session);
        // Last touched two minutes ago and about to run out: the next request pushes it back.
        Instant now = Instant.now();
        // Timestamps are written with Clock.format, the same form that Instant.parse reads back
        // below.
        jdbi.useHandle(h -> h.execute("UPDATE session SET last_seen_at = ?, expires_at = ? WHERE token_hash = ?",
                Clock.format(now.minus(Duration.ofMinutes(2))), Clock.format(now.plusSeconds(20)), hash));
        as(session).get("/api/auth/me").then().statusCode(200);
        Instant expires = Instant.parse(jdbi.withHandle(h -> h.createQuery(
                "SELECT expires_at FROM session WHERE token_hash = :h").bind("h", hash).mapTo(String.class).one()));
        // After one request the deadline lies more than 29 minutes ahead rather than 20 seconds.
        assertTrue(expires.isAfter(now.plus(Duration.ofMinutes(29))), expires.toString());
        // Past its deadline the session no longer signs anyone in.
        jdbi.useHandle(h -> h.execute("UPDATE session SET expires_at = ? WHERE token_hash = ?",
                Clock.format(Instant.now().minusSeconds(1)), hash));
        // With the deadline one second in the past the token is refused, although its row still
        // exists.
        as(session).get("/api/auth/me").then().statusCode(401);
    }

    @Test
    void switchingUserWithAPinReplacesTheSession() {
        newUser("switch.to", "assistant", "switch-pass1", "97531");
        newUser("switch.nopin", "assistant", "switch-pass1", null);
        newUser("switch.from", "doctor", "switch-pass1", null);
        String from = login("switch.from", "switch-pass1");
        // Only accounts with a PIN are offered for switching.
        as(from).get("/api/auth/switch-users").then().statusCode(200)
                .body("username", hasItem("switch.to")).body("username", not(hasItem("switch.nopin")));
        // A wrong PIN leaves the current user signed in; a PIN-less account cannot be switched to.
        as(from).body(Map.of("username", "switch.to", "pin", "11111")).post("/api/auth/switch")
                .then().statusCode(401).body("error", equalTo("Wrong PIN."));
        // The account without a PIN answers 401 to any PIN.
        as(from).body(Map.of("username", "switch.nopin", "pin", "11111")).post("/api/auth/switch")
                .then().statusCode(401);
        as(from).get("/api/auth/me").then().statusCode(200);
        // The right PIN issues a new session cookie for the target user, and the previous user's
        // session ends.
        Response r = as(from).body(Map.of("username", "switch.to", "pin", "97531")).post("/api/auth/switch");
        r.then().statusCode(204);
        as(r.getCookie("clinic_session")).get("/api/auth/me").then().body("username", equalTo("switch.to"));
        as(from).get("/api/auth/me").then().statusCode(401);
        // The audit row names the new user and records the previous one under from.
        doctor().get("/api/audit?action=switch_user&limit=1").then()
                .body("[0].userName", equalTo("Test switch.to")).body("[0].details", containsString("\"from\":"));
    }

    @Test
    void ownPasswordAndPin() {
        newUser("own.user", "assistant", "own-pass1", null);
        String session = login("own.user", "own-pass1");
        String other = login("own.user", "own-pass1");
        // A PIN containing a letter is refused.
        as(session).body(Map.of("password", "own-pass1", "pin", "12a4"))
                .put("/api/auth/pin").then().statusCode(400);
        // Setting a PIN needs the right password; a wrong one gives 400.
        as(session).body(Map.of("password", "wrong-pass1", "pin", "1234")).put("/api/auth/pin").then().statusCode(400);
        // Six digits are accepted, and the user then shows up as a switch target.
        as(session).body(Map.of("password", "own-pass1", "pin", "123456")).put("/api/auth/pin").then().statusCode(204);
        as(session).get("/api/auth/switch-users").then().body("username", hasItem("own.user"));
        // A blank PIN removes it, so the user drops out of the switch list.
        as(session).body(Map.of("password", "own-pass1", "pin", " ")).put("/api/auth/pin").then().statusCode(204);
        as(session).get("/api/auth/switch-users").then().body("username", not(hasItem("own.user")));
        // Newest first: the removal, then the earlier setting.
        doctor().get("/api/audit?action=pin_&limit=2").then().body("action", equalTo(java.util.List.of("pin_removed", "pin_set")));

        as(session).body(Map.of("currentPassword", "wrong-pass1", "newPassword", "own-pass2"))
                .post("/api/auth/password").then().statusCode(400).body("error", equalTo("The current password is wrong."));
        // A password change clears this cookie and ends every session of the user.
        as(session).body(Map.of("currentPassword", "own-pass1", "newPassword", "own-pass2"))
                .post("/api/auth/password").then().statusCode(204).header("Set-Cookie", containsString("Max-Age=0"));
        // Every session of the user ends, not only this one.
        as(other).get("/api/auth/me").then().statusCode(401);
        // Only the new password works afterwards.
        loginAs("own.user", "own-pass1").then().statusCode(401);
        login("own.user", "own-pass2");
    }

    @Test
    void recoveryWithTheSetupCodeResetsADoctorsPassword() {
        newUser("recover.doc", "doctor", "recover-pass1", null);
        newUser("recover.asst", "assistant", "recover-pass1", null);
        String before = login("recover.doc", "recover-pass1");
        // The code is typed in lower case with spaces around it and still matches.
        String typed = " " + app.clinic.TestClinic.recoveryCode().toLowerCase() + " ";
        // Only active doctors can recover; the new password is checked first.
        api().body(Map.of("username", "recover.asst", "recoveryCode", typed, "newPassword", "recover-pass2"))
                .post("/api/auth/recover").then().statusCode(401);
        api().body(Map.of("username", "recover.doc", "recoveryCode", typed, "newPassword", "short"))
                .post("/api/auth/recover").then().statusCode(400);
        // A wrong code gets one message that does not say whether the username or the code was
        // wrong.
        api().body(Map.of("username", "recover.doc", "recoveryCode", "AAAA-BBBB", "newPassword", "recover-pass2"))
                .post("/api/auth/recover").then().statusCode(401).body("error", equalTo("Wrong username or recovery code."));
        Response r = api().body(Map.of("username", "recover.doc", "recoveryCode", typed, "newPassword", "recover-pass2"))
                .post("/api/auth/recover");
        // Success returns a fresh session, and the doctor's earlier session ends.
        r.then().statusCode(204);
        as(r.getCookie("clinic_session")).get("/api/auth/me").then().body("username", equalTo("recover.doc"));
        as(before).get("/api/auth/me").then().statusCode(401);
        login("recover.doc", "recover-pass2");
    }

    @Test
    void wrongRecoveryCodesCountTowardsTheLockout() {
        newUser("recover.lock", "doctor", "recover-pass1", null);
        // Each wrong code counts as a failed attempt for that user.
        for (int i = 0; i < 5; i++) {
            api().body(Map.of("username", "recover.lock", "recoveryCode", "WRONG-CODE", "newPassword", "recover-pass2"))
                    .post("/api/auth/recover").then().statusCode(401);
        }
        // After five failures even the right code is refused as locked.
        api().body(Map.of("username", "recover.lock", "recoveryCode", app.clinic.TestClinic.recoveryCode(),
                "newPassword", "recover-pass2")).post("/api/auth/recover").then().statusCode(401)
                .body("error", containsString("Too many"));
        // The lock holds for the password too.
        loginAs("recover.lock", "recover-pass1").then().statusCode(401).body("error", containsString("Too many"));
    }
}
