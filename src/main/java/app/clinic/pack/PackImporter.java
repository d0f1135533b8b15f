/*
 * Imports each bundled pack into the vocabulary tables when the SHA-256 over its files differs
 * from the checksum stored in the pack table, doing each pack in its own transaction. An import
 * upserts the pack row, then concepts with their names, answers, set members, mappings and search
 * row, then drugs, then forms. Rows that the pack owns but its files no longer list are retired or
 * deactivated. The stored checksum is written as the last step, so a pack whose import rolls back
 * keeps its old checksum and is tried again on the next run. `Packs` supplies the pack list, raw
 * file bytes and parsed JSON.
 */
package app.clinic.pack;

import app.clinic.platform.Clock;

import com.fasterxml.jackson.databind.JsonNode;

import io.quarkus.runtime.StartupEvent;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.logging.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.core.statement.Update;

/** Idempotently loads the bundled packs into the vocabulary tables. */
@ApplicationScoped
public class PackImporter {

    private static final Logger LOG = Logger.getLogger(PackImporter.class);
    /**
     * Locale written on every `concept_name` row this importer creates.
     */
    private static final String LOCALE = "en";

    private final Jdbi jdbi;
    private final Packs packs;

    PackImporter(Jdbi jdbi, Packs packs) {
        this.jdbi = jdbi;
        this.packs = packs;
    }

    /** Runs at startup, importing any bundled pack that is new or whose files changed. */
    void onStart(@Observes StartupEvent event) {
        importChanged();
    }

    /** Imports every bundled pack whose files changed since it was last installed. */
    public void importChanged() {
        for (Packs.PackInfo pack : packs.bundled()) {
            List<String> files = files(pack);
            String checksum = checksum(pack.code(), files);
            // Null when the pack has no row yet; `checksum.equals(null)` is false, so a newly
            // bundled pack is always imported.
            String installed = jdbi.withHandle(h -> h.createQuery(
                            "SELECT checksum FROM pack WHERE code = :code")
                    .bind("code", pack.code()).mapTo(String.class).findOne().orElse(null));
            if (!checksum.equals(installed)) {
                long started = System.currentTimeMillis();
                // One transaction per pack: an exception rolls back that pack and propagates out
                // of the loop, so packs later in the bundled order are not imported in this run.
                jdbi.useTransaction(h -> importPack(h, pack, checksum));
                LOG.infof("Imported pack %s %s in %d ms", pack.code(), pack.version(),
                        System.currentTimeMillis() - started);
            }
        }
    }

    /** Every file that makes up a pack, manifest first. */
    private static List<String> files(Packs.PackInfo pack) {
        // Same order that `importPack` reads them: manifest, concept files, optional drugs file,
        // form files.
        List<String> files = new ArrayList<>();
        files.add("pack.json");
        // A missing `concepts` or `forms` array yields a missing node whose `forEach` adds
        // nothing.
        pack.json().path("concepts").forEach(f -> files.add(f.asText()));
        if (pack.json().hasNonNull("drugs")) {
            files.add(pack.json().path("drugs").asText());
        }
        pack.json().path("forms").forEach(f -> files.add(f.asText()));
        return files;
    }

