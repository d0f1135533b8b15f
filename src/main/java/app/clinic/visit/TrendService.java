package app.clinic.visit;

import app.clinic.form.FormChanges;
import app.clinic.form.FormDefinition;
import app.clinic.form.FormService;
import app.clinic.pack.Packs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.enterprise.context.ApplicationScoped;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.Jdbi;

// Trend tables over a patient's last VISITS visits: the tables from the packs, then those built
// from form fields marked as trend.
@ApplicationScoped
public class TrendService {

    /**
     * Bound as the query LIMIT, so this also caps the number of columns in every table.
     */
    static final int VISITS = 12;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yy");

    private final Jdbi jdbi;
    private final Packs packs;
    private final EncounterService encounters;
    private final FormService forms;

    TrendService(Jdbi jdbi, Packs packs, EncounterService encounters, FormService forms) {
        this.jdbi = jdbi;
        this.packs = packs;
        this.encounters = encounters;
        this.forms = forms;
    }

    // one row of a table: its label and the concept at each side
    public record TrendRow(String label, List<String> concepts, String separator) {}

    // the columns are the patient's visits (newest first); `cells` line up with `rows`
    public record TrendVisit(String visitUuid, String date, List<List<String>> cells) {}

    public record Trend(String title, List<String> sides, List<TrendRow> rows, List<TrendVisit> visits) {}

    public List<Trend> forPatient(String patientUuid, String role) {
        return jdbi.withHandle(h -> {
            // the last VISITS visits, newest first, by started_at
            List<Object[]> visits = h
                    .createQuery(
                            "SELECT v.id, v.uuid, v.started_at FROM visit v JOIN patient p ON p.id = v.patient_id"
                                    + "\nWHERE p.uuid = :uuid AND v.voided = 0 ORDER BY v.started_at DESC LIMIT :limit")
                    .bind("uuid", patientUuid)
                    .bind("limit", VISITS)
                    .map((rs, ctx) -> new Object[] {rs.getLong(1), rs.getString(2), rs.getString(3)})
                    .list();

            // concept -> display, per visit
            Map<String, Map<String, String>> values = new LinkedHashMap<>();
            // Displays from all of a visit's encounters are merged. When two encounters show the
            // same concept, the one that comes later in forVisit's order wins.
            for (Object[] v : visits) {
                Map<String, String> display = new LinkedHashMap<>();
                encounters.forVisit(h, (Long) v[0], role).forEach(e -> display.putAll(e.display()));
                values.put((String) v[1], display);
            }

            List<Trend> trends = new ArrayList<>();
            // pack tables first, then the tables from the offered forms' trend fields
            List<JsonNode> tables = new ArrayList<>(packs.trends());
            // Pack tables keep their place ahead of the form tables.
            tables.addAll(formTables());
            for (JsonNode t : tables) {
                List<TrendRow> rows = new ArrayList<>();
                t.path("rows").forEach(r -> {
                    List<String> codes = new ArrayList<>();
                    r.path("concepts").forEach(c -> codes.add(c.asText()));
                    // asText(null) gives null when a row has no separator.
                    rows.add(new TrendRow(r.path("label").asText(), codes,
                            r.path("separator").asText(null)));
                });
                List<String> sides = new ArrayList<>();
                t.path("sides").forEach(x -> sides.add(x.asText()));
                List<TrendVisit> columns = new ArrayList<>();
                for (Object[] v : visits) {
                    Map<String, String> d = values.get(v[1]);
                    // Gives one list per row and one entry per concept in it. A concept with no
                    // value stays null.
                    List<List<String>> cells = rows.stream()
                            .map(r -> r.concepts().stream().map(c -> strip(d.get(c))).toList())
                            .toList();
                    // a column with nothing in any row of this table is not a column of it
                    if (cells.stream().anyMatch(c -> c.stream().anyMatch(x -> x != null))) {
                        // started_at must be an ISO instant, or Instant.parse throws. The date
                        // uses the server's default zone, e.g. "05 Mar 24".
                        columns.add(new TrendVisit((String) v[1],
                                Instant.parse((String) v[2])
                                        .atZone(ZoneId.systemDefault()).format(DATE),
                                cells));
                    }
                }
                // A table with no visit holding any of its values is left out entirely.
                if (!columns.isEmpty()) {
                    trends.add(new Trend(t.path("title").asText(), sides, rows, columns));
                }
            }
            return trends;
        });
    }

    // the offered forms' trend fields, as trend tables: one titled table per form that has such
    // fields, rows in field order, labelled with the field's label
    private List<JsonNode> formTables() {
        List<JsonNode> tables = new ArrayList<>();
        for (FormDefinition form : forms.offered()) {
            // Labels are fetched, and the table created, only once a form turns out to have a
            // trend field. Forms without one add nothing.
            Map<String, String> labels = null;
            ObjectNode table = null;
            for (JsonNode field : form.fields()) {
                if (!field.path("trend").asBoolean()) continue;
                if (table == null) {
                    labels = forms.fieldLabels(form);
                    table = JsonNodeFactory.instance.objectNode().put("title", form.title());
                    tables.add(table);
                }
                // The same key serves as the row's concept and as the key for its label. A key
                // missing from the labels gives a null label.
                String key = FormChanges.key(field);
                table.withArray("rows").addObject()
                        .put("label", labels.get(key))
                        .putArray("concepts").add(key);
            }
        }
        return tables;
    }

    // The patient's latest encounter of a form. The caller names the visit being attended so its
    // own form isn't offered back as "last time".
    public Optional<EncounterService.EncounterView> lastOfForm(
            String patientUuid, String formCode, String excludeVisitUuid, String role) {
        // Without coalesce, a null exclude would make `v.uuid <> NULL` unknown for every row and
        // return nothing.
        return jdbi.withHandle(h -> h.createQuery(
                        "SELECT e.uuid FROM encounter e JOIN visit v ON v.id = e.visit_id JOIN patient p ON p.id = e.patient_id"
                                + "\nWHERE p.uuid = :patient AND e.form_code = :form AND e.voided = 0 AND v.uuid <> coalesce(:exclude, '')"
                                + "\nORDER BY e.encounter_at DESC LIMIT 1")
                .bind("patient", patientUuid)
                .bind("form", formCode)
                .bind("exclude", excludeVisitUuid)
                .mapTo(String.class)
                .findOne())
                .map(uuid -> encounters.get(uuid, role));
    }

    // drops the " D" and " mmHg" units from a value
    private static String strip(String value) {
        // Every occurrence is removed, not only a trailing unit, e.g. "-1.50 D" becomes "-1.50"
        // and "120/80 mmHg" becomes "120/80".
        return value == null ? null : value.replace(" D", "").replace(" mmHg", "");
    }
}
