/*
 * Manages user_account rows: listing people with their latest login, creating and editing users,
 * resetting and changing passwords, and setting a personal PIN. Input is checked before any
 * database work. Each write then runs in one Jdbi transaction that also writes an audit_log entry
 * through AuditDao, so the change and its log entry commit or roll back together. Passwords and
 * PINs are stored only as hashes from Secrets. Create and update return the stored row by
 * re-running the list query and picking out the uuid.
 */
package app.clinic.user;

import app.clinic.audit.AuditDao;
import app.clinic.auth.Secrets;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.setup.SetupService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/** User administration and password / PIN management for {@code user_account}. */
@ApplicationScoped
public class UserService {
    private final Jdbi jdbi;

    UserService(Jdbi jdbi) {
        this.jdbi = jdbi;
    }

    /**
     * hasPin exposes only whether a PIN hash exists, never the hash itself. me is true for the row
     * whose id equals the caller's id.
     */
    public record UserView(
            String uuid,
            String username,
            String displayName,
            String role,
            boolean active,
            boolean hasPin,
            String title,
            String qualifications,
            String specialty,
            String registrationNo,
            String registrationCouncil,
            String lastLoginAt,
            boolean me) {
    }

    /** Bind target for create/update; {@code password}/{@code pin} only used on create. */
    public record UserInput(
            String username,
            String displayName,
            String role,
            Boolean active,
            String password,
            String pin,
            String title,
            String qualifications,
            String specialty,
            String registrationNo,
            String registrationCouncil) {
    }

    /**
     * The correlated subquery takes the newest audit_log time among login and switch_user actions
     * for each user, so lastLoginAt is null for someone who never logged in. Rows sort active
     * first, then by role descending, which puts 'doctor' before 'assistant', then by display
     * name.
     */
    public List<UserView> list(long meId) {
        return jdbi.withHandle(h -> h.createQuery(
                        "SELECT u.*, (SELECT max(at) FROM audit_log a WHERE a.user_id = u.id AND "
                                + "a.action IN ('login', 'switch_user')) AS last_login\n"
                                + "FROM user_account u WHERE u.account_type = 'person' "
                                + "ORDER BY u.active DESC, u.role DESC, u.display_name")
                .map((rs, ctx) -> new UserView(
                        rs.getString("uuid"),
                        rs.getString("username"),
                        rs.getString("display_name"),
                        rs.getString("role"),
                        rs.getBoolean("active"),
                        rs.getString("pin_hash") != null,
                        rs.getString("title"),
                        rs.getString("qualifications"),
                        rs.getString("specialty"),
                        rs.getString("registration_no"),
                        rs.getString("registration_council"),
                        rs.getString("last_login"),
                        rs.getLong("id") == meId))
                .list());
    }

    /**
     * Field errors are collected in Checks so that every invalid field is reported in one
     * response. The duplicate check and the insert then share one transaction.
     */
    public UserView create(UserInput in, long byUserId) {
        if (in == null) {
            throw ApiException.badRequest("User details are required.");
        }
        // A null username becomes an empty string so the pattern match below can run without a
        // null check.
        String username = in.username() == null ? "" : in.username().trim();
        var checks = new ApiException.Checks();
        checks.run("displayName", () -> validateName(in));
        if (!SetupService.USERNAME.matcher(username).matches()) {
            checks.add("username", SetupService.USERNAME_MESSAGE);
        }
        checks.run("role", () -> validateRole(in));
        checks.run("password", () -> SetupService.validatePassword(in.password()));
        // A blank PIN means no PIN at all. Only a non-blank PIN has to match SetupService.PIN.
        String pin = trim(in.pin());
        if (pin != null && !SetupService.PIN.matcher(pin).matches()) {
            checks.add("pin", SetupService.PIN_MESSAGE);
        }
        checks.throwIfAny();
        String now = Clock.now();
        String uuid = UUID.randomUUID().toString();
        jdbi.useTransaction(h -> {
            // This case-insensitive count covers every account type, not only person accounts. For
            // example, 'Anna' is refused when 'anna' already exists.
            int dup = h.createQuery("SELECT count(*) FROM user_account WHERE lower(username) = lower(:u)")
                    .bind("u", username)
                    .mapTo(Integer.class)
                    .one();
            if (dup > 0) {
                throw ApiException.conflict("username", "The username \"" + username + "\" is taken.");
            }
            // validateName has already made sure the display name is not blank, so strip is enough
            // here. Optional text fields go through trim, so blank values are stored as NULL.
            long id = h.attach(UserDao.class).insert(new UserDao.NewUser(
                    uuid, username, in.displayName().strip(), in.role(),
                    Secrets.hash(in.password()), pin == null ? null : Secrets.hash(pin),
                    trim(in.title()), trim(in.qualifications()), trim(in.specialty()),
                    trim(in.registrationNo()), trim(in.registrationCouncil())),
                    now, byUserId);
            h.attach(AuditDao.class).log(now, byUserId, "user_created", "user_account", Long.toString(id),
                    "{\"username\":\"" + username + "\",\"role\":\"" + in.role() + "\"}");
        });
        // Read after the transaction has committed, through list, so the result has the same shape
        // as a listing entry.
        return find(uuid, byUserId);
    }

