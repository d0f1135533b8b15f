/*
 * Lets doctors read the audit log, newest id first, with each entry joined to the acting user's
 * display name. To page back, callers pass the smallest id they already hold as before. They can
 * also filter by an action prefix.
 */
package app.clinic.audit;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.jdbi.v3.core.Jdbi;

/** Audit log viewer: doctor-only, newest first, cursor-paged. */
@Path("/api/audit")
@RolesAllowed("doctor")
public class AuditResource {

    private final Jdbi jdbi;

    AuditResource(Jdbi jdbi) {
        this.jdbi = jdbi;
    }

    /**
     * The components follow the SELECT's column order, which the mapper reads by position.
     */
    public record AuditEntry(long id, String at, String userName, String action,
                             String entity, String entityId, String details) {
    }

    @GET
    public List<AuditEntry> list(@QueryParam("before") Long before,
                                 @QueryParam("action") String action,
                                 @QueryParam("limit") @DefaultValue("100") int limit) {
        // The LEFT JOIN keeps entries whose user_id is null or has no account, and gives them a
        // null userName. A blank action binds NULL, which skips that filter. The limit is clamped
        // to 1..500, so 0 returns 1 row and 1000 returns 500.
        return jdbi.withHandle(h -> h.createQuery("""
                        SELECT a.id, a.at, u.display_name, a.action, a.entity, a.entity_id, a.details
                        FROM audit_log a LEFT JOIN user_account u ON u.id = a.user_id
                        WHERE (:before IS NULL OR a.id < :before) AND (:action IS NULL OR a.action LIKE :action || '%')
                        ORDER BY a.id DESC LIMIT :limit""")
                .bind("before", before)
                .bind("action", action == null || action.isBlank() ? null : action)
                .bind("limit", Math.min(Math.max(limit, 1), 500))
                .map((rs, ctx) -> new AuditEntry(rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7)))
                .list());
    }
}
