/*
 * Edits the charting forms by keeping one JSON object of changes per form in form_change, and by
 * managing the form rows of the clinic's own forms. Most edits load the form through FormService
 * and check it against its sections and fields. They then run change(), which in one transaction
 * reads the changes object, lets a lambda edit it, upserts it and writes an audit entry. Fields
 * the clinic adds are also created, renamed or deleted as questions in the master list, in the
 * same transaction as the changes write. Each edit except removeForm ends by returning detail(),
 * which rebuilds the form view with flags saying what may still be done to each field and section.
 */
package app.clinic.form;

import app.clinic.audit.AuditDao;
import app.clinic.concept.ConceptService;
import app.clinic.concept.ConceptView;
import app.clinic.concept.MasterListService;
import app.clinic.pack.Packs;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.core.statement.Update;

/**
 * Changes the forms the doctor charts with: hiding, moving, renaming and adding fields and sections.
 * The changes to a form are kept in its {@code form_change} row. Forms of the clinic's own can also be
 * created, renamed, switched on or off and removed.
 */
@ApplicationScoped
public class FormChangeService {

    /** The kinds of field {@link #addField} knows how to make. */
    private static final Set<String> TYPES = Set.of(
            "text", "longtext", "number", "yesno", "date", "choice", "choices");

    /**
     * Used for the direct queries and for every transaction; the mapper parses and builds the
     * changes JSON.
     */
    private final Jdbi jdbi;
    private final ObjectMapper mapper;
    /**
     * Supplies the form definitions that every edit is checked against.
     */
    private final FormService forms;
    private final ConceptService concepts;
    /**
     * Holds the questions behind fields of the clinic's own; they are created, renamed and deleted
     * on the caller's handle.
     */
    private final MasterListService lists;
    /**
     * Read only by source(), to turn a pack code into its title.
     */
    private final Packs packs;

    FormChangeService(Jdbi jdbi, ObjectMapper mapper, FormService forms,
                      ConceptService concepts, MasterListService lists, Packs packs) {
        this.jdbi = jdbi;
        this.mapper = mapper;
        this.forms = forms;
        this.concepts = concepts;
        this.lists = lists;
        this.packs = packs;
    }

    // --- the forms the doctor charts with ---------------------------------------------

    /**
     * One form the doctor charts with.
     *
     * @param source where the form comes from, in the doctor's words
     * @param own    whether it was made here
     * @param active whether it is in use
     */
    public record FormRow(String code, String title, String source, int fields, int hidden,
                          int added, boolean own, boolean active) {
    }

    // --- one form, by section, with what may be done to it ----------------------------

    /**
     * {@code canTrend} and {@code canPrint} say whether the field may be shown over time or printed;
     * {@code used} is only counted for a field of the clinic's own.
     */
    public record FieldRow(String key, String label, String type, boolean hidden, boolean own,
                           boolean required, int used, boolean renamed, boolean canTrend,
                           boolean trend, boolean canPrint, boolean print) {
    }

    /**
     * canAdd is false for a section with a layout, so no field may be added to it.
     */
    public record SectionRow(String title, boolean hidden, boolean canAdd, boolean own,
                             List<FieldRow> fields) {
    }

    /** {@code used} is how many encounters were recorded with the form. */
    public record FormDetail(String code, String title, String source, boolean own, boolean active,
                             int used, List<SectionRow> sections) {
    }

    /** A field the clinic adds to a form. */
    public record NewField(String section, String label, String type, String units, Integer decimals,
                           List<String> answers) {
    }

    /**
     * An "own" pack becomes "Made here", a bundled pack its title, and a code matching no bundled
     * pack is shown as it stands.
     */
    private String source(String pack) {
        if ("own".equals(pack)) return "Made here";
        return packs.bundled().stream()
                .filter(p -> p.code().equals(pack))
                .map(Packs.PackInfo::title)
                .findFirst()
                .orElse(pack);
    }