    /**
     * The password and pin in the input are ignored here. A null active counts as true, so leaving
     * it out never deactivates anyone.
     */
    public UserView update(String uuid, UserInput in, long byUserId) {
        if (in == null) {
            throw ApiException.badRequest("User details are required.");
        }
        validateCommon(in);
        boolean active = in.active() == null || in.active();
        String now = Clock.now();
        jdbi.useTransaction(h -> {
            long id = id(h, uuid);
            // Keeps the caller from locking themselves out: they may not make their own row
            // inactive or give it a role other than doctor.
            if (id == byUserId && (!active || !Role.DOCTOR.equals(in.role()))) {
                throw ApiException.badRequest("You cannot deactivate yourself or remove your own doctor role.");
            }
            // When this change would leave the row without an active doctor, at least one other
            // active doctor must exist, and the count leaves this row out. For example, changing
            // the only active doctor to assistant counts 0 others and is refused.
            if ((!active || !Role.DOCTOR.equals(in.role()))
                    && h.createQuery("SELECT count(*) FROM user_account WHERE role = 'doctor' AND active = 1 AND id <> :id")
                            .bind("id", id)
                            .mapTo(Integer.class)
                            .one() == 0) {
                throw ApiException.badRequest("At least one active doctor is needed.");
            }
            // Username is not in this statement, so it stays as it was set on create.
            h.createUpdate("UPDATE user_account SET display_name = :name, role = :role, active = :active, "
                            + "title = :title,\n    qualifications = :qualifications, specialty = :specialty, "
                            + "registration_no = :regNo,\n    registration_council = :council, "
                            + "updated_at = :now, updated_by = :by\nWHERE id = :id")
                    .bind("name", in.displayName().strip())
                    .bind("role", in.role())
                    .bind("active", active ? 1 : 0)
                    .bind("title", trim(in.title()))
                    .bind("qualifications", trim(in.qualifications()))
                    .bind("specialty", trim(in.specialty()))
                    .bind("regNo", trim(in.registrationNo()))
                    .bind("council", trim(in.registrationCouncil()))
                    .bind("now", now)
                    .bind("by", byUserId)
                    .bind("id", id)
                    .execute();
            // Deleting the session rows on deactivation ends any sign-in the user still has.
            if (!active) {
                h.execute("DELETE FROM session WHERE user_id = ?", id);
            }
            h.attach(AuditDao.class).log(now, byUserId, active ? "user_updated" : "user_deactivated", "user_account",
                    Long.toString(id), null);
        });
        return find(uuid, byUserId);
    }

    public void resetPassword(String uuid, String password, long byUserId) {
        // The password is checked before the transaction starts, so an invalid one never reaches
        // the database. setPassword also clears the lockout state, and the user's sessions are
        // deleted afterwards.
        new ApiException.Checks().run("password", () -> SetupService.validatePassword(password)).throwIfAny();
        String now = Clock.now();
        jdbi.useTransaction(h -> {
            long id = id(h, uuid);
            setPassword(h, id, password, now, byUserId);
            h.execute("DELETE FROM session WHERE user_id = ?", id);
            h.attach(AuditDao.class).log(now, byUserId, "password_reset", "user_account", Long.toString(id), null);
        });
    }

