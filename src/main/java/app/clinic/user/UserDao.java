/*
 * Declares the SQL for reading and writing user_account rows through Jdbi's SQL object mapping,
 * with each row built into a UserAccount through its constructor. Lookup by username compares
 * case-insensitively and returns only person accounts, while lookup by id returns any row. The
 * insert takes a NewUser whose accessor methods supply the named parameters, and it returns the
 * generated id. The last two methods maintain the failed-login counter and lock time that sign-in
 * checks read back through the finders.
 */
package app.clinic.user;

import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindMethods;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/** Credential access + user inserts. Listings are hand-written in {@link UserService} (extra fields). */
@RegisterConstructorMapper(UserAccount.class)
public interface UserDao {

    @SqlQuery("SELECT count(*) FROM user_account")
    int count();

    /** Only person accounts are login targets. */
    @SqlQuery("SELECT * FROM user_account WHERE lower(username) = lower(:username) AND account_type = 'person'")
    Optional<UserAccount> findByUsername(@Bind("username") String username);

    /**
     * Unlike findByUsername, this has no account_type filter, so it can also return rows that are
     * not person accounts.
     */
    @SqlQuery("SELECT * FROM user_account WHERE id = :id")
    Optional<UserAccount> findById(@Bind("id") long id);

    @SqlUpdate("INSERT INTO user_account (uuid, username, display_name, role, password_hash, pin_hash, active,\n"
            + "                          title, qualifications, specialty, registration_no, registration_council,\n"
            + "                          created_at, created_by)\n"
            + "VALUES (:uuid, :username, :displayName, :role, :passwordHash, :pinHash, 1,\n"
            + "        :title, :qualifications, :specialty, :registrationNo, :registrationCouncil, :now, :createdBy)")
    @GetGeneratedKeys("id")
    long insert(@BindMethods NewUser user, @Bind("now") String now, @Bind("createdBy") Long createdBy);

    /**
     * Sets the counter to a given value rather than incrementing it, and stores whatever
     * lockedUntil is passed alongside it.
     */
    @SqlUpdate("UPDATE user_account SET failed_attempts = :attempts, locked_until = :lockedUntil WHERE id = :id")
    void updateLoginFailures(@Bind("id") long id, @Bind("attempts") int attempts,
            @Bind("lockedUntil") String lockedUntil);

    /**
     * Adds one wrong attempt in a single statement and returns the new count, so attempts made at
     * the same time are all counted.
     */
    @SqlQuery("UPDATE user_account SET failed_attempts = failed_attempts + 1 WHERE id = :id RETURNING failed_attempts")
    int addFailedAttempt(@Bind("id") long id);

    /** Bind target for the insert. */
    record NewUser(
            String uuid,
            String username,
            String displayName,
            String role,
            String passwordHash,
            String pinHash,
            String title,
            String qualifications,
            String specialty,
            String registrationNo,
            String registrationCouncil) {
    }
}
