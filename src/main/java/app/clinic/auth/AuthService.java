package app.clinic.auth;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.setting.SettingDao;
import app.clinic.setup.SetupService;
import app.clinic.user.Role;
import app.clinic.user.UserAccount;
import app.clinic.user.UserDao;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import io.quarkus.scheduler.Scheduled;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.NewCookie;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jdbi.v3.core.Jdbi;

/**
 * Local authentication: DB-backed sessions and brute-force lockout per user.
 *
 * <p>Sessions live in the {@code session} table (sha256 of the token in the
 * cookie) with a sliding idle deadline. {@link #resolve} pushes that deadline
 * back; an hourly job sweeps the expired rows.
 */
@ApplicationScoped
public class AuthService {

    public static final String COOKIE = "clinic_session";

    /**
     * Five wrong attempts in a row lock the account for five minutes. Setting the lock resets the
     * counter to 0.
     */
    static final int MAX_FAILED_ATTEMPTS = 5;
    static final Duration LOCK_DURATION = Duration.ofMinutes(5);

    /** A session's last_seen_at is written back at most once per this interval. */
    private static final Duration TOUCH_INTERVAL = Duration.ofMinutes(1);

    private final Jdbi jdbi;
    private final Duration idleTimeout;

    /**
     * Each session expires this long after its last recorded touch; 30 minutes by default.
     */
    AuthService(Jdbi jdbi,
                @ConfigProperty(name = "clinic.session.idle-timeout", defaultValue = "30m") Duration idleTimeout) {
        this.jdbi = jdbi;
        this.idleTimeout = idleTimeout;
    }

    /** Verify credentials; on success returns the raw session token (cookie value). */
    public String login(String username, String password, String userAgent) {
        UserAccount user = verify(username, password, false);
        String token = openSession(user.id(), userAgent);
        audit(user.id(), "login", null);
        return token;
    }

    /**
     * Switch to another account on the same tablet with that account's PIN.
     * A PIN-less account cannot be switched to. The current session ends.
     */
    public String switchUser(String currentToken, long currentUserId,
                             String username, String pin, String userAgent) {
        UserAccount user = verify(username, pin, true);
        // The old session is deleted only after the PIN checks out, so a wrong PIN leaves the
        // current user logged in.
        jdbi.useExtension(SessionDao.class, d -> d.delete(Secrets.sha256(currentToken)));
        String token = openSession(user.id(), userAgent);
        // Logged under the new user; the previous user's id goes into details.
        audit(user.id(), "switch_user", "{\"from\":" + currentUserId + "}");
        return token;
    }

    /** The accounts one can switch to: active ones with a PIN. */
    public List<SwitchUser> switchCandidates() {
        return jdbi.withHandle(h -> h.createQuery(
                        "SELECT username, display_name, role FROM user_account "
                                + "WHERE active = 1 AND pin_hash IS NOT NULL ORDER BY display_name")
                .map((rs, ctx) -> new SwitchUser(rs.getString(1), rs.getString(2), rs.getString(3)))
                .list());
    }

    public record SwitchUser(String username, String displayName, String role) {
    }

    /**
     * Reset a forgotten doctor password with the recovery code. On success the
     * user's sessions end and a new one is opened.
     */
    public String recover(String username, String recoveryCode, String newPassword, String userAgent) {
        // Checked before the code, so a rejected new password costs no attempt and cannot lock the
        // account.
        SetupService.validatePassword(newPassword);
        // Case and spaces are ignored; for example "ab12 cd34" becomes "AB12CD34". A null code
        // becomes "".
        String code = recoveryCode == null ? "" : recoveryCode.trim().toUpperCase().replace(" ", "");
        var stored = jdbi.withExtension(SettingDao.class,
                d -> d.get("security.recovery-code-hash"));
        // Only an active doctor can recover. Any other account is treated like an unknown
        // username.
        var user = jdbi.withExtension(UserDao.class,
                        d -> d.findByUsername(username == null ? "" : username.trim()))
                .filter(u -> u.active() && u.role() == Role.doctor)
                .orElse(null);
        // Same shape for "no such doctor" and "wrong code" — never tell which.
        if (user == null) {
            Secrets.dummyCheck(code);
            throw ApiException.unauthorized("Wrong username or recovery code.");
        }
        // The lock is checked before the code, so a locked account cannot keep guessing.
        checkLock(user);
        if (!Secrets.matches(code, stored.orElse(null))) {
            // Wrong codes feed the same counter and lock as wrong passwords.
            failed(user);
            throw ApiException.unauthorized("Wrong username or recovery code.");
        }
        String now = Clock.now();
        // The new password, the lockout reset and the removal of every existing session commit
        // together or not at all.
        jdbi.useTransaction(h -> {
            h.execute("UPDATE user_account SET password_hash = ?, failed_attempts = 0, locked_until = NULL, "
                    + "updated_at = ? WHERE id = ?", Secrets.hash(newPassword), now, user.id());
            h.execute("DELETE FROM session WHERE user_id = ?", user.id());
        });
        audit(user.id(), "password_recovered", null);
        // Opened after the delete, so this new session is the only one that survives.
        String token = openSession(user.id(), userAgent);
        audit(user.id(), "login", null);
        return token;
    }

