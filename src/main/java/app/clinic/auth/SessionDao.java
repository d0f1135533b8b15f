/*
 * Jdbi SQL-object DAO for login sessions, which are keyed by a token hash. insert stores a row
 * whose created and last-seen times are both the given now; findValid joins the user account and
 * returns a SessionUser only while the session is unexpired and the account active; touch moves
 * both times forward; the two deletes remove one session or all lapsed ones. Times are bound as
 * strings and compared in SQL, so callers must pass them in a format that sorts in time order.
 */
package app.clinic.auth;

import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

@RegisterConstructorMapper(SessionDao.SessionUser.class)
public interface SessionDao {

    @SqlUpdate("""
            INSERT INTO session (token_hash, user_id, created_at, last_seen_at, expires_at, user_agent)
            VALUES (:tokenHash, :userId, :now, :now, :expiresAt, :userAgent)""")
    void insert(@Bind("tokenHash") String tokenHash, @Bind("userId") long userId,
            @Bind("now") String now, @Bind("expiresAt") String expiresAt, @Bind("userAgent") String userAgent);

    /**
     * The strict > here and the <= in deleteExpired split every row cleanly: at a given now it is
     * either valid or deletable, never both.
     */
    @SqlQuery("""
            SELECT s.token_hash, s.last_seen_at, u.id AS user_id, u.username, u.display_name, u.role
            FROM session s JOIN user_account u ON u.id = s.user_id
            WHERE s.token_hash = :tokenHash AND s.expires_at > :now AND u.active = 1""")
    Optional<SessionUser> findValid(@Bind("tokenHash") String tokenHash, @Bind("now") String now);

    @SqlUpdate("UPDATE session SET last_seen_at = :now, expires_at = :expiresAt WHERE token_hash = :tokenHash")
    void touch(@Bind("tokenHash") String tokenHash, @Bind("now") String now, @Bind("expiresAt") String expiresAt);

    @SqlUpdate("DELETE FROM session WHERE token_hash = :tokenHash")
    void delete(@Bind("tokenHash") String tokenHash);

    @SqlUpdate("DELETE FROM session WHERE expires_at <= :now")
    int deleteExpired(@Bind("now") String now);

    /**
     * Components must match the selected column names, hence the user_id alias on u.id.
     */
    record SessionUser(String tokenHash, String lastSeenAt, long userId, String username, String displayName, String role) {}
}
