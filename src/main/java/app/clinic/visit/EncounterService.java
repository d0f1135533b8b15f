/*
 * Stores the forms filled in on a visit as an encounter row plus one observation row per answer,
 * and never overwrites a stored answer. Creating inserts both kinds of row. Updating voids the
 * observations of each concept whose answer set changed and inserts replacements. Deleting voids
 * the encounter and all of its active observations. Incoming JSON is turned into typed Values by
 * parse and value, limited to the concepts the role may edit, with BMI derived here and required
 * fields checked before anything is written. Reading groups the active observations by encounter
 * and concept, resolves coded answers to codes and labels, and returns the latest update-or-create
 * timestamp as the view's version.
 */
package app.clinic.visit;

import app.clinic.audit.AuditDao;
import app.clinic.concept.ConceptService;
import app.clinic.concept.ConceptView;
import app.clinic.form.FormDefinition;
import app.clinic.form.FormService;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;
import app.clinic.platform.StaleEdit;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * Forms entered on a visit, as immutable versions: a change voids the superseded rows and writes fresh
 * ones.
 */
@ApplicationScoped
public class EncounterService {

    private final Jdbi jdbi;
    private final FormService forms;
    private final ConceptService concepts;

    EncounterService(Jdbi jdbi, FormService forms, ConceptService concepts) {
        this.jdbi = jdbi;
        this.forms = forms;
        this.concepts = concepts;
    }

    /**
     * Values are keyed by concept code; {@code basedOn} is the version the client opened the form from,
     * sent when replacing an earlier encounter so a concurrent edit is not silently overwritten.
     */
    public record EncounterInput(String formCode, Map<String, JsonNode> values, String basedOn) {}

    /**
     * version is coalesce(updated_at, created_at) of the encounter. values holds a list for
     * multi-value concepts and a single item otherwise, and display holds the readable text,
     * joined with ", ".
     */
    public record EncounterView(String uuid, String visitUuid, String formCode, String formTitle, String formIcon,
                                String encounterAt, String providerName, Map<String, Object> values,
                                Map<String, String> display, boolean canEdit, String version) {}

    /**
     * One recorded answer. Exactly one of the value columns is set. An entry typed by the user instead of
     * a listed answer is kept in {@code text}; {@code coded} then stays null.
     */
    private record Value(Double numeric, String text, Long coded, String date, Boolean bool) {
        /** Identifies the value for comparing a saved set with an incoming one. */
        String key() {
            // Numbers are normalised, so 70.0 becomes "n70". The one-letter prefix keeps the text
            // "5" ("t5") apart from coded answer id 5 ("c5").
            return numeric != null ? "n" + BigDecimal.valueOf(numeric).stripTrailingZeros().toPlainString()
                    : text != null ? "t" + text
                    : coded != null ? "c" + coded : date != null ? "d" + date : "b" + bool;
        }
    }

    /** One stored observation row. */
    private record Obs(long id, long conceptId, String conceptCode, Value value) {}

    // --- Writing ---