    /**
     * Builds the list in two passes: first each form that forms.list returns for "doctor", counted
     * field by field, then the clinic's own forms whose form row has active = 0.
     */
    public List<FormRow> list() {
        List<FormRow> rows = new ArrayList<>();
        for (FormService.FormSummary summary : forms.list("doctor")) {
            // orElseThrow with no supplier throws NoSuchElementException when a listed summary has
            // no definition.
            FormDefinition form = forms.find(summary.code()).orElseThrow();
            int fields = 0, hidden = 0, added = 0;
            for (JsonNode field : form.fields()) {
                fields++;
                // A field counts as hidden or added only when that property is true; path() makes
                // a missing property read as false.
                if (field.path("hidden").asBoolean()) hidden++;
                if (field.path("own").asBoolean()) added++;
            }
            // Rows from the first pass are always marked active.
            rows.add(new FormRow(form.code(), form.title(), source(form.pack()),
                    fields, hidden, added, "own".equals(form.pack()), true));
        }
        // Forms of the clinic's own that are switched off are listed too, so they can be switched back on.
        for (String code : jdbi.withHandle(h -> h.createQuery(
                        "SELECT code FROM form WHERE pack = :own AND active = 0 ORDER BY title")
                .bind("own", "own").mapTo(String.class).list())) {
            FormDefinition form = forms.find(code).orElseThrow();
            // Switched-off forms report 0 hidden fields; only the added count is taken from their
            // definition.
            int added = (int) form.fields().stream().filter(f -> f.path("own").asBoolean()).count();
            rows.add(new FormRow(form.code(), form.title(), source(form.pack()),
                    form.fields().size(), 0, added, true, false));
        }
        return rows;
    }

    /**
     * Concepts are fetched once for all the form's concept codes; recorded-value counts, the
     * active flag and the encounter count come from queries on one handle.
     */
    public FormDetail detail(String code) {
        FormDefinition form = form(code);
        Map<String, ConceptView> byCode = concepts.byCodes(form.conceptCodes());
        return jdbi.withHandle(h -> {
            List<SectionRow> sections = new ArrayList<>();
            for (JsonNode section : form.json().path("sections")) {
                List<FieldRow> fields = new ArrayList<>();
                for (JsonNode field : section.path("fields")) {
                    String key = FormChanges.key(field);
                    ConceptView concept = byCode.get(key);
                    boolean own = field.path("own").asBoolean();
                    // The label falls back from the field's own label to the concept name, then to
                    // the key when no concept is found; used is queried only for own fields and is
                    // 0 for shipped ones.
                    fields.add(new FieldRow(
                            key,
                            field.hasNonNull("label") ? field.path("label").asText()
                                    : concept == null ? key : concept.name(),
                            type(field, concept),
                            field.path("hidden").asBoolean(),
                            own,
                            field.path("required").asBoolean(),
                            own ? MasterListService.recorded(h, key) : 0,
                            field.path("renamed").asBoolean(),
                            canTrend(field),
                            field.path("trend").asBoolean(),
                            canPrint(field),
                            field.path("print").asBoolean()));
                }
                sections.add(new SectionRow(section.path("title").asText(),
                        section.path("hidden").asBoolean(),
                        !section.hasNonNull("layout"), // no fields are added to a right-and-left section
                        section.path("own").asBoolean(),
                        fields));
            }
            // active(h, code) needs the form row to exist, so the view fails for a code with no
            // row.
            return new FormDetail(form.code(), form.title(), source(form.pack()),
                    "own".equals(form.pack()), active(h, code), records(h, code), sections);
        });
    }

    /** A right-and-left field cannot be printed. */
    private static boolean canPrint(JsonNode field) {
        return !field.hasNonNull("concepts");
    }

    /** Left-and-right has no one answer, and a long text is not a measurement to chart over time. */
    private static boolean canTrend(JsonNode field) {
        // Example: a textarea field with no "concepts" can be printed but not trended; a field
        // with "concepts" can do neither.
        return canPrint(field) && !"textarea".equals(field.path("widget").asText());
    }

    /**
     * Reads the active column, where 1 means in use; Jdbi's one() fails when no row matches the
     * code.
     */
    private static boolean active(Handle h, String code) {
        return h.createQuery("SELECT active FROM form WHERE code = :code")
                .bind("code", code).mapTo(Integer.class).one() == 1;
    }

