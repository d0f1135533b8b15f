package app.clinic.patient;

import app.clinic.audit.AuditDao;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.Db;
import app.clinic.setting.ClinicProfile;

import jakarta.enterprise.context.ApplicationScoped;

import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * Patient records: name, birthdate, sex, phone, address, insurance, and the
 * country's identifiers.
 *
 * <p>Which identifiers are allowed comes from the installation's country profile.
 */
@ApplicationScoped
public class PatientService {

    /**
     * Caps the recent list, the phone and name lookups and the merged search result. Card-code
     * results are returned without this cap.
     */
    static final int SEARCH_LIMIT = 20;

    /** An assigned id with or without its prefix, dash and leading zeros. */
    private static final java.util.regex.Pattern DISPLAY_ID =
            java.util.regex.Pattern.compile("(?i)^([a-z]{1,4})?-?0*(\\d{1,9})$");
    /**
     * Used with matches(), so the whole phone must be 4 to 20 characters of digits, plus,
     * parentheses, dash, dot or space.
     */
    private static final java.util.regex.Pattern PHONE =
            java.util.regex.Pattern.compile("[0-9+()\\-. ]{4,20}");

    private final Jdbi jdbi;
    private final ClinicProfile profile;
    private final Db db;

    PatientService(Jdbi jdbi, ClinicProfile profile, Db db) {
        this.db = db;
        this.jdbi = jdbi;
        this.profile = profile;
    }

    /** What the API speaks. Identifiers carry their codes and the display form. */
    public record PatientView(String uuid, String displayId,
                              String name, String givenName, String familyName,
                              String sex, String birthdate, boolean birthdateEstimated,
                              // computed from birthdate at read time — never stored
                              String age,
                              String phone, String address, String notes,
                              String insuranceCompany, String insuranceNumber,
                              Map<String, String> identifiers,        // code → normalized value
                              Map<String, String> identifierDisplay,  // code → formatted value
                              String createdAt, String updatedAt,
                              // attachments on record that are not voided: DICOM scans and other files
                              int scans, int files) {}

    /**
     * counts is {scans, files}. Display forms follow the country profile's order, and a stored code
     * the profile does not list keeps its value but gets no display entry.
     */
    private PatientView view(Patient p, Map<String, String> ids, int[] counts) {
        var display = new LinkedHashMap<String, String>();
        for (var type : profile.country().patientIdentifiers()) {
            if (ids.containsKey(type.code())) {
                display.put(type.code(), type.display(ids.get(type.code())));
            }
        }
        return new PatientView(p.uuid(), p.displayId(),
                p.fullName(), p.givenName(), p.familyName(),
                p.sex(), p.birthdate(), p.birthdateEstimated(), ageText(p.birthdate()),
                p.phone(), p.address(), p.notes(), p.insuranceCompany(), p.insuranceNumber(),
                ids, display, p.createdAt(), p.updatedAt(),
                counts[0], counts[1]);
    }

    /** Batched mapping — one identifier query and one count per page, not per row. */
    private List<PatientView> views(Handle h, List<Patient> patients) {
        var allIds = new HashMap<Long, Map<String, String>>();
        // Skipped for an empty page, since an IN list with no items is not valid SQL.
        if (!patients.isEmpty()) {
            h.createQuery("SELECT patient_id, type, value FROM patient_identifier"
                            + " WHERE patient_id IN (<ids>)")
                    .bindList("ids", patients.stream().map(Patient::id).toList())
                    .map((rs, c) -> allIds.computeIfAbsent(rs.getLong(1), k -> new LinkedHashMap<>())
                            .put(rs.getString(2), rs.getString(3)))
                    .list();
        }
        // A patient with no attachments that are not voided gets no row here and falls back to {0,
        // 0} below.
        var allCounts = new HashMap<Long, int[]>();
        if (!patients.isEmpty()) {
            h.createQuery("""
                            SELECT patient_id, sum(CASE WHEN content_type LIKE 'application/dicom%'
                                   THEN 1 ELSE 0 END), count(*)
                            FROM attachment WHERE voided = 0 AND patient_id IN (<ids>)
                            GROUP BY patient_id""")
                    .bindList("ids", patients.stream().map(Patient::id).toList())
                    .map((rs, c) -> allCounts.put(rs.getLong(1),
                            new int[] { rs.getInt(2), rs.getInt(3) - rs.getInt(2) }))
                    .list();
        }
        return patients.stream().map(p -> view(p,
                allIds.getOrDefault(p.id(), Map.of()),
                allCounts.getOrDefault(p.id(), new int[2]))).toList();
    }