    public EncounterView create(String visitUuid, EncounterInput input, long userId, String role) {
        if (input == null || input.formCode() == null) throw ApiException.badRequest("Form is missing.");
        // An unknown form code fails here with 400 rather than 404.
        FormDefinition form = form(input.formCode());
        // Creating is gated by allows(role), while update checks only that the role has some
        // editable concept.
        if (!form.allows(role)) throw forbidden(form);

        Map<String, ConceptView> formConcepts = concepts.byCodes(form.conceptCodes());
        // Only the concepts this role may edit are read from the input; any others sent are
        // dropped silently.
        Map<String, List<Value>> values = parse(form, formConcepts, input.values(), form.editableConcepts(role));
        if (values.values().stream().allMatch(List::isEmpty)) throw ApiException.badRequest("Nothing entered yet.");
        // Runs on the parsed values alone, so a required concept the role cannot edit makes
        // creation fail.
        checkRequired(form, formConcepts, values);

        String uuid = UUID.randomUUID().toString();
        // One timestamp serves as encounter_at, created_at and every observation's obs_at, so the
        // whole encounter carries the same instant.
        String now = Clock.now();

        jdbi.useTransaction(h -> {
            // The visit is looked up and checked for editability inside the same transaction,
            // before any insert.
            VisitRow visit = VisitRow.require(h, visitUuid);
            VisitRow.requireEditable(h, visit.id());
            long id = h.createUpdate("""
                    INSERT INTO encounter (uuid, visit_id, patient_id, form_code, form_version, encounter_at, provider_id,
                                           created_at, created_by)
                    VALUES (:uuid, :visit, :patient, :form, :version, :now, :user, :now, :user)""")
                    .bind("uuid", uuid).bind("visit", visit.id()).bind("patient", visit.patientId())
                    .bind("form", form.code()).bind("version", form.version()).bind("now", now).bind("user", userId)
                    .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
            // formConcepts.get(code) cannot be null here, because parse and computeBmi only add
            // codes present in formConcepts. A new encounter has no previous row.
            values.forEach((code, list) -> list.forEach(v ->
                    insertObs(h, id, visit.patientId(), formConcepts.get(code).id(), v, now, userId, null)));
            // A doctor's entry marks the visit as attended.
            if ("doctor".equals(role)) VisitRow.markAttended(h, visit.id(), userId, now);
            h.attach(AuditDao.class).log(now, userId, "encounter_created", "encounter", uuid, "{\"form\":\"" + form.code() + "\"}");
        });
        // Read back through a fresh handle after commit, so the view shows the stored rows and the
        // new version.
        return get(uuid, role);
    }

    public EncounterView update(String uuid, EncounterInput input, long userId, String role) {
        String now = Clock.now();
        jdbi.useTransaction(h -> {
            EncounterRow enc = encounter(h, uuid);
            VisitRow.requireEditable(h, "encounter", uuid);
            // The basedOn from the input, or null when the body is missing, is checked before any
            // row is touched.
            StaleEdit.check(h, "encounter", uuid, input == null ? null : input.basedOn(), userId, "This form");
            FormDefinition form = form(enc.formCode());
            Set<String> editable = form.editableConcepts(role);
            // A role that can edit none of this form's concepts cannot update it at all.
            if (editable.isEmpty()) throw forbidden(form);
            Map<String, ConceptView> formConcepts = concepts.byCodes(form.conceptCodes());
            // A missing body yields an empty list for every editable concept, which the loop below
            // treats as clearing that concept.
            Map<String, List<Value>> values = parse(form, formConcepts, input == null ? null : input.values(), editable);

            // Group the current rows by concept; a multi-value concept is a row per answer.
            Map<String, List<Obs>> current = new LinkedHashMap<>();
            observations(h, List.of(enc.id())).getOrDefault(enc.id(), List.of())
                    .forEach(o -> current.computeIfAbsent(o.conceptCode(), k -> new ArrayList<>()).add(o));

            Map<String, List<Value>> merged = new LinkedHashMap<>(values);
            // Concepts the role did not send or cannot edit keep their stored answers. For
            // example, an assistant's vitals edit still passes a required field that only a doctor
            // fills, provided it is already stored.
            current.forEach((code, obs) -> merged.putIfAbsent(code, obs.stream().map(Obs::value).toList()));
            checkRequired(form, formConcepts, merged);

            boolean changed = false;
            // Only editable concepts are compared, so stored answers of other concepts are never
            // voided by this role.
            for (String code : editable) {
                List<Obs> old = current.getOrDefault(code, List.of());
                List<Value> next = values.getOrDefault(code, List.of());
                // Compare as sets: order carries no meaning, and the same answers must not count as an edit.
                Set<String> oldKeys = new HashSet<>(old.stream().map(o -> o.value().key()).toList());
                Set<String> newKeys = new HashSet<>(next.stream().map(Value::key).toList());
                // Stored coded answers 12 and 15 against incoming 15 and 12 give equal key sets,
                // so nothing is rewritten.
                if (oldKeys.equals(newKeys)) continue;
                changed = true;
                // Every replacement row points at the first voided row, the lowest id, since
                // observations come ordered by id. A concept cleared to an empty list is voided
                // with nothing inserted.
                Long previous = old.isEmpty() ? null : old.get(0).id();
                for (Obs o : old) {
                    h.execute("UPDATE observation SET voided = 1, voided_at = ?, voided_by = ?, void_reason = 'changed' WHERE id = ?", now, userId, o.id());
                }
                for (Value v : next) {
                    insertObs(h, enc.id(), enc.patientId(), formConcepts.get(code).id(), v, now, userId, previous);
                }
            }
            // updated_at feeds the version through coalesce, so a save without changes leaves the
            // version and the audit log untouched.
            if (changed) {
                h.execute("UPDATE encounter SET updated_at = ?, updated_by = ? WHERE id = ?", now, userId, enc.id());
                h.attach(AuditDao.class).log(now, userId, "encounter_updated", "encounter", uuid, null);
            }
        });
        return get(uuid, role);
    }