    /**
     * Check a username plus a password or PIN. Shared by login and switch so
     * they cannot drift apart on the lockout logic. An unknown or inactive
     * account gets the same answer as a wrong secret.
     */
    private UserAccount verify(String username, String secret, boolean pin) {
        String wrong = pin ? "Wrong PIN." : "Wrong username or password.";
        if (username == null || secret == null) {
            throw ApiException.unauthorized(wrong);
        }
        // Surrounding spaces in the username are ignored.
        var found = jdbi.withExtension(UserDao.class, d -> d.findByUsername(username.trim()));
        if (found.isEmpty() || !found.get().active() || (pin && found.get().pinHash() == null)) {
            // Run the hash anyway so "unknown user" answers at the same speed
            // as "wrong password" — otherwise the error shape is a username oracle.
            Secrets.dummyCheck(secret);
            // The name is escaped so it stays inside the JSON string in details.
            audit(null, "login_failed", "{\"username\":\""
                    + new String(JsonStringEncoder.getInstance().quoteAsString(username)) + "\"}");
            throw ApiException.unauthorized(wrong);
        }
        UserAccount user = found.get();
        // Like recover, the lock is checked before the secret, whichever field the caller got
        // wrong.
        checkLock(user);
        if (!Secrets.matches(secret, pin ? user.pinHash() : user.passwordHash())) {
            // The attempt that reaches the limit already gets the lock message rather than
            // "wrong".
            boolean locked = failed(user);
            throw ApiException.unauthorized(locked
                    ? "Too many wrong attempts. Try again in " + LOCK_DURATION.toMinutes() + " min."
                    : wrong);
        }
        // Written only when there is something to clear, so a clean login costs no extra update.
        if (user.failedAttempts() > 0 || user.lockedUntil() != null) {
            jdbi.useExtension(UserDao.class, d -> d.updateLoginFailures(user.id(), 0, null));
        }
        return user;
    }

    /** Still inside a lockout window → refuse, whichever field was wrong. */
    private static void checkLock(UserAccount user) {
        Instant now = Instant.now();
        if (user.lockedUntil() != null && Instant.parse(user.lockedUntil()).isAfter(now)) {
            // Rounds up; for example 4 min 10 s left gives toMinutes 4, plus 1, so "5 min". Never
            // below 1.
            long minutes = Math.max(1, Duration.between(now, Instant.parse(user.lockedUntil())).toMinutes() + 1);
            throw ApiException.unauthorized("Too many wrong attempts. Try again in " + minutes + " min.");
        }
    }

    /** Count a wrong attempt; lock the account once the limit is reached. */
    private boolean failed(UserAccount user) {
        int attempts = jdbi.withExtension(UserDao.class, d -> d.addFailedAttempt(user.id()));
        String lockedUntil = attempts >= MAX_FAILED_ATTEMPTS
                ? Clock.format(Instant.now().plus(LOCK_DURATION)) : null;
        if (lockedUntil != null) {
            jdbi.useExtension(UserDao.class, d -> d.updateLoginFailures(user.id(), 0, lockedUntil));
        }
        audit(user.id(), "login_failed", null);
        return lockedUntil != null;
    }

    /** Open a session and return its raw token (cookie value). */
    public String openSession(long userId, String userAgent) {
        // Only the sha256 of the token is stored; the raw value exists only in the returned
        // cookie.
        String token = Secrets.newSessionToken();
        Instant now = Instant.now();
        jdbi.useExtension(SessionDao.class, d -> d.insert(
                Secrets.sha256(token), userId, Clock.format(now),
                Clock.format(now.plus(idleTimeout)), userAgent));
        return token;
    }

    /**
     * Resolve a session token to its user. The idle deadline is written back
     * only when the last touch is older than {@link #TOUCH_INTERVAL}.
     */
    public Optional<SessionDao.SessionUser> resolve(String token) {
        String hash = Secrets.sha256(token);
        Instant now = Instant.now();
        Optional<SessionDao.SessionUser> session = jdbi.withExtension(SessionDao.class,
                d -> d.findValid(hash, Clock.format(now)));
        // Written at most once a minute per session, so the stored deadline may trail real
        // activity by up to a minute.
        session.filter(s -> Instant.parse(s.lastSeenAt()).plus(TOUCH_INTERVAL).isBefore(now))
                .ifPresent(s -> jdbi.useExtension(SessionDao.class,
                        d -> d.touch(hash, Clock.format(now), Clock.format(now.plus(idleTimeout)))));
        return session;
    }

    public void logout(String token, Long userId) {
        jdbi.useExtension(SessionDao.class, d -> d.delete(Secrets.sha256(token)));
        audit(userId, "logout", null);
    }

    public static NewCookie sessionCookie(String token) {
        // Secure only when configured; off by default so the tablet browser
        // works over plain http.
        boolean secure = ConfigProvider.getConfig()
                .getOptionalValue("clinic.secure-cookie", Boolean.class).orElse(false);
        // SameSite=Strict keeps cross-site requests from carrying the cookie. maxAge -1 makes it
        // last for the browser session, while 0 for an empty token deletes it.
        return new NewCookie.Builder(COOKIE)
                .value(token)
                .path("/")
                .secure(secure)
                .httpOnly(true)
                .sameSite(NewCookie.SameSite.STRICT)
                .maxAge(token.isEmpty() ? 0 : -1)
                .build();
    }

    /** Hourly sweep so expired sessions do not pile up. */
    @Scheduled(every = "1h", delayed = "1m")
    void removeExpiredSessions() {
        // The sweep only tidies the table. findValid already rejects expired rows on its own.
        jdbi.useExtension(SessionDao.class, d -> d.deleteExpired(Clock.now()));
    }

    private void audit(Long userId, String action, String details) {
        // Every event here is filed against the user_account entity, with the user id as text, or
        // null when unknown.
        jdbi.useExtension(AuditDao.class,
                d -> d.log(Clock.now(), userId, action, "user_account",
                        userId != null ? userId.toString() : null, details));
    }
}
