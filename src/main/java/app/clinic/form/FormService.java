package app.clinic.form;

import app.clinic.concept.ConceptService;
import app.clinic.concept.ConceptView;
import app.clinic.pack.Packs;
import app.clinic.platform.ApiException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.Jdbi;

/**
 * Which forms exist, and each form as the UI needs it: the definition with its change overlay
 * applied, and the concepts the form uses.
 */
@ApplicationScoped
public class FormService {

    private final Jdbi jdbi;
    private final ObjectMapper mapper;
    private final ConceptService concepts;
    private final Packs packs;

    /** The form's columns plus its saved change overlay, if any. */
    private static final String COLUMNS =
            "f.code, f.version, f.title, f.pack, f.definition, "
                    + "(SELECT c.changes FROM form_change c WHERE c.form_code = f.code)";

    FormService(Jdbi jdbi, ObjectMapper mapper, ConceptService concepts, Packs packs) {
        this.jdbi = jdbi;
        this.mapper = mapper;
        this.concepts = concepts;
        this.packs = packs;
    }

    /** A form as the sidebar lays it out. {@code canEnter} — the caller may open it for entry. */
    public record FormSummary(String code, String title, String icon, String pack, boolean canEnter) {}

    /** The form with its definition and the concepts it uses, by code. */
    public record FormView(String code, int version, String title, String icon,
                           JsonNode definition, Map<String, ConceptView> concepts) {}

    /** Active forms of enabled packs and own forms, in sidebar order. */
    public List<FormSummary> list(String role) {
        List<String> enabled = packs.enabled();
        return all().stream()
                .filter(f -> enabled.contains(f.pack()) || "own".equals(f.pack()))
                .map(f -> new FormSummary(f.code(), f.title(), f.json().path("icon").asText(null),
                        f.pack(), f.allows(role)))
                .toList();
    }

    public FormView view(String code) {
        FormDefinition form = find(code).orElseThrow(
                () -> ApiException.badRequest("Unknown form " + code));
        return new FormView(form.code(), form.version(), form.title(),
                form.json().path("icon").asText(null), form.json(),
                concepts.byCodes(form.conceptCodes()));
    }

    /** Active forms of enabled packs and own forms, for all roles. */
    public List<FormDefinition> offered() {
        List<String> enabled = packs.enabled();
        return all().stream().filter(f -> enabled.contains(f.pack()) || "own".equals(f.pack())).toList();
    }

    /** Field key → display label: the form's own label where it sets one, else the concept's name;
     *  unresolvable keys pass through as themselves. */
    public Map<String, String> fieldLabels(FormDefinition form) {
        // Labels are keyed by FormChanges.key, so a field over several concepts is listed under
        // its first concept only. A later field with the same key overwrites the label but keeps
        // the first position.
        Map<String, ConceptView> byCode = concepts.byCodes(form.conceptCodes());
        Map<String, String> labels = new LinkedHashMap<>();
        for (JsonNode field : form.fields()) {
            String c = FormChanges.key(field);
            ConceptView concept = byCode.get(c);
            // Overlay renames are already written into label, so they take precedence over the
            // concept name.
            labels.put(c, field.hasNonNull("label") ? field.path("label").asText()
                    : concept == null ? c : concept.name());
        }
        return labels;
    }

    public Optional<FormDefinition> find(String code) {
        // Unlike all(), this does not filter on active, so an inactive form still resolves by
        // code.
        return jdbi.withHandle(h -> h
                .createQuery("SELECT " + COLUMNS + " FROM form f WHERE f.code = :code")
                .bind("code", code).map((rs, _) -> definition(rs.getString(1), rs.getInt(2),
                        rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6))).findOne());
    }

    private List<FormDefinition> all() {
        return jdbi.withHandle(h -> h
                .createQuery("SELECT " + COLUMNS
                        + " FROM form f WHERE f.active = 1 ORDER BY f.sort, f.title")
                .map((rs, _) -> definition(rs.getString(1), rs.getInt(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6))).list());
    }

    private FormDefinition definition(String code, int version, String title, String pack,
                                      String json, String changes) {
        try {
            JsonNode definition = mapper.readTree(json);
            // The overlay is reapplied on every read; the merged result is not stored.
            return new FormDefinition(code, version, title, pack,
                    changes == null ? definition : FormChanges.apply(definition, mapper.readTree(changes)));
        } catch (IOException e) {
            // In all(), one malformed definition or overlay fails the whole listing, not just this
            // form.
            throw new UncheckedIOException("Invalid form definition " + code, e);
        }
    }
}
