/*
 * Manages medicine lines on clinic visits: it searches the drug catalogue, adds, edits and voids
 * lines, and copies the lines from a patient's latest earlier visit. Each write runs in one
 * transaction that first checks that the visit can still be edited through VisitRow. Inside it,
 * validate turns raw input into a Resolved line and insert stores it under the next sort number.
 * After commit, get reads the line back through forVisit, so callers get the same view the visit
 * listing shows. Removal only sets the voided flag, and every read here skips voided rows.
 */
package app.clinic.prescription;

import app.clinic.pack.Packs;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.visit.VisitRow;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Query;

@ApplicationScoped
public class PrescriptionService {

    private final Jdbi jdbi;
    private final Packs packs;

    PrescriptionService(Jdbi jdbi, Packs packs) {
        this.jdbi = jdbi;
        this.packs = packs;
    }

    /**
     * Field order matches DRUG_COLUMNS, and rows are mapped by column position, so changing one
     * means changing the other.
     */
    public record DrugView(String code, String name, String generic, String dosageForm, String strength,
                           String route, String dose, String doseUnit, String frequency, String duration,
                           String instructions) {}

    /**
     * Any field may be null or blank; validate trims it and decides what is required.
     */
    public record PrescriptionInput(String drugCode, String drugName, String dose, String doseUnit,
                                    String route, String frequency, String duration, String site,
                                    String instructions) {}

    /**
     * drugCode is null for a free-text line with no catalogue drug, because forVisit uses a LEFT
     * JOIN to drug.
     */
    public record PrescriptionView(String uuid, String drugCode, String drugName, String dose, String doseUnit,
                                   String route, String frequency, String duration, String site,
                                   String instructions) {}

