package app.clinic.concept;

import app.clinic.pack.Packs;
import app.clinic.platform.Db;
import app.clinic.setting.ClinicProfile;

import jakarta.enterprise.context.ApplicationScoped;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * Finds concepts by name, keyword, or code, and loads concept details.
 *
 * <p>A query is split into terms and matched as word prefixes: FTS5 prefix search on SQLite,
 * a word-start regular expression on Postgres. Results are ranked by how often this clinic has
 * used the concept as a diagnosis, then by {@code bm25} on SQLite or by shortest name list on
 * Postgres.</p>
 *
 * <p>Search results come from offered packs, plus any concept already used in a diagnosis.</p>
 */
@ApplicationScoped
public class ConceptService {

    /** The UI locale. */
    private static final String LOCALE = "en";

    private final Jdbi jdbi;
    private final Db db;
    private final Packs packs;
    private final ClinicProfile profile;

    ConceptService(Jdbi jdbi, Db db, Packs packs, ClinicProfile profile) {
        this.db = db;
        this.jdbi = jdbi;
        this.packs = packs;
        this.profile = profile;
    }

    /**
     * Shows data in the clinic's own units. Temperature is stored in Celsius and converted to
     * Fahrenheit, with one decimal, for clinics whose country uses it; every other concept
     * passes through untouched.
     */
    private ConceptView inClinicUnits(ConceptView c) {
        // Returns the same instance unless the concept is the temperature one and the clinic's
        // country also uses Fahrenheit.
        if (!TEMPERATURE.equals(c.code()) || !profile.country().fahrenheit()) {
            return c;
        }
        // Units become °F and decimals is forced to 1 to match the rounding in toFahrenheit. Every
        // limit is converted, and null limits stay null.
        return new ConceptView(c.id(), c.code(), c.name(), c.shortName(), c.datatype(),
                c.conceptClass(), "°F", toFahrenheit(c.lowAbsolute()),
                toFahrenheit(c.lowCritical()), toFahrenheit(c.lowNormal()),
                toFahrenheit(c.highNormal()), toFahrenheit(c.highCritical()),
                toFahrenheit(c.highAbsolute()), 1, c.retired(),
                c.answers(), c.mappings());
    }

    /** Celsius to Fahrenheit, rounded to one decimal. */
    public static Double toFahrenheit(Double celsius) {
        // Rounds to tenths, so 37.0 gives 98.6 and 38.5 gives 101.3. A null input returns null, so
        // an unset limit stays unset.
        return celsius == null ? null
                : Math.round((celsius * 9.0 / 5.0 + 32.0) * 10.0) / 10.0;
    }

    /** Code of the temperature concept, converted for display. */
    public static final String TEMPERATURE = "core:temperature";

    /** A search hit: enough to render a row, with the ICD-10 code and the name that matched. */
    public record ConceptHit(String code, String name, String conceptClass,
                             String icd10, String matchedName) {}

    /** One concept's full detail. */
    public Optional<ConceptView> get(String code) {
        // byCodes leaves out codes with no row, so an unknown code yields an empty Optional.
        return Optional.ofNullable(byCodes(List.of(code)).get(code));
    }

    /**
     * A set of concepts at once, keyed by code. A fixed number of queries is run, so the cost
     * in round trips does not grow with the number asked for.
     */
    public Map<String, ConceptView> byCodes(Collection<String> codes) {
        // Returning early avoids binding an empty list, which would make the IN clause invalid
        // SQL.
        if (codes.isEmpty()) {
            return Map.of();
        }
        // Codes are resolved to ids first. Codes with no matching row drop out of the result.
        return jdbi.withHandle(h -> load(h, h.createQuery("SELECT id FROM concept WHERE code IN (<codes>)")
                .bindList("codes", List.copyOf(codes))
                .mapTo(Long.class).list()));
    }

