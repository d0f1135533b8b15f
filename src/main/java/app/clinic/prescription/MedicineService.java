/*
 * Maintains the drug rows shown as the doctor's medicine list, mixing rows the doctor added (no
 * pack) with rows from bundled packs. Every write runs in one transaction that validates first,
 * then changes the row and appends an audit entry with the user's id. After commit each write
 * re-reads its row through list, so callers get the same shape the list shows, with source, flags
 * and usage count. Input passes through checked before use, and bind maps the cleaned fields onto
 * the SQL parameters shared by add, update and reset.
 */
package app.clinic.prescription;

import app.clinic.audit.AuditDao;
import app.clinic.pack.Packs;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Update;

/**
 * The doctor's medicine list: add / edit / hide / delete, plus the reset-to-original a
 * bundled row needs.
 */
@ApplicationScoped
public class MedicineService {

    /**
     * Upper bound on each text field's length, counted after trimming and whitespace collapse in
     * checked.
     */
    private static final int MAX = 200;

    private final Jdbi jdbi;
    private final Packs packs;

    MedicineService(Jdbi jdbi, Packs packs) {
        this.jdbi = jdbi;
        this.packs = packs;
    }

    public record Medicine(String code, String name, String generic, String dosageForm, String strength, String route,
                           String dose, String doseUnit, String frequency, String duration, String instructions,
                           String source, boolean own, boolean hidden, boolean edited, int used) {}

    public record MedicineInput(String name, String generic, String dosageForm, String strength, String route,
                                String dose, String doseUnit, String frequency, String duration, String instructions) {}