    /** Checks and normalizes identifier entries; returns the kept ones. */
    private Map<String, String> identifiers(Handle h, PatientInput input, Long patientId) {
        // Profile order. Input codes the profile does not list are dropped without error, and an
        // entry that normalizes to null is left out.
        var kept = new LinkedHashMap<String, String>();
        for (var type : profile.country().patientIdentifiers()) {
            var value = type.normalize(input.identifiers().get(type.code()));
            if (value == null) {
                continue;
            }
            if (!type.valid(value)) {
                throw ApiException.badRequest(type.label() + ": " + type.hint() + ".");
            }
            // An identifier may belong to only one patient that is not voided.
            h.createQuery("SELECT p.display_id FROM patient_identifier i"
                            + " JOIN patient p ON p.id = i.patient_id"
                            + " WHERE i.type = :type AND i.value = :value"
                            + " AND i.patient_id <> coalesce(:me, -1) AND p.voided = 0")
                    .bind("type", type.code()).bind("value", value).bind("me", patientId)
                    .mapTo(String.class).findOne().ifPresent(other -> {
                        // On create, patientId is null and coalesce makes it -1, so every current
                        // holder counts. On update, the patient's own rows are excluded. Holders
                        // that are voided never block.
                        throw ApiException.conflict(type.label() + " " + type.display(value)
                                + " already belongs to patient " + other + ".");
                    });
            kept.put(type.code(), value);
        }
        return kept;
    }

    private static void saveIdentifiers(Handle h, long patientId, Map<String, String> ids) {
        // Replaces the whole set, so an identifier missing from the input is deleted. Callers pass
        // their transaction's handle, so a failure rolls back both the delete and the inserts.
        h.execute("DELETE FROM patient_identifier WHERE patient_id = ?", patientId);
        ids.forEach((type, value) -> h.execute(
                "INSERT INTO patient_identifier (patient_id, type, value) VALUES (?, ?, ?)",
                patientId, type, value));
    }

    // ---- operations ----

    public PatientView create(PatientInput raw, long userId) {
        var input = validate(raw);
        // Read once, before the transaction. Defaults to "P" when the setting is absent.
        var prefix = jdbi.withExtension(app.clinic.setting.SettingDao.class,
                        dao -> dao.get("patient.id-prefix")).orElse("P");
        var uuid = java.util.UUID.randomUUID().toString();
        var now = Clock.now();
        jdbi.useTransaction(h -> {
            var dao = h.attach(PatientDao.class);
            // The display number is taken in the same transaction as the insert.
            long number = dao.takeNextDisplayNumber();
            // Padded to at least four digits: 142 gives "P-0142" and 12345 gives "P-12345".
            String displayId = prefix + "-" + String.format("%04d", number);
            // Checked after the number is taken and before the insert. A rejection here aborts the
            // transaction, so no patient row is written.
            var ids = identifiers(h, input, null);
            long id = dao.insert(uuid, displayId, number, input, now, userId);
            saveIdentifiers(h, id, ids);
            h.attach(AuditDao.class).log(now, userId, "patient_created", "patient",
                    Long.toString(id), "{\"displayId\":\"" + displayId + "\"}");
        });
        // Read back through a new handle after the commit, so the view shows what was stored.
        return get(uuid);
    }