    /**
     * Runs four queries whatever the number of ids and keys each result by code, after unit
     * conversion. An empty id list returns at once for the same IN-list reason as byCodes.
     */
    private Map<String, ConceptView> load(Handle h, List<Long> ids) {
        if (ids.isEmpty()) {
            return Map.of();
        }
        // Preferred and short names; synonyms are left out.
        Map<Long, String[]> names = new HashMap<>(); // [name, short]
        h.createQuery("SELECT concept_id, kind, name FROM concept_name "
                        + "WHERE concept_id IN (<ids>) AND locale = :locale AND kind <> 'synonym'")
                .bindList("ids", ids).bind("locale", LOCALE)
                .map((rs, ctx) -> {
                    // Slot 0 holds kind 'name' and slot 1 anything else, which here can only be
                    // 'short'. If a kind has several rows, the last one read wins.
                    String[] n = names.computeIfAbsent(rs.getLong(1), k -> new String[2]);
                    n[rs.getString(2).equals("name") ? 0 : 1] = rs.getString(3);
                    // The mapper fills names as a side effect, and the returned list of nulls is
                    // discarded.
                    return null;
                }).list();

        Map<Long, List<ConceptView.Answer>> answers = new HashMap<>();
        // Retired answers are dropped and hidden ones kept with their flag. Ordering by question,
        // then sort, puts each list in its set order as rows are appended.
        h.createQuery("SELECT a.question_id, c.id, c.code,\n"
                        + "       (SELECT name FROM concept_name WHERE concept_id = c.id AND locale = :locale AND kind = 'name'),\n"
                        + "       (SELECT name FROM concept_name WHERE concept_id = c.id AND locale = :locale AND kind = 'short'),\n"
                        + "       a.hidden\n"
                        + "FROM concept_answer a JOIN concept c ON c.id = a.answer_id\n"
                        + "WHERE a.question_id IN (<ids>) AND c.retired = 0\n"
                        + "ORDER BY a.question_id, a.sort")
                .bindList("ids", ids).bind("locale", LOCALE)
                .map((rs, ctx) -> answers.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>())
                        .add(new ConceptView.Answer(rs.getLong(2), rs.getString(3),
                                rs.getString(4), rs.getString(5), rs.getInt(6) != 0)))
                .list();

        Map<Long, Map<String, String>> mappings = new HashMap<>();
        // One code per source. A second row for the same source replaces the first, while the
        // LinkedHashMap keeps first-seen source order.
        h.createQuery("SELECT concept_id, source, code FROM concept_mapping WHERE concept_id IN (<ids>)")
                .bindList("ids", ids)
                .map((rs, ctx) -> mappings.computeIfAbsent(rs.getLong(1), k -> new LinkedHashMap<>())
                        .put(rs.getString(2), rs.getString(3)))
                .list();