    /** Active, visible drugs from offered packs (or already prescribed) matching every word of the query. */
    public List<DrugView> searchDrugs(String query, int limit) {
        // A null query gives no words, so every visible drug matches. The empty-string filter
        // drops the single empty token that splitting an empty or all-blank query gives.
        var words = query == null ? List.<String>of()
                : List.of(query.toLowerCase().trim().split("\\s+")).stream()
                        .filter(w -> !w.isEmpty()).toList();
        // A drug outside the offered packs stays findable while any non-voided prescription uses
        // it, so earlier choices don't vanish from search.
        var where = new StringBuilder(
                "d.active = 1 AND d.hidden = 0 AND (d.pack IS NULL OR d.pack IN (<packs>)"
                        + " OR EXISTS (SELECT 1 FROM prescription u WHERE u.drug_id = d.id AND u.voided = 0))");
        // Each word adds its own LIKE against name plus generic, so all words must appear, in any
        // order: "amox 500" matches "Amoxicillin 500 mg".
        for (int i = 0; i < words.size(); i++) {
            where.append(" AND lower(d.name || ' ' || coalesce(d.generic, ''))"
                    + " LIKE :w").append(i).append(" ESCAPE '!'");
        }
        return jdbi.withHandle(h -> {
            // The regex prefixes every column name with "d." (underscores count as word
            // characters, so dose_unit becomes d.dose_unit). With words, a name and then a generic
            // name that starts with the first word sort first, then the most prescribed drugs,
            // then name.
            Query q = h.createQuery("SELECT " + DRUG_COLUMNS.replaceAll("(\\w+)", "d.$1")
                    + " FROM drug d WHERE " + where
                    + " ORDER BY " + (words.isEmpty() ? ""
                            : "lower(d.name) LIKE :prefix ESCAPE '!' DESC, "
                              + "lower(coalesce(d.generic, '')) LIKE :prefix ESCAPE '!' DESC, ")
                    + "(SELECT count(*) FROM prescription p WHERE p.drug_id = d.id AND p.voided = 0) DESC,"
                    + " d.name LIMIT :limit");
            // The names w0, w1, … must match the placeholders built in the loop above.
            for (int i = 0; i < words.size(); i++) {
                q.bind("w" + i, like(words.get(i)));
            }
            if (!words.isEmpty()) {
                // Dropping the leading % anchors the pattern at the start: "amox" gives "%amox%"
                // and then "amox%".
                q.bind("prefix", like(words.get(0)).substring(1));
            }
            // The <packs> placeholder is expanded to one bound value per offered pack.
            return q.bindList("packs", packs.offered())
                    .bind("limit", limit)
                    .map((rs, ctx) -> new DrugView(rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7),
                            rs.getString(8), rs.getString(9), rs.getString(10), rs.getString(11)))
                    .list();
        });
    }

    private static final String DRUG_COLUMNS =
            "code, name, generic, dosage_form, strength, route, dose, dose_unit, frequency, duration,"
                    + " instructions";

    /**
     * "!" is escaped first so the escapes added for % and _ are not doubled: "50%" becomes
     * "%50!%%".
     */
    private static String like(String word) {
        return "%" + word.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    /**
     * Takes the caller's handle so it can run inside an open transaction. Lines come back in sort
     * order, and id breaks ties.
     */
    public List<PrescriptionView> forVisit(Handle h, long visitId) {
        return h.createQuery("""
                SELECT p.uuid, d.code, p.drug_name, p.dose, p.dose_unit, p.route, p.frequency, p.duration, p.site,
                       p.instructions
                FROM prescription p LEFT JOIN drug d ON d.id = p.drug_id
                WHERE p.visit_id = :visit AND p.voided = 0 ORDER BY p.sort, p.id""")
                .bind("visit", visitId)
                .map((rs, ctx) -> new PrescriptionView(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
                        rs.getString(9), rs.getString(10)))
                .list();
    }

    /** One drug put down; the drug name is kept alongside the catalogue link. */
    public PrescriptionView add(String visitUuid, PrescriptionInput raw, long userId) {
        // The uuid is made before the transaction so the new line can be read back after commit.
        var uuid = UUID.randomUUID().toString();
        // One timestamp is shared by the new line and the attendance mark.
        var now = Clock.now();
        jdbi.useTransaction(h -> {
            // The visit must exist and be editable before anything is checked or written. Marking
            // it attended in the same transaction means a failed insert leaves it unmarked.
            var visit = VisitRow.require(h, visitUuid);
            VisitRow.requireEditable(h, visit.id());
            insert(h, visit, uuid, validate(h, raw), now, userId);
            VisitRow.markAttended(h, visit.id(), userId, now);
        });
        return get(uuid);
    }

    public PrescriptionView update(String uuid, PrescriptionInput raw, long userId) {
        var now = Clock.now();
        jdbi.useTransaction(h -> {
            // The editability check finds the visit through the line's own uuid.
            VisitRow.requireEditable(h, "prescription", uuid);
            var p = validate(h, raw);
            // bindMethods fills :drugId, :name and the rest from the Resolved accessors. The
            // voided = 0 guard stops edits to removed lines.
            int rows = h.createUpdate("""
                            UPDATE prescription SET drug_id = :drugId, drug_name = :name, dose = :dose, dose_unit = :doseUnit,
                                route = :route, frequency = :frequency, duration = :duration, site = :site,
                                instructions = :instructions, updated_at = :now, updated_by = :user
                            WHERE uuid = :uuid AND voided = 0""")
                    .bindMethods(p).bind("now", now).bind("user", userId).bind("uuid", uuid).execute();
            // No live line matched, so this reports 404, and throwing rolls the transaction back.
            if (rows == 0) {
                throw notFound();
            }
        });
        return get(uuid);
    }

    public void delete(String uuid, long userId) {
        var now = Clock.now();
        jdbi.useTransaction(h -> {
            VisitRow.requireEditable(h, "prescription", uuid);
            // Removing an already voided line matches no row, so a second delete reports 404.
            if (h.execute("UPDATE prescription SET voided = 1, voided_at = ?, voided_by = ?,"
                            + " void_reason = 'removed' WHERE uuid = ? AND voided = 0",
                    now, userId, uuid) == 0) {
                throw notFound();
            }
        });
    }

    /**
     * Carry the patient's latest earlier prescription onto this visit, adding to any lines it
     * already has. Returns the number of lines copied.
     */
    public int copyFromLastVisit(String visitUuid, long userId) {
        var now = Clock.now();
        return jdbi.inTransaction(h -> {
            var visit = VisitRow.require(h, visitUuid);
            VisitRow.requireEditable(h, visit.id());
            // This picks the latest non-voided visit of the same patient that started no later
            // than this one and still has a live line. If there is none, the request fails with
            // 400.
            var previous = h.createQuery("""
                            SELECT v.id FROM visit v
                            WHERE v.patient_id = :patient AND v.id <> :visit AND v.voided = 0 AND v.started_at <= :started
                              AND EXISTS (SELECT 1 FROM prescription p WHERE p.visit_id = v.id AND p.voided = 0)
                            ORDER BY v.started_at DESC LIMIT 1""")
                    .bind("patient", visit.patientId()).bind("visit", visit.id()).bind("started", visit.startedAt())
                    .mapTo(Long.class).findOne()
                    .orElseThrow(() -> ApiException.badRequest("No earlier prescription found."));
            // getObject is checked because getLong returns 0 for SQL NULL; free-text lines must
            // keep a null drug link.
            var lines = h.createQuery("""
                            SELECT drug_id, drug_name, dose, dose_unit, route, frequency, duration, site, instructions
                            FROM prescription WHERE visit_id = :visit AND voided = 0 ORDER BY sort, id""")
                    .bind("visit", previous)
                    .map((rs, ctx) -> new Resolved(
                            rs.getObject(1) == null ? null : rs.getLong(1),
                            rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                            rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9)))
                    .list();
            // Each insert takes the next sort number, so copied lines follow any existing ones in
            // their old order. Nothing is deduplicated, so copying twice doubles the lines.
            for (var line : lines) {
                insert(h, visit, UUID.randomUUID().toString(), line, now, userId);
            }
            return lines.size();
        });
    }

    /**
     * Accessor names must equal the named parameters in insert and update, since both bind with
     * bindMethods.
     */
    public record Resolved(Long drugId, String name, String dose, String doseUnit, String route,
                           String frequency, String duration, String site, String instructions) {}

    private static void insert(Handle h, VisitRow visit, String uuid, Resolved p, String now, long userId) {
        // max counts voided lines too, so sort numbers are not reused. A visit with no lines gets
        // 0 through coalesce.
        int sort = h.createQuery("SELECT coalesce(max(sort) + 1, 0) FROM prescription WHERE visit_id = :visit")
                .bind("visit", visit.id()).mapTo(Integer.class).one();
        h.createUpdate("""
                        INSERT INTO prescription (uuid, visit_id, patient_id, drug_id, drug_name, dose, dose_unit, route,
                                                  frequency, duration, site, instructions, sort, created_at, created_by)
                        VALUES (:uuid, :visit, :patient, :drugId, :name, :dose, :doseUnit, :route, :frequency, :duration,
                                :site, :instructions, :sort, :now, :user)""")
                .bindMethods(p)
                .bind("uuid", uuid).bind("visit", visit.id()).bind("patient", visit.patientId())
                .bind("sort", sort).bind("now", now).bind("user", userId).execute();
    }

    /**
     * Checks run in order: input present, drug code, name, site, then lengths. The first failure
     * ends with a 400.
     */
    private static Resolved validate(Handle h, PrescriptionInput p) {
        if (p == null) {
            throw ApiException.badRequest("Medicine details are required.");
        }
        Long drugId = null;
        String name = trim(p.drugName());
        // A chosen drug supplies its catalogue name when none was typed; a typed name is kept
        if (trim(p.drugCode()) != null) {
            // An unknown code is rejected rather than saved as a free-text line.
            var drug = h.createQuery("SELECT id, name FROM drug WHERE code = :code")
                    .bind("code", p.drugCode())
                    .map((rs, ctx) -> new Object[] {rs.getLong(1), rs.getString(2)})
                    .findOne().orElseThrow(() -> ApiException.badRequest("Unknown medicine " + p.drugCode()));
            drugId = (Long) drug[0];
            name = name != null ? name : (String) drug[1];
        }
        if (name == null) {
            throw ApiException.badRequest("Enter the medicine.");
        }
        String site = trim(p.site());
        // Site is compared case-sensitively after trimming, so "Left" is rejected.
        if (site != null && !List.of("right", "left", "both").contains(site)) {
            throw ApiException.badRequest("Unknown site.");
        }
        // Lengths are checked before trimming, with a 300-character limit per field; null fields
        // are skipped.
        for (String s : new String[] {name, p.dose(), p.doseUnit(), p.route(), p.frequency(),
                p.duration(), p.instructions()}) {
            if (s != null && s.length() > 300) {
                throw ApiException.badRequest("Text is too long.");
            }
        }
        // Blank optional fields are stored as null, not as empty strings.
        return new Resolved(drugId, name, trim(p.dose()), trim(p.doseUnit()), trim(p.route()),
                trim(p.frequency()), trim(p.duration()), site, trim(p.instructions()));
    }

    /**
     * Opens its own handle, finds the line's visit and takes the matching row from forVisit. A
     * voided or missing line makes it throw.
     */
    private PrescriptionView get(String uuid) {
        return jdbi.withHandle(h -> {
            long visitId = h.createQuery("SELECT visit_id FROM prescription WHERE uuid = :uuid")
                    .bind("uuid", uuid).mapTo(Long.class).one();
            return forVisit(h, visitId).stream().filter(p -> p.uuid().equals(uuid)).findFirst().orElseThrow();
        });
    }

    /**
     * Null or whitespace-only text becomes null; anything else loses leading and trailing
     * whitespace.
     */
    private static String trim(String s) {
        return s == null || s.isBlank() ? null : s.strip();
    }

    private static ApiException notFound() {
        return new ApiException(Response.Status.NOT_FOUND, "Medicine not found.");
    }
}
