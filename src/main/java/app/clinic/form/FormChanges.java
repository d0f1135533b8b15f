package app.clinic.form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Applies a form's change overlay (the {@code form_change} row) over the shipped definition.
 *
 * <p>Rules: {@code sections} adds sections that are not there yet, marked {@code own}; {@code added}
 * fields join their named section when it has no layout, else the section {@value #MORE}, which is
 * created at the end if missing, and a field whose key is already present is skipped; {@code order}
 * reorders the fields of a section without a layout; {@code labels} renames a field by key;
 * {@code trend} and {@code print} flag fields by key; {@code hidden} flags fields by key and
 * {@code hiddenSections} flags whole sections. A hidden field is flagged, not deleted, and loses
 * {@code required}.
 */
public final class FormChanges {

    /**
     * Title of the catch-all section for added fields whose named section is missing or has a
     * layout. It is matched by exact title.
     */
    static final String MORE = "More";

    private FormChanges() {}

    /** A field's key: its {@code concept}, or the first of its {@code concepts}. */
    public static String key(JsonNode field) {
        return field.hasNonNull("concept") ? field.path("concept").asText()
                : field.path("concepts").path(0).asText();
    }

    /** Returns the definition with the overlay applied. Operates on copies; the input is untouched. */
    static JsonNode apply(JsonNode shipped, JsonNode changes) {
        // Every later step changes only this deep copy, so the caller's shipped tree stays as it
        // was. If the definition has no sections array, withArray creates an empty one.
        ObjectNode form = shipped.deepCopy();
        ArrayNode sections = form.withArray("sections");

        // sections created by the overlay
        for (JsonNode title : changes.path("sections")) {
            if (section(sections, title.asText()) == null) {
                ObjectNode own = sections.addObject();
                own.put("title", title.asText()).put("own", true);
                own.putArray("fields");
            }
        }

        // added fields join their named section without a layout, or More — after whatever that section already holds
        Set<String> present = new HashSet<>();
        // Keys are collected before any field is added, from shipped and overlay sections alike;
        // each added field's key joins them, so a repeated key is added once.
        sections.forEach(s -> s.path("fields").forEach(f -> present.add(key(f))));
        for (JsonNode added : changes.path("added")) {
            JsonNode field = added.path("field");
            if (!present.add(key(field))) continue; // already present — the existing field stands
            ObjectNode target = null;
            // There is no break, so when several sections share the title, the last one without a
            // layout wins.
            for (JsonNode section : sections) {
                if (section.path("title").asText().equals(added.path("section").asText())
                        && !section.hasNonNull("layout")) target = (ObjectNode) section;
            }
            // On first use, more() appends a More section, so it lands after every shipped and
            // created section.
            if (target == null) target = more(sections);
            ObjectNode copy = target.withArray("fields").addObject().setAll((ObjectNode) field.deepCopy());
            copy.put("own", true); // marks the field as added by the overlay
        }

        // order applies to sections without a layout; labels, trend and print flag every field
        Set<String> trend = texts(changes.path("trend"));
        Set<String> print = texts(changes.path("print"));
        for (JsonNode section : sections) {
            // fields not listed in the order go last and keep their relative order
            JsonNode order = changes.path("order").path(section.path("title").asText());
            if (order.isArray() && !section.hasNonNull("layout")) {
                List<String> keys = new ArrayList<>(order.size());
                order.forEach(k -> keys.add(k.asText()));
                List<JsonNode> fields = new ArrayList<>();
                section.path("fields").forEach(fields::add);
                fields.sort(Comparator.comparingInt(f -> {
                    int at = keys.indexOf(key(f));
                    return at < 0 ? Integer.MAX_VALUE : at;
                }));
                ((ObjectNode) section).putArray("fields").addAll(fields);
            }
            for (JsonNode field : section.path("fields")) {
                String key = key(field);
                if (changes.path("labels").hasNonNull(key)) { // a rename is flagged so it can be told
                    ((ObjectNode) field).put("label", changes.path("labels").path(key).asText())
                            .put("renamed", true); // from the shipped label
                }
                if (trend.contains(key)) ((ObjectNode) field).put("trend", true);
                if (print.contains(key)) ((ObjectNode) field).put("print", true);
            }
        }

        // hiding a field, or every field of a hidden section, flags it and strips `required`
        Set<String> hidden = new HashSet<>();
        changes.path("hidden").forEach(k -> hidden.add(k.asText()));
        Set<String> hiddenSections = new HashSet<>();
        changes.path("hiddenSections").forEach(t -> hiddenSections.add(t.asText()));
        for (JsonNode section : sections) {
            boolean whole = hiddenSections.contains(section.path("title").asText());
            if (whole) ((ObjectNode) section).put("hidden", true);
            for (JsonNode field : section.path("fields")) {
                // In a hidden section every field is flagged, whether or not its key is listed in
                // hidden.
                if (!whole && !hidden.contains(key(field))) continue;
                ((ObjectNode) field).put("hidden", true).remove("required");
            }
        }
        return form;
    }

    /**
     * A missing or non-array list yields an empty set.
     */
    private static Set<String> texts(JsonNode list) {
        Set<String> texts = new HashSet<>();
        list.forEach(t -> texts.add(t.asText()));
        return texts;
    }

    private static ObjectNode section(ArrayNode sections, String title) {
        for (JsonNode section : sections) {
            if (section.path("title").asText().equals(title)) return (ObjectNode) section;
        }
        return null;
    }

    private static ObjectNode more(ArrayNode sections) {
        for (JsonNode section : sections) {
            if (MORE.equals(section.path("title").asText())) return (ObjectNode) section;
        }
        ObjectNode section = sections.addObject();
        section.put("title", MORE);
        section.putArray("fields");
        return section;
    }
}