    /**
     * Counts encounters recorded with the form; removeForm refuses to delete while this is above
     * zero.
     */
    private static int records(Handle h, String code) {
        return h.createQuery("SELECT count(*) FROM encounter WHERE form_code = :code")
                .bind("code", code).mapTo(Integer.class).one();
    }

    /**
     * Returns the first field whose key matches, or a not-found error, so later steps never see an
     * unknown key.
     */
    private static JsonNode field(FormDefinition form, String key) {
        return form.fields().stream()
                .filter(f -> FormChanges.key(f).equals(key))
                .findFirst()
                .orElseThrow(() -> ApiException.notFound("This field is not in the form."));
    }

    /** Labels are compared ignoring case, hidden fields included. */
    private void requireNewLabel(FormDefinition form, String label, String exceptKey) {
        // exceptKey is the field being renamed, so it may keep its name or change only its case;
        // with null, as addField passes, every field is compared. Example: renaming key k from
        // "Weight" to "weight" passes because k is skipped.
        forms.fieldLabels(form).forEach((key, existing) -> {
            if (!key.equals(exceptKey) && existing.equalsIgnoreCase(label)) {
                throw ApiException.invalid("label",
                        "The form already has a field with this name (it may be hidden).");
            }
        });
    }

    /**
     * trim() runs first, so "  Blood   sugar " becomes "Blood sugar" before the 80-character limit
     * is checked; blank input comes back as null for the caller to judge.
     */
    private static String label(String in) {
        String label = trim(in);
        if (label != null && label.length() > 80) {
            throw ApiException.invalid("label", "At most 80 characters.");
        }
        return label;
    }

    /**
     * Unlike label(), a blank title is refused; what is "section" or "form" and only shapes the
     * message.
     */
    private static String title(String in, String what) {
        String title = trim(in);
        if (title == null) {
            throw ApiException.invalid("title", "Enter what the " + what + " is called.");
        }
        if (title.length() > 60) {
            throw ApiException.invalid("title", "At most 60 characters.");
        }
        return title;
    }

    private static ObjectNode object(ObjectNode changes, String name) {
        // Returns the object stored under name, or puts a new empty one there, replacing any value
        // that is not an object.
        return changes.get(name) instanceof ObjectNode o ? o : changes.putObject(name);
    }

    /**
     * Renames a field. A blank name puts back the shipped name; a field of the clinic's own has no
     * shipped name, so it must have one.
     */
    public FormDetail renameField(String code, String key, String in, long userId) {
        FormDefinition form = form(code);
        // Looking the field up first makes an unknown key fail with not-found before anything is
        // checked or written.
        boolean own = field(form, key).path("own").asBoolean();
        String label = label(in);
        if (label == null && own) {
            throw ApiException.invalid("label", "Enter what the field is called.");
        }
        if (label != null) {
            // The field's own key is excepted so it may keep its current name.
            requireNewLabel(form, label, key);
        }
        jdbi.useTransaction(h -> {
            if (own) {
                // A field of the clinic's own is renamed in the master list.
                lists.renameQuestion(h, key, label);
            } else {
                ObjectNode changes = read(h, code);
                if (label == null) {
                    // Dropping the label override is what brings back the shipped name.
                    object(changes, "labels").remove(key);
                } else {
                    object(changes, "labels").put(key, label);
                }
                write(h, code, changes, userId);
            }
            // The audit detail is the new label, or the key when the shipped name was restored.
            h.attach(AuditDao.class).log(Clock.now(), userId, "form_field_renamed", "form", code,
                    label == null ? key : label);
        });
        return detail(code);
    }