    /** Ends all of this user's sessions. */
    public void changeOwnPassword(long userId, String current, String password) {
        String now = Clock.now();
        jdbi.useTransaction(h -> {
            // orElseThrow fails with NoSuchElementException if the id has no row.
            UserAccount u = h.attach(UserDao.class).findById(userId).orElseThrow();
            if (current == null || !Secrets.matches(current, u.passwordHash())) {
                throw ApiException.badRequest("The current password is wrong.");
            }
            // Called directly rather than through Checks, so its exception propagates unchanged
            // and rolls back the transaction. It runs only after the current password has matched.
            SetupService.validatePassword(password);
            setPassword(h, userId, password, now, userId);
            h.execute("DELETE FROM session WHERE user_id = ?", userId);
            h.attach(AuditDao.class).log(now, userId, "password_changed", "user_account", Long.toString(userId), null);
        });
    }

    /** Blank PIN removes it. Requires the current password. */
    public void setOwnPin(long userId, String password, String pin) {
        // Blank input becomes null, which removes the PIN. A non-blank PIN is checked against the
        // pattern before any database work.
        String p = trim(pin);
        if (p != null && !SetupService.PIN.matcher(p).matches()) {
            throw ApiException.badRequest(SetupService.PIN_MESSAGE);
        }
        String now = Clock.now();
        jdbi.useTransaction(h -> {
            UserAccount u = h.attach(UserDao.class).findById(userId).orElseThrow();
            // The PIN is changed only after the given account password matches the stored hash.
            if (password == null || !Secrets.matches(password, u.passwordHash())) {
                throw ApiException.badRequest("The password is wrong.");
            }
            // Storing NULL when p is null makes list report hasPin as false.
            h.execute("UPDATE user_account SET pin_hash = ?, updated_at = ?, updated_by = ? WHERE id = ?",
                    p == null ? null : Secrets.hash(p), now, userId, userId);
            h.attach(AuditDao.class).log(now, userId, p == null ? "pin_removed" : "pin_set",
                    "user_account", Long.toString(userId), null);
        });
    }

    /**
     * Takes the caller's handle so it runs inside that caller's transaction. Besides writing the
     * new hash, it resets failed_attempts to 0 and clears locked_until, so a new password also
     * lifts any lockout.
     */
    static void setPassword(Handle h, long id, String password, String now, long byUserId) {
        h.execute("UPDATE user_account SET password_hash = ?, failed_attempts = 0, locked_until = NULL, "
                        + "updated_at = ?, updated_by = ? WHERE id = ?",
                Secrets.hash(password), now, byUserId, id);
    }

    /**
     * Reloads the whole list and scans it for the uuid, because list holds the query that computes
     * last login and me. Throws NoSuchElementException if the uuid is not a person account.
     */
    private UserView find(String uuid, long meId) {
        return list(meId).stream().filter(u -> u.uuid().equals(uuid)).findFirst().orElseThrow();
    }

    /**
     * Turns the public uuid into the internal id and answers 404 when no row matches. It does not
     * filter on account_type.
     */
    private static long id(Handle h, String uuid) {
        return h.createQuery("SELECT id FROM user_account WHERE uuid = :uuid")
                .bind("uuid", uuid)
                .mapTo(Long.class)
                .findOne()
                .orElseThrow(() -> new ApiException(Response.Status.NOT_FOUND, "User not found."));
    }

    /**
     * Runs both checks so that name and role errors are reported together.
     */
    private static void validateCommon(UserInput in) {
        new ApiException.Checks()
                .run("displayName", () -> validateName(in))
                .run("role", () -> validateRole(in))
                .throwIfAny();
    }

    private static void validateName(UserInput in) {
        if (trim(in.displayName()) == null) {
            throw ApiException.badRequest("Enter the name.");
        }
    }

    private static void validateRole(UserInput in) {
        // An exact, case-sensitive match against the two role strings, so 'frontdesk' and any
        // other value are refused.
        if (!Role.DOCTOR.equals(in.role()) && !Role.ASSISTANT.equals(in.role())) {
            throw ApiException.badRequest("Role: doctor or assistant.");
        }
    }

    /**
     * Null, empty and whitespace-only strings all become null, and anything else loses its leading
     * and trailing whitespace. For example, '  MBBS ' becomes 'MBBS'.
     */
    private static String trim(String s) {
        return s == null || s.isBlank() ? null : s.strip();
    }
}