    public void delete(String uuid, long userId, String role) {
        String now = Clock.now();
        jdbi.useTransaction(h -> {
            EncounterRow enc = encounter(h, uuid);
            VisitRow.requireEditable(h, "encounter", uuid);
            FormDefinition form = form(enc.formCode());
            // Deleting needs the right to edit every concept of the form; for example, 4 editable
            // out of 5 concepts is refused.
            if (form.editableConcepts(role).size() < form.conceptCodes().size()) throw forbidden(form);
            // Only still-active observations are voided, so rows voided earlier keep their
            // 'changed' reason.
            h.execute("UPDATE observation SET voided = 1, voided_at = ?, voided_by = ?, void_reason = 'form removed' WHERE encounter_id = ? AND voided = 0",
                    now, userId, enc.id());
            // encounters() filters on voided = 0, so afterwards the encounter drops out of every
            // read and get reports it as not found.
            h.execute("UPDATE encounter SET voided = 1, voided_at = ?, voided_by = ?, void_reason = 'removed' WHERE id = ?",
                    now, userId, enc.id());
            h.attach(AuditDao.class).log(now, userId, "encounter_voided", "encounter", uuid, null);
        });
    }

    // --- Reading ---

    public EncounterView get(String uuid, String role) {
        // Opens its own handle; a missing or voided uuid ends in a 404 from encounter().
        return jdbi.withHandle(h -> {
            EncounterRow enc = encounter(h, uuid);
            return views(h, List.of(enc), role).get(0);
        });
    }

    /** Loads all of a visit's encounters at once, so the visit endpoint answers in a handful of queries. */
    public List<EncounterView> forVisit(Handle h, long visitId, String role) {
        // Uses the caller's handle, so it runs on the same connection as the visit endpoint's
        // other queries.
        return views(h, encounters(h, "e.visit_id = :id", visitId), role);
    }

    private record EncounterRow(long id, String uuid, String visitUuid, long patientId, String formCode,
                                String encounterAt, String providerName, String version) {}

    private static EncounterRow encounter(Handle h, String uuid) {
        // A uuid matches at most one active encounter, so only the first row is used.
        List<EncounterRow> rows = encounters(h, "e.uuid = :id", uuid);
        if (rows.isEmpty()) throw new ApiException(Response.Status.NOT_FOUND, "Form not found.");
        return rows.get(0);
    }