    /** Moves a field one place up or down; the whole order of its section is stored. */
    public FormDetail moveField(String code, String key, boolean up, long userId) {
        FormDefinition form = form(code);
        // Only the first section holding the key is handled; the loop returns or throws there.
        for (JsonNode section : form.json().path("sections")) {
            List<String> keys = new ArrayList<>();
            section.path("fields").forEach(f -> keys.add(FormChanges.key(f)));
            int at = keys.indexOf(key);
            if (at < 0) continue;

            if (section.hasNonNull("layout")) {
                throw ApiException.badRequest("The fields of a right-and-left section stay in their places.");
            } else {
                // Example: keys [a, b, c]; moving b up gives to = 0 and the order [b, a, c];
                // moving a up gives to = -1, so nothing is written or audited but the detail is
                // still returned.
                int to = up ? at - 1 : at + 1;
                if (to >= 0 && to < keys.size()) {
                    Collections.swap(keys, at, to);
                    change(code, userId, "form_field_moved", key, changes -> {
                        // putArray replaces any order stored earlier under this section title with
                        // the complete new order of the section.
                        ArrayNode order = object(changes, "order").putArray(section.path("title").asText());
                        keys.forEach(order::add);
                    });
                }
            }
            return detail(code);
        }
        throw ApiException.notFound("This field is not in the form.");
    }

    /** Turns showing a field over time, or printing it, on or off. */
    public FormDetail flagField(String code, String key, String what, boolean on, long userId) {
        JsonNode field = field(form(code), key);
        // Only switching on is checked: "trend" against canTrend, any other value of what against
        // canPrint; switching off is always allowed.
        if (on && ("trend".equals(what) ? !canTrend(field) : !canPrint(field))) {
            throw ApiException.badRequest("trend".equals(what)
                    ? "This kind of field cannot be shown over time."
                    : "This kind of field cannot be printed on the prescription.");
        }
        // The audit action is built from what and on, e.g. "form_field_print_on"; the key goes
        // into the array named by what, which withArray creates when absent.
        change(code, userId, "form_field_" + what + (on ? "_on" : "_off"), key,
                changes -> toggle(changes.withArray(what), key, on));
        return detail(code);
    }

    /**
     * Appends the title to the changes' "sections" list; it must not match an existing section,
     * ignoring case.
     */
    public FormDetail addSection(String code, String in, long userId) {
        FormDefinition form = form(code);
        String title = title(in, "section");
        requireNewSection(form, title, null);
        change(code, userId, "form_section_added", title,
                changes -> changes.withArray("sections").add(title));
        return detail(code);
    }

    /**
     * Titles are compared ignoring case, and except skips only a section whose title equals it
     * exactly, so renaming "Notes" to "NOTES" passes while renaming it to an existing "Plan"
     * fails.
     */
    private static void requireNewSection(FormDefinition form, String title, String except) {
        for (JsonNode section : form.json().path("sections")) {
            String existing = section.path("title").asText();
            if (existing.equalsIgnoreCase(title) && !existing.equals(except)) {
                throw ApiException.invalid("title", "The form already has a section with this name.");
            }
        }
    }

    /** Finds a section the clinic added; a shipped one can only be hidden. */
    private static JsonNode ownSection(FormDefinition form, String title) {
        // Matching here is exact, unlike requireNewSection; the first section with the title
        // decides.
        for (JsonNode section : form.json().path("sections")) {
            if (section.path("title").asText().equals(title)) {
                if (!section.path("own").asBoolean()) {
                    throw ApiException.badRequest("This section comes with ClinicNest. Hide it instead.");
                }
                return section;
            }
        }
        throw ApiException.notFound("This section is not in the form.");
    }

    /** Renames a section the clinic added, also where the changes refer to it by its title. */
    public FormDetail renameSection(String code, String old, String in, long userId) {
        FormDefinition form = form(code);
        // Called only for its checks: the old section must exist and be the clinic's own.
        ownSection(form, old);
        String title = title(in, "section");
        requireNewSection(form, title, old);
        change(code, userId, "form_section_renamed", title, changes -> {
            // A hidden section stays hidden under its new title.
            for (String list : List.of("sections", "hiddenSections")) {
                ArrayNode titles = changes.withArray(list);
                for (int i = 0; i < titles.size(); i++) {
                    if (titles.get(i).asText().equals(old)) {
                        titles.set(i, mapper.getNodeFactory().textNode(title));
                    }
                }
            }
            // Added fields name their section by title, so each one placed in the old section is
            // moved to the new title.
            for (JsonNode added : changes.path("added")) {
                if (added.path("section").asText().equals(old)) {
                    ((ObjectNode) added).put("section", title);
                }
            }
            // The stored field order is keyed by section title and is moved to the new key only
            // when one existed; object() creates an empty "order" object if there was none.
            JsonNode order = object(changes, "order").remove(old);
            if (order != null) object(changes, "order").set(title, order);
        });
        return detail(code);
    }

