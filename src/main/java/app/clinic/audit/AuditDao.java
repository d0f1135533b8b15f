/*
 * Records one audit event per call as a row in audit_log. Jdbi binds each named argument to its
 * matching placeholder.
 */
package app.clinic.audit;

import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface AuditDao {

    /**
     * A null userId is stored as SQL NULL, as AuthService does for failed logins with unknown
     * usernames.
     */
    @SqlUpdate("""
            INSERT INTO audit_log (at, user_id, action, entity, entity_id, details)
            VALUES (:at, :userId, :action, :entity, :entityId, :details)""")
    void log(@Bind("at") String at, @Bind("userId") Long userId,
             @Bind("action") String action, @Bind("entity") String entity,
             @Bind("entityId") String entityId, @Bind("details") String details);
}