    /** A SHA-256 over the concatenated bytes of every pack file. */
    private String checksum(String code, List<String> files) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String file : files) {
                // The bytes are fed in list order with no separator, so editing or reordering any
                // listed file, or the manifest, changes the digest; `bytes` throws on a missing
                // file before any database work.
                digest.update(packs.bytes(code + "/" + file));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private void importPack(Handle h, Packs.PackInfo pack, String checksum) {
        String now = Clock.now();
        // Ensures the pack row exists before concepts reference it; on conflict only version and
        // title change, so the old checksum and install time remain until the final update.
        h.createUpdate("""
                        INSERT INTO pack (code, version, title, checksum, installed_at)
                        VALUES (:code, :version, :title, '', :now)
                        ON CONFLICT (code) DO UPDATE SET version = excluded.version, title = excluded.title""")
                .bind("code", pack.code()).bind("version", pack.version()).bind("title", pack.title())
                .bind("now", now).execute();

        // Each concept file holds an array, flattened in file order, so `importConcepts` sees the
        // whole pack at once and references between files resolve.
        List<JsonNode> concepts = new ArrayList<>();
        for (JsonNode file : pack.json().path("concepts")) {
            packs.read(pack.code() + "/" + file.asText()).forEach(concepts::add);
        }
        // Concepts go first so that any concept-dependent data written afterwards already finds
        // them.
        importConcepts(h, pack.code(), concepts, now);

        if (pack.json().hasNonNull("drugs")) {
            importDrugs(h, pack.code(), packs.read(pack.code() + "/" + pack.json().path("drugs").asText()));
        }
        List<JsonNode> forms = new ArrayList<>();
        for (JsonNode file : pack.json().path("forms")) {
            forms.add(packs.read(pack.code() + "/" + file.asText()));
        }
        importForms(h, pack.code(), forms);

        // Writing the checksum last marks the import complete only if every step above succeeded
        // in this transaction.
        h.createUpdate("UPDATE pack SET checksum = :checksum, installed_at = :now WHERE code = :code")
                .bind("checksum", checksum).bind("now", now).bind("code", pack.code()).execute();
    }

    /**
     * Two passes: the first upserts every concept and records its id by code, so the second can
     * resolve answers and members that appear later in the pack; the second rebuilds each
     * concept's child rows.
     */
    private void importConcepts(Handle h, String pack, List<JsonNode> concepts, String now) {
        Map<String, Long> ids = new HashMap<>();
        for (JsonNode c : concepts) {
            // The upsert clears `retired` and reassigns `pack`, and `RETURNING id` gives the id
            // for both a new and an existing row; absent bounds bind as null, datatype defaults to
            // "none" and class to "misc".
            long id = h.createQuery("""
                            INSERT INTO concept (code, datatype, concept_class, units, low_absolute, low_critical, low_normal,
                                                 high_normal, high_critical, high_absolute, decimals, retired, pack, updated_at)
                            VALUES (:code, :datatype, :class, :units, :absLow, :critLow, :low, :high, :critHigh, :absHigh,
                                    :decimals, 0, :pack, :now)
                            ON CONFLICT (code) DO UPDATE SET datatype = excluded.datatype, concept_class = excluded.concept_class,
                                units = excluded.units, low_absolute = excluded.low_absolute, low_critical = excluded.low_critical,
                                low_normal = excluded.low_normal, high_normal = excluded.high_normal,
                                high_critical = excluded.high_critical, high_absolute = excluded.high_absolute,
                                decimals = excluded.decimals, retired = 0, pack = excluded.pack, updated_at = excluded.updated_at
                            RETURNING id""")
                    .bind("code", c.path("code").asText())
                    .bind("datatype", c.path("datatype").asText("none"))
                    .bind("class", c.path("class").asText("misc"))
                    .bind("units", text(c, "units"))
                    .bind("absLow", number(c, "absLow"))
                    .bind("critLow", number(c, "critLow"))
                    .bind("low", number(c, "low"))
                    .bind("high", number(c, "high"))
                    .bind("critHigh", number(c, "critHigh"))
                    .bind("absHigh", number(c, "absHigh"))
                    .bind("decimals", c.hasNonNull("decimals") ? c.path("decimals").asInt() : null)
                    .bind("pack", pack)
                    .bind("now", now)
                    .mapTo(Long.class).one();
            // A code listed twice maps to the same row; the later entry's values win.
            ids.put(c.path("code").asText(), id);
        }

        // Retires this pack's concepts that its files no longer list; the single placeholder keeps
        // the SQL `IN` list non-empty when the pack has no concepts.
        h.createUpdate("UPDATE concept SET retired = 1, updated_at = :now WHERE pack = :pack AND code NOT IN (<codes>)")
                .bind("now", now).bind("pack", pack)
                .bindList("codes", ids.isEmpty() ? List.of("") : List.copyOf(ids.keySet())).execute();

        for (JsonNode c : concepts) {
            long id = ids.get(c.path("code").asText());
            // Names and mappings are wholly replaced on each import; both table names are fixed
            // literals.
            for (String table : List.of("concept_name", "concept_mapping")) {
                h.execute("DELETE FROM " + table + " WHERE concept_id = ?", id);
            }

            List<Long> answerIds = new ArrayList<>();
            for (JsonNode answer : c.path("answers")) {
                // An unknown answer code throws and rolls back the whole pack.
                answerIds.add(conceptId(h, ids, answer.asText()));
            }
            // Only pack-managed answers (`own = 0`) no longer listed are removed; rows with other
            // `own` values survive re-import.
            h.createUpdate("DELETE FROM concept_answer WHERE question_id = :id AND own = 0 AND answer_id NOT IN (<answers>)")
                    .bind("id", id).bindList("answers", answerIds.isEmpty() ? List.of(-1L) : answerIds).execute();
            h.execute("DELETE FROM concept_set_member WHERE set_id = ?", id);
            // The search row uses the concept id as its rowid, so it is deleted and rewritten at
            // the end of this loop.
            h.execute("DELETE FROM concept_fts WHERE rowid = ?", id);

            // Collects the search names in order name, short, synonyms without repeats: name
            // "Weight", short "Wt", synonym "Weight" gives "Weight | Wt".
            Set<String> names = new LinkedHashSet<>();
            names.add(c.path("name").asText());
            name(h, id, "name", c.path("name").asText());
            if (c.hasNonNull("short")) {
                name(h, id, "short", c.path("short").asText());
                names.add(c.path("short").asText());
            }
            for (JsonNode synonym : c.path("synonyms")) {
                name(h, id, "synonym", synonym.asText());
                names.add(synonym.asText());
            }

            int sort = 0;
            // Sort starts at 0 in listed order; on conflict `own` is reset to 0, so an answer the
            // pack now lists becomes pack-managed.
            for (long answerId : answerIds) {
                h.execute("""
                        INSERT INTO concept_answer (question_id, answer_id, sort) VALUES (?, ?, ?)
                        ON CONFLICT (question_id, answer_id) DO UPDATE SET sort = excluded.sort, own = 0""",
                        id, answerId, sort++);
            }
            sort = 0;
            for (JsonNode member : c.path("members")) {
                h.execute("INSERT INTO concept_set_member (set_id, member_id, sort) VALUES (?, ?, ?)",
                        id, conceptId(h, ids, member.asText()), sort++);
            }

            List<String> codes = new ArrayList<>();
            // `mappings` is an object from source to code; each code is also gathered for the
            // search row.
            c.path("mappings").fields().forEachRemaining(m -> {
                h.execute("INSERT INTO concept_mapping (concept_id, source, code) VALUES (?, ?, ?)",
                        id, m.getKey(), m.getValue().asText());
                codes.add(m.getValue().asText());
            });

            h.execute("INSERT INTO concept_fts (rowid, names, codes) VALUES (?, ?, ?)",
                    id, String.join(" | ", names), String.join(" ", codes));
        }
    }

    /**
     * A row conflicting with an existing one is skipped instead of failing the import.
     */
    private static void name(Handle h, long conceptId, String kind, String name) {
        h.execute("INSERT INTO concept_name (concept_id, locale, kind, name) VALUES (?, ?, ?, ?)"
                + " ON CONFLICT DO NOTHING", conceptId, LOCALE, kind, name);
    }

    /** Resolves a concept reference by code, failing on an unknown code. */
    private static long conceptId(Handle h, Map<String, Long> ids, String code) {
        // The current pack's map is checked first; otherwise any concept already in the table
        // matches, such as one from a pack imported earlier in the bundled order.
        Long id = ids.get(code);
        if (id == null) {
            id = h.createQuery("SELECT id FROM concept WHERE code = :code")
                    .bind("code", code).mapTo(Long.class).findOne()
                    .orElseThrow(() -> new IllegalStateException("Pack refers to unknown concept " + code));
        }
        return id;
    }

    /**
     * Drugs are upserted by code, but the `WHERE drug.edited = 0` clause leaves rows marked edited
     * untouched.
     */
    private static void importDrugs(Handle h, String pack, JsonNode drugs) {
        List<String> codes = new ArrayList<>();
        for (JsonNode d : drugs) {
            h.createUpdate("""
                            INSERT INTO drug (code, name, generic, dosage_form, strength, route, dose, dose_unit, frequency,
                                              duration, instructions, pack, active)
                            VALUES (:code, :name, :generic, :dosageForm, :strength, :route, :dose, :doseUnit, :frequency,
                                    :duration, :instructions, :pack, 1)
                            ON CONFLICT (code) DO UPDATE SET name = excluded.name, generic = excluded.generic,
                                dosage_form = excluded.dosage_form, strength = excluded.strength, route = excluded.route,
                                dose = excluded.dose, dose_unit = excluded.dose_unit, frequency = excluded.frequency,
                                duration = excluded.duration, instructions = excluded.instructions
                            WHERE drug.edited = 0""")
                    .bind("code", d.path("code").asText()).bind("name", d.path("name").asText())
                    .bind("generic", text(d, "generic")).bind("dosageForm", text(d, "dosageForm"))
                    .bind("strength", text(d, "strength")).bind("route", text(d, "route"))
                    .bind("dose", text(d, "dose")).bind("doseUnit", text(d, "doseUnit"))
                    .bind("frequency", text(d, "frequency")).bind("duration", text(d, "duration"))
                    .bind("instructions", text(d, "instructions")).bind("pack", pack).execute();
            codes.add(d.path("code").asText());
        }
        // The conflict update never sets pack or active, so this step claims and activates every
        // listed drug, edited ones included.
        h.createUpdate("UPDATE drug SET pack = :pack, active = 1 WHERE code IN (<codes>)")
                .bind("pack", pack).bindList("codes", codes.isEmpty() ? List.of("") : codes).execute();
        // Drugs of this pack absent from the file are deactivated, not deleted.
        h.createUpdate("UPDATE drug SET active = 0 WHERE pack = :pack AND code NOT IN (<codes>)")
                .bind("pack", pack).bindList("codes", codes.isEmpty() ? List.of("") : codes).execute();
    }

    /**
     * Each form stores its whole JSON as `definition`; version defaults to 1 and sort to 0, and
     * the upsert reactivates the form.
     */
    private static void importForms(Handle h, String pack, List<JsonNode> forms) {
        List<String> codes = new ArrayList<>();
        for (JsonNode f : forms) {
            h.createUpdate("""
                            INSERT INTO form (code, version, title, definition, pack, sort, active)
                            VALUES (:code, :version, :title, :definition, :pack, :sort, 1)
                            ON CONFLICT (code) DO UPDATE SET version = excluded.version, title = excluded.title,
                                definition = excluded.definition, pack = excluded.pack, sort = excluded.sort, active = 1""")
                    .bind("code", f.path("code").asText()).bind("version", f.path("version").asInt(1))
                    .bind("title", f.path("title").asText()).bind("definition", f.toString())
                    .bind("pack", pack).bind("sort", f.path("sort").asInt(0)).execute();
            codes.add(f.path("code").asText());
        }
        // Forms of this pack that its files no longer list are deactivated.
        h.createUpdate("UPDATE form SET active = 0 WHERE pack = :pack AND code NOT IN (<codes>)")
                .bind("pack", pack).bindList("codes", codes.isEmpty() ? List.of("") : codes).execute();
    }

    private static String text(JsonNode node, String field) {
        // Missing, null or blank text becomes null, so optional columns get SQL NULL instead of an
        // empty string.
        String value = node.path(field).asText(null);
        return value == null || value.isBlank() ? null : value;
    }

    private static Double number(JsonNode node, String field) {
        // Missing or null becomes null; Jackson's `asDouble` turns non-numeric text into 0.0.
        return node.hasNonNull(field) ? node.path(field).asDouble() : null;
    }
}