    /** Only a section the clinic added that holds no fields can be taken away. */
    public FormDetail removeSection(String code, String title, long userId) {
        // ownSection refuses shipped and unknown sections before the field count is looked at.
        if (ownSection(form(code), title).path("fields").size() > 0) {
            throw ApiException.badRequest(
                    "The section still has fields. Remove them first, or hide the section.");
        }
        // The title is taken out of sections, hiddenSections and the order map, so no entry for
        // the section is left in the changes.
        change(code, userId, "form_section_removed", title, changes -> {
            toggle(changes.withArray("sections"), title, false);
            toggle(changes.withArray("hiddenSections"), title, false);
            object(changes, "order").remove(title);
        });
        return detail(code);
    }

    /** Starts a form of the clinic's own, with one section called "Details" for fields to go into. */
    public FormDetail createForm(String in, long userId) {
        String title = title(in, "form");
        // detail() runs after inTransaction returns, so the new form is read once the insert has
        // committed.
        return detail(jdbi.inTransaction(h -> {
            requireNewForm(h, title, null);
            // The code comes from the title: lower-cased, each run of characters other than a-z
            // and 0-9 turned into one hyphen, and hyphens trimmed from both ends; "Eye Exam!"
            // gives "own:f-eye-exam".
            String base = "own:f-" + title.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
            String code = base;
            // While the code is taken, a number is appended starting from 2, giving
            // "own:f-eye-exam-2", then "-3" and so on; the check runs in the same transaction as
            // the insert.
            for (int n = 2; h.createQuery("SELECT count(*) FROM form WHERE code = :code")
                    .bind("code", code).mapTo(Integer.class).one() > 0; n++) {
                code = base + "-" + n;
            }
            // The form row starts with an empty sections list, sort 900 and active 1; its first
            // section comes only from the changes written below.
            h.createUpdate("INSERT INTO form (code, version, title, definition, pack, sort, active)\n"
                            + "VALUES (:code, 1, :title, '{\"sections\":[]}', :own, 900, 1)")
                    .bind("code", code).bind("title", title).bind("own", "own").execute();
            ObjectNode changes = mapper.createObjectNode();
            changes.putArray("sections").add("Details");
            write(h, code, changes, userId);
            h.attach(AuditDao.class).log(Clock.now(), userId, "form_added", "form", code, title);
            return code;
        }));
    }

    /**
     * Checked ignoring case against every form row, shipped and switched-off ones included;
     * exceptCode lets a form being renamed keep its own title.
     */
    private static void requireNewForm(Handle h, String title, String exceptCode) {
        if (h.createQuery("SELECT count(*) FROM form WHERE lower(title) = lower(:title) AND code <> coalesce(:except, '')")
                .bind("title", title).bind("except", exceptCode).mapTo(Integer.class).one() > 0) {
            throw ApiException.invalid("title", "There is a form with this name already.");
        }
    }

    /** Only a form of the clinic's own may be renamed, switched on or off, or removed. */
    private FormDefinition ownForm(String code) {
        // Pack "own" marks a form made here; any other pack is refused.
        FormDefinition form = form(code);
        if (!"own".equals(form.pack())) {
            throw ApiException.badRequest("This form comes with ClinicNest.");
        }
        return form;
    }

    /**
     * The title is changed in the form row itself, not in the changes; the clash check runs in the
     * same transaction as the update.
     */
    public FormDetail renameForm(String code, String in, long userId) {
        ownForm(code);
        String title = title(in, "form");
        jdbi.useTransaction(h -> {
            requireNewForm(h, title, code);
            h.createUpdate("UPDATE form SET title = :title WHERE code = :code")
                    .bind("title", title).bind("code", code).execute();
            h.attach(AuditDao.class).log(Clock.now(), userId, "form_renamed", "form", code, title);
        });
        return detail(code);
    }

