/*
 * Lists today's non-voided visits for the waiting room and counts those still waiting. today()
 * runs one query that joins each visit to its patient, works out the bill and the amount paid, and
 * derives a status from attended_at and ended_at. It keeps the entries in a LinkedHashMap keyed by
 * visit id so the SQL order survives, then a second query appends the booked form titles to each
 * entry's forms list. count() applies the same waiting rule. Both match token_date against
 * LocalDate.now().toString(), an ISO yyyy-MM-dd date in the server's default zone.
 */
package app.clinic.visit;

import app.clinic.patient.PatientService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;

// today's waiting room, built from the day's visits and their tokens.
@Path("/api/opd")
@RolesAllowed({"doctor", "assistant"})
public class OpdResource {

    private final Jdbi jdbi;

    OpdResource(Jdbi jdbi) {
        this.jdbi = jdbi;
    }

    // the patient's demographics (name/sex/age/phone) travel with each row.
    public record OpdEntry(
            int token,
            String status,
            String visitUuid,
            String patientUuid,
            String displayId,
            String name,
            String sex,
            String age,
            String phone,
            String arrivedAt,
            String attendedAt,
            String endedAt,
            List<String> forms,
            long total,
            long paid) {}

    @GET
    public List<OpdEntry> today() {
        // One handle serves both queries, so the form lookup reads the same connection that
        // produced the visit ids.
        return jdbi.withHandle(h -> {
            // waiting first, then seen, then done; each group by token.
            Map<Long, OpdEntry> entries = new LinkedHashMap<>();
            // The list that list() returns is thrown away: calling it is what reads the rows, and
            // each row is stored in entries. For example, charges of 2 × 150 and 1 × 100 sum to
            // 400, and a discount of 500 gives a total of -100, which Math.max lifts to 0.
            h.createQuery(
                            // total = non-voided charges less the discount; paid = non-voided payments.
                            """
                            SELECT v.id, v.token, v.uuid, p.uuid, p.display_id,
                                   trim(p.given_name || ' ' || coalesce(p.family_name, '')), p.sex, p.birthdate, p.phone,
                                   v.started_at, v.attended_at, v.ended_at,
                                   (SELECT coalesce(sum(c.quantity * c.unit_amount), 0) FROM visit_charge c
                                    WHERE c.visit_id = v.id AND c.voided = 0) - v.discount AS total,
                                   (SELECT coalesce(sum(pm.amount), 0) FROM payment pm WHERE pm.visit_id = v.id AND pm.voided = 0) AS paid,
                                   CASE WHEN v.ended_at IS NOT NULL THEN 'done'
                                        WHEN v.attended_at IS NOT NULL THEN 'seen' ELSE 'waiting' END AS status
                            FROM visit v JOIN patient p ON p.id = v.patient_id
                            WHERE v.token_date = :today AND v.voided = 0
                            ORDER BY CASE WHEN v.ended_at IS NOT NULL THEN 2 WHEN v.attended_at IS NOT NULL THEN 1 ELSE 0 END, v.token""")
                    .bind("today", LocalDate.now().toString())
                    .map((rs, ctx) -> entries.put(rs.getLong(1), new OpdEntry(
                            rs.getInt(2), rs.getString("status"), rs.getString(3), rs.getString(4),
                            rs.getString(5), rs.getString(6), rs.getString(7),
                            PatientService.ageText(rs.getString(8)),
                            rs.getString(9),
                            rs.getString(10), rs.getString(11), rs.getString(12),
                            new ArrayList<>(),
                            // a discount larger than the visit's charges mustn't render a negative bill
                            Math.max(0L, rs.getLong("total")), rs.getLong("paid"))))
                    .list();

            // the forms booked for each visit, oldest first
            if (!entries.isEmpty()) {
                // Runs only when there are visits, so bindList never gets an empty id list. The
                // LEFT JOIN falls back to the raw form_code when no form row or title exists.
                // Because every visit_id comes from entries' own keys, entries.get always finds an
                // entry to append to.
                h.createQuery("""
                                SELECT e.visit_id, coalesce(f.title, e.form_code) FROM encounter e
                                LEFT JOIN form f ON f.code = e.form_code
                                WHERE e.visit_id IN (<ids>) AND e.voided = 0 ORDER BY e.encounter_at""")
                        .bindList("ids", List.copyOf(entries.keySet()))
                        .map((rs, ctx) -> entries.get(rs.getLong(1)).forms().add(rs.getString(2)))
                        .list();
            }
            // The copy keeps insertion order: waiting, then seen, then done, each group by token.
            return List.copyOf(entries.values());
        });
    }

    // waiting count for the nav indicator: a count, not the visit list.
    @GET
    @Path("/count")
    public Map<String, Integer> count() {
        // Waiting means neither ended nor attended, the same rule that gives the 'waiting' status
        // in today(). The response looks like {"waiting": 3}.
        return Map.of("waiting", jdbi.withHandle(h ->
                h.createQuery("SELECT count(*) FROM visit WHERE token_date = :today AND voided = 0 AND ended_at IS NULL"
                        + "\n  AND attended_at IS NULL")
                        .bind("today", LocalDate.now().toString())
                        .mapTo(Integer.class).one()));
    }
}