    public PatientView update(String uuid, PatientInput raw, long userId) {
        var input = validate(raw);
        var now = Clock.now();
        jdbi.useTransaction(h -> {
            // A voided or unknown uuid gives 404 before any other check.
            var id = h.createQuery("SELECT id FROM patient WHERE uuid = :uuid AND voided = 0")
                    .bind("uuid", uuid).mapTo(Long.class).findOne()
                    .orElseThrow(PatientService::notFound);
            // Runs before any write, so a stale edit changes nothing.
            app.clinic.platform.StaleEdit.check(h, "patient", uuid, input.basedOn(), userId, "This patient");
            var ids = identifiers(h, input, id);
            h.attach(PatientDao.class).update(uuid, input, now, userId);
            saveIdentifiers(h, id, ids);
            h.attach(AuditDao.class).log(now, userId, "patient_updated", "patient", uuid, null);
        });
        return get(uuid);
    }

    public PatientView get(String uuid) {
        return jdbi.withHandle(h -> h.attach(PatientDao.class).findByUuid(uuid)
                        .map(p -> views(h, List.of(p)).get(0)))
                .orElseThrow(PatientService::notFound);
    }

    /**
     * Search: one box —
     * <ul>
     *   <li>a card code finds that card's patients only;</li>
     *   <li>the assigned id matches with or without its prefix and zeros
     *       (P-0142, p 142, 0142, 142);</li>
     *   <li>identifiers and phones match the whole typed string;</li>
     *   <li>names match by the start of their words.</li>
     * </ul>
     * Blank → the recent patients.
     */
    public List<PatientView> search(String query) {
        var q = query == null ? "" : query.trim();
        return jdbi.withHandle(h -> {
            var dao = h.attach(PatientDao.class);
            if (q.isEmpty()) {
                return views(h, dao.recent(SEARCH_LIMIT));
            }
            // A card code ends the search; no other kind of match is tried.
            var byCode = PatientCards.codeIn(q);
            if (byCode.isPresent()) {
                return views(h, dao.byCardCode(byCode.get()));
            }
            // putIfAbsent keeps each patient's first hit, so results rank by kind: identifiers,
            // then the assigned id, then phone, then name.
            var hits = new LinkedHashMap<Long, Patient>();
            // Identifiers the country marks searchable, normalized from the whole query.
            for (var type : profile.country().patientIdentifiers()) {
                // Types that are not searchable pass null into valid, which has to reject it for
                // them to be skipped.
                var normalized = type.searchable() ? type.normalize(q) : null;
                if (type.valid(normalized)) {
                    dao.byIdentifier(type.code(), normalized)
                            .forEach(p -> hits.putIfAbsent(p.id(), p));
                }
            }
            // The assigned id, however it is dictated: "P-0142" / "p 142" / "0142" / "142".
            var numbered = DISPLAY_ID.matcher(q.replace(" ", ""));
            // Spaces go first, so "p 142" reads as "p142". Group 2 is the number without leading
            // zeros: "P-0142" gives 142. At most nine digits, so parseLong cannot overflow.
            if (numbered.matches()) {
                dao.byDisplayNumber(Long.parseLong(numbered.group(2)))
                        .forEach(p -> hits.putIfAbsent(p.id(), p));
            }
            // Phones: digits, spaces and punctuation only — names have none of these.
            // And only if EVERY character is phone-like — "T-0142" has digits but is an id, not a phone.
            var digits = q.replaceAll("\\D", "");
            // "+1 (555) 010-0199" keeps 11 characters either way, so it is searched as a phone.
            // "T-0142" has 4 digits but keeps 5 characters, so it is not.
            if (digits.length() >= 4 && digits.length() == q.replaceAll("[\\s+()\\-.]", "").length()) {
                dao.byPhone(digits, SEARCH_LIMIT)
                        .forEach(p -> hits.putIfAbsent(p.id(), p));
            }
            // Name: Postgres matches word starts by pattern, otherwise full-text prefix search.
            var fts = ftsQuery(q);
            if (!fts.isEmpty()) {
                // On Postgres, fts only serves as the test that the query holds letters.
                List<Patient> named = db.postgres()
                        ? dao.byNamePattern(wordStartPattern(q), SEARCH_LIMIT)
                        : dao.byName(fts, SEARCH_LIMIT);
                named.forEach(p -> hits.putIfAbsent(p.id(), p));
            }
            return views(h, hits.values().stream().limit(SEARCH_LIMIT).toList());
        });
    }