        Map<String, ConceptView> result = new LinkedHashMap<>();
        h.createQuery("SELECT id, code, datatype, concept_class, units, low_absolute, low_critical,"
                        + " low_normal, high_normal,\n"
                        + "       high_critical, high_absolute, decimals, retired\n"
                        + "FROM concept WHERE id IN (<ids>)")
                .bindList("ids", ids)
                .map((rs, ctx) -> {
                    long id = rs.getLong("id");
                    // Without any name row, the code stands in as the name and the short name is
                    // null.
                    String[] n = names.getOrDefault(id, new String[]{rs.getString("code"), null});
                    // getInt reads SQL NULL as 0, so decimals is checked with getObject first to
                    // keep "not set" distinct from zero places.
                    return new ConceptView(id, rs.getString("code"), n[0], n[1],
                            rs.getString("datatype"), rs.getString("concept_class"),
                            rs.getString("units"),
                            dbl(rs, "low_absolute"), dbl(rs, "low_critical"), dbl(rs, "low_normal"),
                            dbl(rs, "high_normal"), dbl(rs, "high_critical"), dbl(rs, "high_absolute"),
                            rs.getObject("decimals") == null ? null : rs.getInt("decimals"),
                            rs.getBoolean("retired"),
                            answers.getOrDefault(id, List.of()),
                            mappings.getOrDefault(id, Map.of()));
                })
                .forEach(c -> result.put(c.code(), inClinicUnits(c)));
        return result;
    }

    /**
     * getDouble returns 0 for SQL NULL. wasNull tells them apart, so a missing limit is null
     * rather than a limit of 0.
     */
    private static Double dbl(ResultSet rs, String column) throws SQLException {
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Search. An empty query returns the clinic's most frequently diagnosed concepts within the
     * class.
     */
    public List<ConceptHit> search(String query, String conceptClass, int limit) {
        // Null input, blank input or input with no letters or digits gives an empty match and
        // falls back to the frequent list.
        String match = ftsQuery(query);
        if (match.isEmpty()) {
            return frequent(conceptClass, limit);
        }
        // Only fixed fragments are spliced in with replace, and typed text reaches the query only
        // through binds. Candidates come from offered packs or are already in a non-voided
        // diagnosis, and a null class matches every class. Usage count always ranks first and the
        // backend rank second.
        return jdbi.withHandle(h -> h.createQuery(
                        ("SELECT c.code,\n"
                                + "       (SELECT name FROM concept_name WHERE concept_id = c.id AND locale = :locale AND kind = 'name') AS name,\n"
                                + "       c.concept_class,\n"
                                + "       (SELECT code FROM concept_mapping WHERE concept_id = c.id AND source = 'ICD-10') AS icd10,\n"
                                + "       f.names\n"
                                + "FROM concept_fts f JOIN concept c ON c.id = f.rowid\n"
                                + "WHERE <matches> AND c.retired = 0 AND c.hidden = 0\n"
                                + "  AND (c.pack IN (<packs>) OR EXISTS (SELECT 1 FROM diagnosis u WHERE u.concept_id = c.id AND u.voided = 0))\n"
                                + "  AND (cast(:class AS text) IS NULL OR c.concept_class = :class)\n"
                                + "ORDER BY (SELECT count(*) FROM diagnosis d WHERE d.concept_id = c.id AND d.voided = 0) DESC,\n"
                                + "         <rank>\n"
                                + "LIMIT :limit")
                        .replace("<matches>", db.postgres()
                                ? "(f.names || ' ' || f.codes) ~* :match"
                                : "concept_fts MATCH :match")
                        // Among concepts used equally often, Postgres puts shorter name lists
                        // first; SQLite uses the FTS5 bm25 rank.
                        .replace("<rank>", db.postgres()
                                ? "length(f.names), f.names"
                                : "bm25(concept_fts)"))
                        .bind("match", db.postgres() ? wordStartPattern(query) : match)
                        .bindList("packs", packs.offered())
                        .bind("class", conceptClass).bind("locale", LOCALE).bind("limit", limit)
                        .map((rs, ctx) -> new ConceptHit(rs.getString(1), rs.getString(2),
                                rs.getString(3), rs.getString(4),
                                matchedName(rs.getString(2), rs.getString(5), query)))
                        .list());
    }

    /**
     * Lists only concepts with at least one non-voided diagnosis, from any pack, most used first.
     * Nothing was typed, so no matched name is given.
     */
    private List<ConceptHit> frequent(String conceptClass, int limit) {
        return jdbi.withHandle(h -> h.createQuery(
                        "SELECT c.code,\n"
                                + "       (SELECT name FROM concept_name WHERE concept_id = c.id AND locale = :locale AND kind = 'name'),\n"
                                + "       c.concept_class,\n"
                                + "       (SELECT code FROM concept_mapping WHERE concept_id = c.id AND source = 'ICD-10')\n"
                                + "FROM diagnosis d JOIN concept c ON c.id = d.concept_id\n"
                                + "WHERE d.voided = 0 AND c.retired = 0 AND c.hidden = 0 AND (:class IS NULL OR c.concept_class = :class)\n"
                                + "GROUP BY c.id ORDER BY count(*) DESC LIMIT :limit")
                .bind("class", conceptClass).bind("locale", LOCALE).bind("limit", limit)
                .map((rs, ctx) -> new ConceptHit(rs.getString(1), rs.getString(2),
                        rs.getString(3), rs.getString(4), null))
                .list());
    }

    /**
     * The name a match was made on, when the preferred name does not contain the first typed
     * word: the first of the concept's {@code " | "}-separated names that does.
     */
    private static String matchedName(String name, String allNames, String query) {
        // Only the first typed word is checked, so for "hern ing" a name containing "hern" is
        // enough.
        String first = query.trim().toLowerCase().split("\\s+")[0];
        // Null means the preferred name already shows the match, or there is no preferred name to
        // compare.
        if (name != null && !name.toLowerCase().contains(first)) {
            for (String n : allNames.split(" \\| ")) {
                if (n.toLowerCase().contains(first)) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * A Postgres regular expression requiring each typed word to begin a word somewhere in the
     * concept's names or codes, in any order.
     */
    static String wordStartPattern(String q) {
        // "Ute hern" becomes ^(?=.*\mute)(?=.*\mhern). There is one lookahead per word, so word
        // order is free, and \m anchors each word at a word start. Case is ignored by the ~*
        // operator.
        var pattern = new StringBuilder("^");
        // Splits exactly as ftsQuery does, so both backends see the same terms. Search only gets
        // here when ftsQuery found a term, so the pattern is never a bare ^ matching everything.
        for (String word : q.toLowerCase().split("[^\\p{L}\\p{N}.]+")) {
            word = word.replaceAll("^\\.+|\\.+$", "");
            if (!word.isEmpty()) {
                // Inner dots are escaped so that a code such as s72.0 matches literally instead of
                // any character.
                pattern.append("(?=.*\\m").append(word.replace(".", "\\.")).append(')');
            }
        }
        return pattern.toString();
    }

    /**
     * Turns free text into an FTS5 prefix query: {@code Ute hern} becomes {@code "ute"* "hern"*}.
     * Quoting each token neutralises FTS5 syntax so arbitrary user input cannot error the query,
     * and the trailing {@code *} makes it a prefix match for search-as-you-type.
     */
    static String ftsQuery(String q) {
        if (q == null) {
            return "";
        }
        var terms = new ArrayList<String>();
        // Anything but letters, digits and dots separates words, so quotes and FTS5 operators
        // never reach a term and cannot break its quoting.
        for (String word : q.toLowerCase().split("[^\\p{L}\\p{N}.]+")) {
            // Leading and trailing dots are stripped so that "diab." still searches "diab". Inner
            // dots stay for codes like S72.0.
            word = word.replaceAll("^\\.+|\\.+$", "");
            if (!word.isEmpty()) {
                terms.add("\"" + word + "\"*");
            }
        }
        // FTS5 treats space-separated terms as AND, so every word must match as a prefix.
        return String.join(" ", terms);
    }
}