    /** Switches a form of the clinic's own on or off. */
    public FormDetail useForm(String code, boolean active, long userId) {
        ownForm(code);
        jdbi.useTransaction(h -> {
            // Stored as 1 or 0, the values that list() and active() read.
            h.createUpdate("UPDATE form SET active = :active WHERE code = :code")
                    .bind("active", active ? 1 : 0).bind("code", code).execute();
            h.attach(AuditDao.class).log(Clock.now(), userId,
                    active ? "form_in_use" : "form_out_of_use", "form", code, null);
        });
        return detail(code);
    }

    /**
     * Removes a form of the clinic's own that has no records, together with those of its own fields
     * that hold no values.
     */
    public void removeForm(String code, long userId) {
        // The definition is loaded before the transaction, so its fields are still known after the
        // form row is deleted.
        FormDefinition form = ownForm(code);
        jdbi.useTransaction(h -> {
            // The encounter count is read in the same transaction as the deletes, and throwing
            // here rolls all of them back.
            if (records(h, code) > 0) {
                throw ApiException.badRequest("Records were made with this form, so it cannot be "
                        + "removed. Stop using it instead.");
            }
            // Both the changes row and the form row are deleted, the changes row first.
            h.createUpdate("DELETE FROM form_change WHERE form_code = :code")
                    .bind("code", code).execute();
            h.createUpdate("DELETE FROM form WHERE code = :code").bind("code", code).execute();
            for (JsonNode field : form.fields()) {
                String key = FormChanges.key(field);
                // Own fields with any recorded value keep their master list question; only unused
                // ones are deleted.
                if (field.path("own").asBoolean() && MasterListService.recorded(h, key) == 0) {
                    lists.deleteQuestion(h, key);
                }
            }
            h.attach(AuditDao.class).log(Clock.now(), userId, "form_removed", "form", code, form.title());
        });
    }

    /**
     * Toggles the key in the "hidden" list; only hiding is checked, and a required field is
     * refused, while showing an already shown field leaves the list as it was.
     */
    public FormDetail hideField(String code, String key, boolean hidden, long userId) {
        JsonNode field = field(form(code), key);
        if (hidden && field.path("required").asBoolean()) {
            throw ApiException.badRequest("This field must be filled in, so it cannot be hidden.");
        }
        change(code, userId, hidden ? "form_field_hidden" : "form_field_shown", key,
                changes -> toggle(changes.withArray("hidden"), key, hidden));
        return detail(code);
    }

    /**
     * Each section with the title is checked, shipped or added, and one required field in any of
     * them blocks hiding.
     */
    public FormDetail hideSection(String code, String title, boolean hidden, long userId) {
        FormDefinition shipped = form(code);
        boolean found = false;
        for (JsonNode section : shipped.json().path("sections")) {
            if (section.path("title").asText().equals(title)) {
                found = true;
                for (JsonNode field : section.path("fields")) {
                    if (hidden && field.path("required").asBoolean()) {
                        throw ApiException.badRequest(
                                "This section has a field that must be filled in, so it cannot be hidden.");
                    }
                }
            }
        }
        if (!found) {
            throw ApiException.notFound("This section is not in the form.");
        }
        // renameSection keeps "hiddenSections" in step when a title changes.
        change(code, userId, hidden ? "form_section_hidden" : "form_section_shown", title,
                changes -> toggle(changes.withArray("hiddenSections"), title, hidden));
        return detail(code);
    }