    /**
     * An AND over word-starts, in any order, as a regular expression:
     * {@code ^(?=.*\mqa)(?=.*\msa)}.
     */
    static String wordStartPattern(String q) {
        var out = new StringBuilder("^");
        // Words are runs of letters only, so no regex metacharacter reaches the pattern. "Sa Qa"
        // gives ^(?=.*\msa)(?=.*\mqa).
        for (var word : q.toLowerCase().split("[^\\p{L}]+")) {
            if (!word.isEmpty()) {
                out.append("(?=.*\\m").append(word).append(')');
            }
        }
        return out.toString();
    }

    /**
     * Every word of letters searched as a quoted prefix ({@code "ahm"*}); empty
     * when the query holds no letters.
     */
    static String ftsQuery(String q) {
        var terms = new java.util.ArrayList<String>();
        for (var word : q.toLowerCase().split("[^\\p{L}]+")) {
            if (!word.isEmpty()) {
                // Letters only, so no quote can appear inside a term.
                terms.add('"' + word + '"' + '*');
            }
        }
        return String.join(" ", terms);
    }

    // ---- the thing about time ----

    /**
     * The age on the record, computed where it is shown — never stored.
     *
     * <p>From two years on in years; below that in months, and under a month in days.
     */
    public static String ageText(String birthdate) {
        if (birthdate == null) {
            return null;
        }
        var born = LocalDate.parse(birthdate);
        // Uses today's date in the default time zone.
        var today = LocalDate.now();
        var years = Period.between(born, today);
        if (years.getYears() >= 2) {
            return years.getYears() + " y";
        }
        var months = java.time.temporal.ChronoUnit.MONTHS.between(born, today);
        // 1 year 11 months gives "23 m". Born today gives "0 d".
        return months >= 1 ? months + " m" : java.time.temporal.ChronoUnit.DAYS.between(born, today) + " d";
    }

    /** Normalizes and checks; returns the cleaned-up input. */
    private static PatientInput validate(PatientInput raw) {
        if (raw == null) {
            throw ApiException.badRequest("Patient details are required.");
        }
        var p = raw.normalized();
        if (p.givenName() == null) {
            throw ApiException.badRequest("Enter the patient's name.");
        }
        // Must be exactly M, F or O after normalization.
        if (p.sex() == null || !List.of("M", "F", "O").contains(p.sex())) {
            throw ApiException.badRequest("Select the sex (M, F or O).");
        }
        if (p.birthdate() != null) {
            try {
                var d = LocalDate.parse(p.birthdate());
                // Rejects dates in the future and more than 130 years ago.
                if (d.isAfter(LocalDate.now()) || d.isBefore(LocalDate.now().minusYears(130))) {
                    throw ApiException.badRequest("Check the date of birth / age.");
                }
            } catch (java.time.format.DateTimeParseException e) {
                throw ApiException.badRequest("Date of birth must be a valid date.");
            }
        }
        // && binds tighter than ||, so each length limit applies only to its own non-null field.
        if (p.insuranceNumber() != null && p.insuranceNumber().length() > 60
                || p.insuranceCompany() != null && p.insuranceCompany().length() > 120) {
            throw ApiException.badRequest("Insurance details are too long.");
        }
        if (p.phone() != null && !PHONE.matcher(p.phone()).matches()) {
            throw ApiException.badRequest("Phone: digits, spaces, + - ( ) only.");
        }
        return p;
    }

    static ApiException notFound() {
        return new ApiException(jakarta.ws.rs.core.Response.Status.NOT_FOUND, "Patient not found.");
    }
}
