package app.clinic.visit;

import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;

import jakarta.ws.rs.core.Response;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Optional;

import org.jdbi.v3.core.Handle;

public record VisitRow(long id, String uuid, long patientId, String patientUuid,
                       String startedAt, String endedAt, String advice) {

    // locate a non-voided visit by its uuid
    public static Optional<VisitRow> find(Handle h, String uuid) {
        return h.createQuery("""
                        SELECT v.id, v.uuid, v.patient_id, p.uuid, v.started_at, v.ended_at, v.advice
                        FROM visit v JOIN patient p ON p.id = v.patient_id
                        WHERE v.uuid = :uuid AND v.voided = 0""")
                .bind("uuid", uuid)
                .map((rs, ctx) -> new VisitRow(rs.getLong(1), rs.getString(2), rs.getLong(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7)))
                .findOne();
    }

    // records who attended the visit and when. first claim only: re-attending keeps the
    // original moment.
    public static void markAttended(Handle h, long visitId, long userId, String now) {
        // The IS NULL guard turns a second call into a no-op, so attended_by stays the first user.
        h.execute("UPDATE visit SET attended_at = ?, attended_by = ? WHERE id = ? AND attended_at IS NULL",
                now, userId, visitId);
    }

    // How long a visit stays reopened after unlocking.
    public static final Duration UNLOCK_TIME = Duration.ofMinutes(15);

    // a visit is closed once ended, or once it started before today.
    public static boolean closed(String startedAt, String endedAt) {
        // Day boundaries are taken in the server's default zone. A visit started at 23:00
        // yesterday is closed today even without an end.
        return endedAt != null
                || Instant.parse(startedAt).atZone(ZoneId.systemDefault()).toLocalDate().isBefore(LocalDate.now());
    }

    public static boolean readOnly(Handle h, long visitId) {
        // unlocked_until is compared to Clock.now() as text, so both must share one sortable
        // format. At equality the visit is locked again. one() throws when no visit has this id,
        // voided or not.
        return h.createQuery("SELECT started_at, ended_at, unlocked_until FROM visit WHERE id = :id")
                .bind("id", visitId)
                .map((rs, ctx) -> closed(rs.getString(1), rs.getString(2))
                        && (rs.getString(3) == null || rs.getString(3).compareTo(Clock.now()) <= 0))
                .one();
    }

    // One gate in front of every change under a visit: a closed visit can only be changed while
    // it is unlocked.
    public static void requireEditable(Handle h, long visitId) {
        if (readOnly(h, visitId)) {
            throw new ApiException(Response.Status.CONFLICT,
                    "This visit is closed and read-only. Click \"Edit visit\" to change it.");
        }
    }

    // the children's routes only have their own uuid: the parent has to be found first
    public static void requireEditable(Handle h, String table, String uuid) {
        // The table is inserted as SQL text and must have uuid and visit_id columns. An unknown
        // uuid skips the check, leaving the not-found outcome to the caller.
        h.createQuery("SELECT visit_id FROM " + table + " WHERE uuid = :uuid")
                .bind("uuid", uuid)
                .mapTo(Long.class)
                .findOne()
                .ifPresent(id -> requireEditable(h, id));
    }

    /**
     * A voided visit counts as not found.
     */
    public static VisitRow require(Handle h, String uuid) {
        return find(h, uuid).orElseThrow(() -> new ApiException(Response.Status.NOT_FOUND, "Visit not found."));
    }
}