    /**
     * Adds a field of the clinic's own: text, long text, a number in its unit, a yes-no, a date, or a
     * choice of one or several answers. The question is created in the master list, then placed in
     * the chosen section of the form.
     */
    public FormDetail addField(String code, NewField in, long userId) {
        FormDefinition form = form(code);
        // A null request is treated as a missing label and fails with that message; the type is
        // checked only afterwards.
        String label = in == null ? null : label(in.label());
        if (label == null) {
            throw ApiException.invalid("label", "Enter what the field is called.");
        }
        if (in.type() == null || !TYPES.contains(in.type())) {
            throw ApiException.invalid("type", "Choose what kind of field it is.");
        }
        List<String> answers = new ArrayList<>();
        if (in.type().startsWith("choice")) {
            // Blank answers are skipped and the rest go through trim(); at least two must remain,
            // so ["Yes", " ", "No"] passes with two answers.
            for (String a : in.answers() == null ? List.<String>of() : in.answers()) {
                String answer = trim(a);
                if (answer != null) {
                    if (answer.length() > 80) {
                        throw ApiException.invalid("answers", "At most 80 characters for an answer.");
                    }
                    answers.add(answer);
                }
            }
            if (answers.size() < 2) {
                throw ApiException.invalid("answers", "A choice needs at least two answers, one per line.");
            }
        }
        // Decimals apply to numbers only and are clamped to 0..3: null or -1 gives 0, 5 gives 3;
        // other types get null.
        Integer decimals = "number".equals(in.type())
                ? Math.max(0, Math.min(in.decimals() == null ? 0 : in.decimals(), 3)) : null;
        String units = "number".equals(in.type()) ? trim(in.units()) : null;
        // findValuesAsText collects every "title" value found below the sections node, and the
        // requested section must equal one exactly.
        String section = form.json().path("sections").findValuesAsText("title").stream()
                .filter(t -> t.equals(in.section()))
                .findFirst()
                .orElseThrow(() -> ApiException.invalid("section", "Choose the section the field goes into."));
        // The label is compared with every field; no key is excepted.
        requireNewLabel(form, label, null);
        jdbi.useTransaction(h -> {
            // Both "text" and "longtext" fall to the default and become text questions; the widget
            // set below tells them apart.
            String datatype = switch (in.type()) {
                case "number" -> "numeric";
                case "yesno" -> "boolean";
                case "date" -> "date";
                case "choice", "choices" -> "coded";
                default -> "text";
            };
            // The question and the form change are written in one transaction, so if either fails,
            // neither is kept.
            String concept = lists.createQuestion(h, label, datatype, units, decimals, answers);
            ObjectNode changes = read(h, code);
            ObjectNode added = changes.withArray("added").addObject();
            added.put("section", section);
            // The new field refers only to the created concept; longtext and choices add a widget
            // and the wide flag, and other types add nothing.
            ObjectNode field = added.putObject("field").put("concept", concept);
            if ("longtext".equals(in.type())) {
                field.put("widget", "textarea").put("wide", true);
            } else if ("choices".equals(in.type())) {
                field.put("widget", "checkboxes").put("wide", true);
            }
            write(h, code, changes, userId);
            h.attach(AuditDao.class).log(Clock.now(), userId, "form_field_added", "form", code, label);
        });
        return detail(code);
    }

    /**
     * Removes a field the clinic added, as long as no record has a value for it. A shipped field
     * can only be hidden.
     */
    public FormDetail removeField(String code, String key, long userId) {
        // Called only so that an unknown form fails with not-found.
        form(code);
        jdbi.useTransaction(h -> {
            ObjectNode changes = read(h, code);
            ArrayNode added = changes.withArray("added");
            int at = -1;
            // The loop runs to the end, so if the key appears more than once, the last entry is
            // the one removed.
            for (int i = 0; i < added.size(); i++) {
                if (FormChanges.key(added.get(i).path("field")).equals(key)) {
                    at = i;
                }
            }
            if (at < 0) {
                throw ApiException.badRequest(
                        "This field comes with ClinicNest and cannot be removed. Hide it instead.");
            }
            // Only added fields reach this check; recorded counts the values held for the
            // question.
            if (MasterListService.recorded(h, key) > 0) {
                throw ApiException.badRequest(
                        "Records have a value for this field, so it cannot be removed. Hide it instead.");
            }
            added.remove(at);
            // The key also leaves "hidden", so no hidden flag is left for a field that is gone.
            toggle(changes.withArray("hidden"), key, false);
            write(h, code, changes, userId);
            // The question is deleted after the changes are written, inside the same transaction.
            lists.deleteQuestion(h, key);
            h.attach(AuditDao.class).log(Clock.now(), userId, "form_field_removed", "form", code, key);
        });
        return detail(code);
    }