    /** Hidden rows too. */
    public List<Medicine> list() {
        // Maps each bundled pack's code to its title so the source column shows a title; a pack
        // code with no bundled entry is shown as the raw code.
        Map<String, String> titles = new LinkedHashMap<>();
        packs.bundled().forEach(p -> titles.put(p.code(), p.title()));
        // A row is listed if it is the doctor's own, belongs to an offered pack, or still has a
        // non-voided prescription, so a medicine from a pack no longer offered stays visible while
        // it is in use. The last column counts those non-voided prescriptions as the used figure.
        return jdbi.withHandle(h -> h.createQuery("""
                SELECT d.code, d.name, d.generic, d.dosage_form, d.strength, d.route, d.dose, d.dose_unit, d.frequency,
                       d.duration, d.instructions, d.pack, d.hidden, d.edited,
                       (SELECT count(*) FROM prescription p WHERE p.drug_id = d.id AND p.voided = 0)
                FROM drug d WHERE d.active = 1 AND (d.pack IS NULL OR d.pack IN (<packs>)
                      OR EXISTS (SELECT 1 FROM prescription u WHERE u.drug_id = d.id AND u.voided = 0))
                ORDER BY lower(d.name)""")
            .bindList("packs", packs.offered())
            .map((rs, ctx) -> new Medicine(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                    rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10),
                    rs.getString(11), rs.getString(12) == null ? null : titles.getOrDefault(rs.getString(12), rs.getString(12)),
                    rs.getString(12) == null, rs.getInt(13) != 0, rs.getInt(14) != 0, rs.getInt(15))).list());
    }

    public Medicine add(MedicineInput in, long userId) {
        MedicineInput m = checked(in);
        String code = jdbi.inTransaction(h -> {
            // The name must be free among own and offered medicines before a code is made for it.
            requireNewName(h, m.name(), null);
            // Codes derive from the name: 'Paracetamol 500mg' gives own:paracetamol-500mg. If that
            // code exists in any row, active or not, the loop tries own:paracetamol-500mg-2, then
            // -3, until one is free.
            var base = "own:" + slug(m.name());
            var free = base;
            for (int n = 2; exists(h, free); n++) {
                free = base + "-" + n;
            }
            // New rows are own (pack NULL), active, shown and unedited.
            bind(h.createUpdate("""
                    INSERT INTO drug (code, name, generic, dosage_form, strength, route, dose, dose_unit, frequency,
                                      duration, instructions, pack, active, hidden, edited)
                    VALUES (:code, :name, :generic, :dosageForm, :strength, :route, :dose, :doseUnit, :frequency,
                            :duration, :instructions, NULL, 1, 0, 0)"""), m)
                .bind("code", free).execute();
            h.attach(AuditDao.class).log(Clock.now(), userId, "medicine_added", "drug", free, m.name());
            return free;
        });
        // Read back after commit so the caller receives the listed form of the new row.
        return one(code);
    }

    public Medicine update(String code, MedicineInput in, long userId) {
        MedicineInput m = checked(in);
        jdbi.useTransaction(h -> {
            // exists matches the code in any row, active or not.
            requireKnown(h, code);
            // Passing the row's own code excludes it, so saving without renaming is not a clash.
            requireNewName(h, m.name(), code);
            // edited stays 0 for own rows but becomes 1 for bundled ones, marking that they differ
            // from what shipped; reset undoes this.
            bind(h.createUpdate("""
                    UPDATE drug SET name = :name, generic = :generic, dosage_form = :dosageForm, strength = :strength,
                        route = :route, dose = :dose, dose_unit = :doseUnit, frequency = :frequency, duration = :duration,
                        instructions = :instructions, edited = CASE WHEN pack IS NULL THEN 0 ELSE 1 END
                    WHERE code = :code"""), m)
                .bind("code", code).execute();
            h.attach(AuditDao.class).log(Clock.now(), userId, "medicine_changed", "drug", code, m.name());
        });
        return one(code);
    }

    public Medicine setHidden(String code, boolean hidden, long userId) {
        jdbi.useTransaction(h -> {
            requireKnown(h, code);
            // hidden is stored as 1 or 0, and the audit event name follows the new value.
            h.createUpdate("UPDATE drug SET hidden = :hidden WHERE code = :code")
                .bind("hidden", hidden ? 1 : 0).bind("code", code).execute();
            h.attach(AuditDao.class).log(Clock.now(), userId, hidden ? "medicine_hidden" : "medicine_shown", "drug", code, null);
        });
        return one(code);
    }

    /** Bundled rows only: back to what shipped. */
    public Medicine reset(String code, long userId) {
        jdbi.useTransaction(h -> {
            // Jdbi's findOne yields empty when the mapped value is null. An own row's NULL pack
            // therefore gets the same 'added here' refusal as a code that is missing or inactive.
            String pack = h.createQuery("SELECT pack FROM drug WHERE code = :code AND active = 1")
                .bind("code", code).mapTo(String.class).findOne()
                .orElseThrow(() -> ApiException.badRequest("This medicine was added here; there is no original to go back to."));
            // The shipped values come from the pack's data; if the pack no longer lists this code,
            // the reset is refused and nothing changes.
            JsonNode d = packs.drug(pack, code).orElseThrow(() ->
                    ApiException.badRequest("This medicine is no longer part of ClinicNest's lists."));
            // Fields absent or null in the shipped data become NULL, and edited returns to 0.
            bind(h.createUpdate("""
                    UPDATE drug SET name = :name, generic = :generic, dosage_form = :dosageForm, strength = :strength,
                        route = :route, dose = :dose, dose_unit = :doseUnit, frequency = :frequency, duration = :duration,
                        instructions = :instructions, edited = 0
                    WHERE code = :code"""), new MedicineInput(text(d, "name"), text(d, "generic"), text(d, "dosageForm"),
                        text(d, "strength"), text(d, "route"), text(d, "dose"), text(d, "doseUnit"), text(d, "frequency"),
                        text(d, "duration"), text(d, "instructions")))
                .bind("code", code).execute();
            h.attach(AuditDao.class).log(Clock.now(), userId, "medicine_reset", "drug", code, null);
        });
        return one(code);
    }

    /** The doctor's own rows only -- and never one that was ever prescribed. */
    public void delete(String code, long userId) {
        jdbi.useTransaction(h -> {
            // Unlike list, this count includes voided prescriptions, so a medicine ever prescribed
            // cannot be deleted even if every prescription was voided. The name is read before the
            // delete so the audit entry can record it.
            Object[] row = h.createQuery("""
                    SELECT d.pack, (SELECT count(*) FROM prescription p WHERE p.drug_id = d.id), d.name
                    FROM drug d WHERE d.code = :code AND d.active = 1""")
                .bind("code", code).map((rs, ctx) -> new Object[]{rs.getString(1), rs.getInt(2), rs.getString(3)})
                .findOne().orElseThrow(() -> ApiException.notFound("Medicine not found."));
            if (row[0] != null) {
                throw ApiException.badRequest("This medicine comes with ClinicNest and cannot be deleted. Hide it instead.");
            }
            if ((Integer) row[1] > 0) {
                throw ApiException.badRequest("This medicine was prescribed, so it cannot be deleted. Hide it instead.");
            }
            // Both refusals throw before this point, leaving the transaction with no change.
            h.createUpdate("DELETE FROM drug WHERE code = :code").bind("code", code).execute();
            h.attach(AuditDao.class).log(Clock.now(), userId, "medicine_deleted", "drug", code, (String) row[2]);
        });
    }

    /**
     * Loads the whole list and picks out the code. A row that list leaves out, such as an inactive
     * one, ends in a not-found error even after a successful write.
     */
    private Medicine one(String code) {
        return list().stream().filter(m -> m.code().equals(code)).findFirst()
            .orElseThrow(() -> ApiException.notFound("Medicine not found."));
    }

    /**
     * Rejects a null body or blank name, then returns a copy with every field cleaned by trim.
     * Each field is checked against MAX in form order, so the first over-long field is named: a
     * 201-character strength gives invalid on strength with 'At most 200 characters.'
     */
    private static MedicineInput checked(MedicineInput in) {
        if (in == null || trim(in.name()) == null) {
            throw ApiException.invalid("name", "Enter the medicine's name.");
        }
        var m = new MedicineInput(trim(in.name()), trim(in.generic()), trim(in.dosageForm()), trim(in.strength()),
                trim(in.route()), trim(in.dose()), trim(in.doseUnit()), trim(in.frequency()), trim(in.duration()),
                trim(in.instructions()));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("name", m.name());
        fields.put("generic", m.generic());
        fields.put("dosageForm", m.dosageForm());
        fields.put("strength", m.strength());
        fields.put("route", m.route());
        fields.put("dose", m.dose());
        fields.put("doseUnit", m.doseUnit());
        fields.put("frequency", m.frequency());
        fields.put("duration", m.duration());
        fields.put("instructions", m.instructions());
        fields.forEach((field, value) -> {
            if (value != null && value.length() > MAX) {
                throw ApiException.invalid(field, "At most " + MAX + " characters.");
            }
        });
        return m;
    }

    private static void requireKnown(Handle h, String code) {
        if (!exists(h, code)) {
            throw ApiException.notFound("Medicine not found.");
        }
    }

    private static boolean exists(Handle h, String code) {
        return h.createQuery("SELECT count(*) FROM drug WHERE code = :code").bind("code", code).mapTo(Integer.class).one() > 0;
    }

    /**
     * Names compare case-insensitively among active rows that are own or in an offered pack;
     * hidden rows count, hence the message. A null exceptCode is bound as an empty string because
     * code <> NULL is never true in SQL and would make every check pass.
     */
    private void requireNewName(Handle h, String name, String exceptCode) {
        boolean taken = h.createQuery("""
                SELECT count(*) FROM drug WHERE active = 1 AND lower(name) = :name AND code <> :except
                  AND (pack IS NULL OR pack IN (<packs>))""")
            .bindList("packs", packs.offered()).bind("name", name.toLowerCase(Locale.ROOT))
            .bind("except", exceptCode == null ? "" : exceptCode).mapTo(Integer.class).one() > 0;
        if (taken) {
            throw ApiException.invalid("name", "There is already a medicine with this name (it may be hidden).");
        }
    }

    /**
     * Binds the ten field parameters; callers bind code themselves.
     */
    private static Update bind(Update u, MedicineInput m) {
        return u.bind("name", m.name()).bind("generic", m.generic()).bind("dosageForm", m.dosageForm())
            .bind("strength", m.strength()).bind("route", m.route()).bind("dose", m.dose())
            .bind("doseUnit", m.doseUnit()).bind("frequency", m.frequency()).bind("duration", m.duration())
            .bind("instructions", m.instructions());
    }

    /**
     * 'Amoxicillin 500 mg (Caps)' is lowered and each run of other characters becomes one dash,
     * giving amoxicillin-500-mg-caps-. Stripping the edge dashes leaves amoxicillin-500-mg-caps. A
     * name with no a-z or 0-9 becomes medicine, and results are cut to 60 characters.
     */
    private static String slug(String name) {
        String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "medicine" : s.length() > 60 ? s.substring(0, 60) : s;
    }

    /**
     * Blank becomes null so empty fields are stored as NULL. Otherwise the ends are stripped and
     * inner whitespace collapses, so '  Twice   daily ' becomes 'Twice daily'.
     */
    private static String trim(String s) {
        return s == null || s.isBlank() ? null : s.strip().replaceAll("\\s+", " ");
    }

    /**
     * A missing or JSON-null field gives null; other nodes give their text form.
     */
    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }
}
