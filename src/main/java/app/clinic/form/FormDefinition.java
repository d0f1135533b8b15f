package app.clinic.form;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A form: code, version, title, pack and its definition, whose {@code sections} hold the
 * {@code fields}. Roles omitted, on the form or on a section, mean no restriction.
 */
public record FormDefinition(String code, int version, String title, String pack, JsonNode json) {

    /** The roles allowed to enter into this form; empty = no restriction. */
    public List<String> roles() {
        return roles(json);
    }

    /**
     * An empty roles list admits any role.
     */
    public boolean allows(String role) {
        List<String> roles = roles();
        return roles.isEmpty() || roles.contains(role);
    }

    /** Every concept the form captures, in section order and deduplicated — a field over several
     *  concepts contributes each of them. */
    public Set<String> conceptCodes() {
        // Because this is a LinkedHashSet, a concept used in several sections appears once, at its
        // first position.
        Set<String> codes = new LinkedHashSet<>();
        for (JsonNode section : json.path("sections")) codes.addAll(fieldConcepts(section));
        return codes;
    }

    /** The concepts this role may enter: none if the form does not allow the role, and only the
     *  sections whose roles admit it. Order follows section order and is deduplicated. */
    public Set<String> editableConcepts(String role) {
        Set<String> codes = new LinkedHashSet<>();
        // Both gates must pass: first the form's roles, then the section's. Example: with form
        // roles [doctor, assistant] and section roles [doctor], an assistant gets none of that
        // section's concepts.
        if (!allows(role)) return codes;
        for (JsonNode section : json.path("sections")) {
            List<String> roles = roles(section);
            if (!roles.isEmpty() && !roles.contains(role)) continue;
            codes.addAll(fieldConcepts(section));
        }
        return codes;
    }

    /** Every field, in section order. */
    public List<JsonNode> fields() {
        List<JsonNode> fields = new ArrayList<>();
        json.path("sections").forEach(s -> s.path("fields").forEach(fields::add));
        return fields;
    }

    /** The concepts a form field captures: its {@code concept}, then its {@code concepts} in order. */
    public static List<String> concepts(JsonNode field) {
        List<String> codes = new ArrayList<>();
        // A field may set both concept and concepts. Both are returned, concept first, and
        // duplicates are kept here.
        if (field.hasNonNull("concept")) codes.add(field.path("concept").asText());
        field.path("concepts").forEach(c -> codes.add(c.asText()));
        return codes;
    }

    private static Set<String> fieldConcepts(JsonNode section) {
        Set<String> codes = new LinkedHashSet<>();
        section.path("fields").forEach(f -> codes.addAll(concepts(f)));
        return codes;
    }

    private static List<String> roles(JsonNode node) {
        List<String> roles = new ArrayList<>();
        // A missing or non-array roles node gives an empty list, which means no restriction.
        node.path("roles").forEach(r -> roles.add(r.asText()));
        return roles;
    }
}