    /** Shows every hidden field and section again. */
    public FormDetail showAll(String code, long userId) {
        form(code);
        // Only the two hidden lists are removed; labels, order, flags and added fields stay, and
        // the audit detail is null.
        change(code, userId, "form_reset", null, changes -> {
            changes.remove("hidden");
            changes.remove("hiddenSections");
        });
        return detail(code);
    }

    // --- plumbing --------------------------------------------------------------------

    private FormDefinition form(String code) {
        // Each edit starts here, so an unknown code fails with not-found before any check or
        // write.
        return forms.find(code).orElseThrow(() -> ApiException.notFound("Form not found."));
    }

    /** Reads, edits and writes back a form's changes in one transaction, and logs what changed. */
    private void change(String code, long userId, String action, String what,
                        Consumer<ObjectNode> work) {
        // The lambda edits the changes object in place; the upsert and audit entry run only if it
        // returns normally, and an exception from it rolls the transaction back.
        jdbi.useTransaction(h -> {
            ObjectNode changes = read(h, code);
            work.accept(changes);
            write(h, code, changes, userId);
            h.attach(AuditDao.class).log(Clock.now(), userId, action, "form", code, what);
        });
    }

    private ObjectNode read(Handle h, String code) {
        // A form with no form_change row starts from an empty object.
        return h.createQuery("SELECT changes FROM form_change WHERE form_code = :code")
                .bind("code", code).mapTo(String.class).findOne()
                .map(json -> {
                    try {
                        // The stored JSON must be an object or the cast fails; IOException is
                        // wrapped as UncheckedIOException so it can leave the lambda.
                        return (ObjectNode) mapper.readTree(json);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .orElseGet(mapper::createObjectNode);
    }

    private static void write(Handle h, String code, ObjectNode changes, long userId) {
        // An upsert keyed on form_code, so each form has at most one changes row; each write
        // replaces the whole object along with when and by whom it was written.
        h.createUpdate("INSERT INTO form_change (form_code, changes, updated_at, updated_by) VALUES (:code, :changes, :now, :user)\n"
                        + "ON CONFLICT (form_code) DO UPDATE SET changes = excluded.changes, updated_at = excluded.updated_at,\n"
                        + "    updated_by = excluded.updated_by")
                .bind("code", code).bind("changes", changes.toString())
                .bind("now", Clock.now()).bind("user", userId)
                .execute();
    }

    /** Adds or removes a value from a list in the changes, so no value appears in it twice. */
    private static void toggle(ArrayNode list, String value, boolean present) {
        // Walks backwards so a removal does not shift entries still to be checked, and every copy
        // goes. Example: ["a", "b", "a"] toggled "a" on gives ["b", "a"], and off gives ["b"].
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).asText().equals(value)) list.remove(i);
        }
        if (present) list.add(value);
    }

    /** What a field is, in the doctor's words. */
    private static String type(JsonNode field, ConceptView concept) {
        // A field with "concepts" or "computed" is named by that alone; otherwise the concept's
        // datatype and the widget decide. Example: a coded concept with widget "checkboxes" is
        // "Several choices", and with no concept found the datatype is "", giving "Text" or "Long
        // text".
        if (field.hasNonNull("concepts")) return "Right and left";
        if (field.hasNonNull("computed")) return "Calculated";
        String widget = field.path("widget").asText("");
        String datatype = concept == null ? "" : concept.datatype();
        return switch (datatype) {
            case "numeric" -> concept.units() == null ? "Number" : "Number (" + concept.units() + ")";
            case "boolean" -> "Yes / no";
            case "date" -> "Date";
            case "coded" -> "checkboxes".equals(widget) ? "Several choices" : "One choice";
            default -> "textarea".equals(widget) ? "Long text" : "Text";
        };
    }

    /**
     * Null or blank input becomes null; otherwise the ends are stripped and each run of whitespace
     * inside becomes one space.
     */
    private static String trim(String s) {
        return s == null || s.isBlank() ? null : s.strip().replaceAll("\\s+", " ");
    }
}