    /**
     * where is concatenated into the SQL, and its value is always bound as :id; callers in this
     * class pass fixed clauses. The LEFT JOIN gives a null provider name when no user account
     * matches.
     */
    private static List<EncounterRow> encounters(Handle h, String where, Object id) {
        return h.createQuery(
                """
                SELECT e.id, e.uuid, v.uuid, e.patient_id, e.form_code, e.encounter_at, u.display_name,
                       coalesce(e.updated_at, e.created_at)
                FROM encounter e JOIN visit v ON v.id = e.visit_id LEFT JOIN user_account u ON u.id = e.provider_id
                WHERE e.voided = 0 AND\s""" + where + " ORDER BY e.encounter_at, e.id"
                ).bind("id", id)
                .map((rs, ctx) -> new EncounterRow(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getLong(4),
                        rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8))).list();
    }

    private List<EncounterView> views(Handle h, List<EncounterRow> rows, String role) {
        if (rows.isEmpty()) return List.of();
        // One query loads the observations of all rows, and one concept lookup below covers every
        // code seen, whatever the number of encounters.
        Map<Long, List<Obs>> obs = observations(h, rows.stream().map(EncounterRow::id).toList());

        Set<String> codes = new HashSet<>();
        obs.values().forEach(list -> list.forEach(o -> codes.add(o.conceptCode())));
        Map<String, ConceptView> conceptsByCode = concepts.byCodes(codes);

        // Answer ids of every concept seen, mapped to their code and label, for resolving coded
        // values.
        Map<Long, String> answerCodes = new LinkedHashMap<>();
        Map<Long, String> answerLabels = new LinkedHashMap<>();
        conceptsByCode.values().forEach(c -> c.answers().forEach(a -> {
            answerCodes.put(a.id(), a.code()); answerLabels.put(a.id(), a.label());
        }));

        List<EncounterView> views = new ArrayList<>();
        for (EncounterRow e : rows) {
            // The form may no longer be found. Then the title falls back to the form code, there
            // is no icon, canEdit is false, and multiplicity depends only on the row count.
            FormDefinition form = forms.find(e.formCode()).orElse(null);
            Map<String, List<Obs>> byConcept = new LinkedHashMap<>();
            obs.getOrDefault(e.id(), List.of()).forEach(o -> byConcept.computeIfAbsent(o.conceptCode(), k -> new ArrayList<>()).add(o));

            Map<String, Object> values = new LinkedHashMap<>();
            Map<String, String> display = new LinkedHashMap<>();
            byConcept.forEach((code, list) -> {
                ConceptView c = conceptsByCode.get(code);
                // A checkbox concept with one answer still returns a list, and any concept with
                // two active rows returns a list even without checkboxes.
                boolean multiple = list.size() > 1 || (form != null && multiple(form, code));
                List<Object> raw = new ArrayList<>();
                List<String> text = new ArrayList<>();
                for (Obs o : list) {
                    Value v = o.value();
                    if (v.coded() != null) {
                        // An answer id missing from the concept's answers falls back to the id as
                        // text, with "?" shown as its label.
                        raw.add(answerCodes.getOrDefault(v.coded(), String.valueOf(v.coded())));
                        text.add(answerLabels.getOrDefault(v.coded(), "?"));
                    } else {
                        // Takes the first non-null of numeric, text, date and bool; a typed entry
                        // on a coded concept lands here as its text.
                        raw.add(v.numeric() != null ? v.numeric() : v.text() != null ? v.text() : v.date() != null ? v.date() : v.bool());
                        text.add(format(c, v));
                    }
                }
                // raw is never empty, because byConcept only holds concepts with at least one row.
                values.put(code, multiple ? raw : raw.get(0));
                display.put(code, String.join(", ", text));
            });

            String title = form != null ? form.title() : e.formCode();
            // Taken from the form JSON's "icon"; null when the field is absent.
            String icon = form != null ? form.json().path("icon").asText(null) : null;
            boolean canEdit = form != null && !form.editableConcepts(role).isEmpty();
            views.add(new EncounterView(e.uuid(), e.visitUuid(), e.formCode(), title, icon,
                    e.encounterAt(), e.providerName(), values, display, canEdit, e.version()));
        }
        return views;
    }

    /**
     * Rows are grouped into result by the row mapper itself; list() only drives the query. Callers
     * never pass an empty id list.
     */
    private static Map<Long, List<Obs>> observations(Handle h, List<Long> encounterIds) {
        Map<Long, List<Obs>> result = new LinkedHashMap<>();
        h.createQuery("""
                SELECT o.encounter_id, o.id, o.concept_id, c.code, o.value_numeric, o.value_text, o.value_coded,
                       o.value_datetime, o.value_boolean
                FROM observation o JOIN concept c ON c.id = o.concept_id
                WHERE o.encounter_id IN (<ids>) AND o.voided = 0
                ORDER BY o.id""")
                .bindList("ids", encounterIds)
                .map((rs, ctx) -> {
                    // getDouble, getLong and getInt return 0 for SQL NULL, so wasNull tells a
                    // stored zero apart from an absent value. Booleans are stored as integers,
                    // with 1 meaning true.
                    double n = rs.getDouble(5); Double numeric = rs.wasNull() ? null : n;
                    long coded = rs.getLong(7); Long codedId = rs.wasNull() ? null : coded;
                    int b = rs.getInt(9); Boolean bool = rs.wasNull() ? null : b == 1;
                    Value v = new Value(numeric, rs.getString(6), codedId, rs.getString(8), bool);
                    return result.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>())
                            .add(new Obs(rs.getLong(2), rs.getLong(3), rs.getString(4), v));
                }).list();
        return result;
    }

    private static void insertObs(Handle h, long encounterId, long patientId, long conceptId, Value v, String now, long userId, Long previousId) {
        h.createUpdate("""
                INSERT INTO observation (uuid, encounter_id, patient_id, concept_id, value_numeric, value_text,
                                         value_coded, value_datetime, value_boolean, obs_at, created_at, created_by,
                                         previous_id)
                VALUES (:uuid, :enc, :patient, :concept, :numeric, :text, :coded, :date, :bool, :now, :now, :user, :previous)""")
                .bind("uuid", UUID.randomUUID().toString()).bind("enc", encounterId).bind("patient", patientId)
                .bind("concept", conceptId).bind("numeric", v.numeric()).bind("text", v.text())
                .bind("coded", v.coded()).bind("date", v.date())
                .bind("bool", v.bool() == null ? null : (v.bool() ? 1 : 0))
                .bind("now", now).bind("user", userId).bind("previous", previousId).execute();
    }

    // --- Validation ---

    private static Map<String, List<Value>> parse(FormDefinition form, Map<String, ConceptView> formConcepts,
                                                  Map<String, JsonNode> input, Set<String> editable) {
        Map<String, List<Value>> values = new LinkedHashMap<>();
        Map<String, JsonNode> in = input == null ? Map.of() : input;
        Set<String> computed = new HashSet<>();
        // Any input for a computed concept is ignored; computeBmi may fill it, and otherwise it
        // stays empty.
        form.fields().stream().filter(f -> f.hasNonNull("computed")).forEach(f -> computed.addAll(FormDefinition.concepts(f)));
        // Fields that accept an entry typed by the user; elsewhere coded values must be one of the
        // concept's listed answers.
        Set<String> custom = new HashSet<>();
        form.fields().stream().filter(f -> f.path("custom").asBoolean())
                .forEach(f -> custom.addAll(FormDefinition.concepts(f)));

        for (String code : editable) {
            ConceptView c = formConcepts.get(code);
            // An editable code with no concept is left out of the map entirely, not stored as
            // empty.
            if (c == null) continue;
            if (computed.contains(code)) { values.put(code, List.of()); continue; }
            JsonNode node = in.get(code);
            List<Value> list = new ArrayList<>();
            if (node != null && node.isArray()) {
                for (JsonNode item : node) {
                    Value v = value(c, item, custom.contains(code));
                    // Null and blank items are dropped and duplicates collapse by key; for a
                    // numeric concept, [70, "70.0"] keeps one value.
                    if (v != null && list.stream().noneMatch(x -> x.key().equals(v.key()))) list.add(v);
                }
            } else if (node != null) {
                // A missing key leaves an empty list, which on update clears that concept.
                Value v = value(c, node, custom.contains(code));
                if (v != null) list.add(v);
            }
            values.put(code, list);
        }
        computeBmi(form, formConcepts, values);
        return values;
    }

    /** Derives BMI on the server from the first entered weight and height (in cm). */
    private static void computeBmi(FormDefinition form, Map<String, ConceptView> formConcepts, Map<String, List<Value>> values) {
        for (JsonNode field : form.fields()) {
            // Applies only to fields computed as "bmi" whose concept is already in values, meaning
            // it is editable and known.
            if (!"bmi".equals(field.path("computed").asText()) || !values.containsKey(field.path("concept").asText())) continue;
            // Weight and height come only from this request's parsed values, never from stored
            // rows, so they count only when the role edits them. Example: 70 / (175 / 100)² =
            // 22.857, stored as 22.9.
            Double weight = first(values, "core:weight");
            Double height = first(values, "core:height");
            List<Value> bmi = new ArrayList<>();
            // A missing height, a non-positive height or a non-numeric value gives an empty list,
            // which clears a stored BMI on update.
            if (weight != null && height != null && height > 0) {
                double v = weight / Math.pow(height / 100.0, 2);
                bmi.add(new Value(BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).doubleValue(), null, null, null, null));
            }
            values.put(field.path("concept").asText(), bmi);
        }
    }

    private static Double first(Map<String, List<Value>> values, String code) {
        List<Value> list = values.get(code);
        return list == null || list.isEmpty() ? null : list.get(0).numeric();
    }

    private static Value value(ConceptView c, JsonNode node, boolean custom) {
        // null, JSON null and blank text mean "no answer" and return null, which callers drop
        // instead of failing.
        if (node == null || node.isNull() || (node.isTextual() && node.asText().isBlank())) return null;
        String label = c.label();
        return switch (c.datatype()) {
            case "numeric" -> {
                double n;
                // Accepts a JSON number or text with a comma decimal, so "36,6" becomes 36.6.
                try { n = node.isNumber() ? node.asDouble() : Double.parseDouble(node.asText().trim().replace(',', '.')); }
                catch (NumberFormatException e) { throw ApiException.badRequest(label + ": enter a number."); }
                // "NaN" and "Infinity" parse, but are no measurement.
                if (!Double.isFinite(n)) throw ApiException.badRequest(label + ": enter a number.");
                // Checked before rounding. With bounds 30 and 45, the value 50 gives "…: 50 is not
                // possible (30 – 45)."; a missing bound prints as empty.
                if ((c.lowAbsolute() != null && n < c.lowAbsolute()) || (c.highAbsolute() != null && n > c.highAbsolute())) {
                    throw ApiException.badRequest(label + ": " + plain(n) + " is not possible (" + plain(c.lowAbsolute()) + " – " + plain(c.highAbsolute()) + ").");
                }
                // BigDecimal.valueOf works from the double's shortest text, so with one decimal
                // 36.65 becomes 36.7 rather than going down.
                if (c.decimals() != null) n = BigDecimal.valueOf(n).setScale(c.decimals(), RoundingMode.HALF_UP).doubleValue();
                yield new Value(n, null, null, null, null);
            }
            case "coded" -> {
                String code = node.asText();
                // Listed codes must match exactly; stripping is applied only to a typed entry.
                Value listed = c.answers().stream().filter(a -> a.code().equals(code)).findFirst()
                        .map(a -> new Value(null, null, a.id(), null, null)).orElse(null);
                if (listed != null) yield listed;
                String typed = code.strip();
                // A value that merely *looks* like a code is rejected as unknown, even where an own
                // entry would otherwise be allowed.
                if (!custom || typed.matches("[a-z]+:[a-z0-9-]+")) {
                    // Reached when the field takes no own entries, or the text has the shape of a
                    // code, for example "ab:x-1".
                    throw ApiException.badRequest(label + ": choose one of the listed answers.");
                }
                // Length is counted after stripping, in Java chars.
                if (typed.length() > 80) throw ApiException.badRequest(label + ": an added entry can have 80 characters at most.");
                yield new Value(null, typed, null, null, null);
            }
            // Only a JSON true or the text "true" give true; "yes" or the number 1 give false.
            case "boolean" -> new Value(null, null, null, null, node.isBoolean() ? node.asBoolean() : "true".equals(node.asText()));
            case "date" -> {
                // Only the ISO yyyy-MM-dd form parses, and the stored text is the parsed date's
                // own format.
                try { yield new Value(null, null, null, LocalDate.parse(node.asText()).toString(), null); }
                catch (DateTimeParseException e) { throw ApiException.badRequest(label + ": enter a valid date."); }
            }
            // Any other datatype is free text, stripped and capped at 10000 chars.
            default -> {
                String text = node.asText().strip();
                if (text.length() > 10000) throw ApiException.badRequest(label + ": text is too long.");
                yield new Value(null, text, null, null, null);
            }
        };
    }

    private static void checkRequired(FormDefinition form, Map<String, ConceptView> formConcepts, Map<String, List<Value>> values) {
        for (JsonNode field : form.fields()) {
            if (!field.path("required").asBoolean()) continue;
            for (String code : FormDefinition.concepts(field)) {
                if (values.getOrDefault(code, List.of()).isEmpty()) {
                    ConceptView c = formConcepts.get(code);
                    // Stops at the first missing concept, naming it by the field label, else the
                    // concept name, else the raw code.
                    throw ApiException.badRequest(field.path("label").asText(c == null ? code : c.name()) + " is required.");
                }
            }
        }
    }

    private static boolean multiple(FormDefinition form, String code) {
        // Only a "checkboxes" widget makes a concept multi-value on the form's side.
        return form.fields().stream().anyMatch(f -> "checkboxes".equals(f.path("widget").asText()) && FormDefinition.concepts(f).contains(code));
    }

    // --- Formatting ---

    private static String format(ConceptView c, Value v) {
        if (v.numeric() != null) {
            String units = c == null ? null : c.units();
            // A "D" value on a scale that allows negatives gets an explicit plus sign.
            boolean signed = c != null && c.lowAbsolute() != null && c.lowAbsolute() < 0;
            // "D" values always show two decimals: -1.5 becomes "-1.50", and 2 becomes "+2.00"
            // when the low bound is negative. Other units use plain().
            String number = "D".equals(units) ? String.format(signed ? "%+.2f" : "%.2f", v.numeric()) : plain(v.numeric());
            if (units == null || units.isBlank()) return number;
            // "°", "%" and units starting with "/" attach directly, as in "37.5°"; others get a
            // space, as in "70 kg".
            return units.equals("°") || units.startsWith("/") || units.equals("%") ? number + units : number + " " + units;
        }
        if (v.bool() != null) return v.bool() ? "Yes" : "No";
        // Returns the text, else the date; null if neither is set.
        return v.text() != null ? v.text() : v.date();
    }

    private static String plain(Double n) {
        // Drops trailing zeros with no exponent, so 70.0 gives "70" and 1.50 gives "1.5"; null
        // gives "".
        return n == null ? "" : BigDecimal.valueOf(n).stripTrailingZeros().toPlainString();
    }

    private FormDefinition form(String code) {
        return forms.find(code).orElseThrow(() -> ApiException.badRequest("Unknown form " + code));
    }

    private static ApiException forbidden(FormDefinition form) {
        return new ApiException(Response.Status.FORBIDDEN, "You may not edit \"" + form.title() + "\".");
    }
}
