/*
 * Manages the practice's editable diagnosis list and the answer lists of coded questions, all
 * stored as concept rows plus their names, ICD-10 mappings, full-text rows and question–answer
 * links. Public read methods build records from joined queries labelled with pack titles; each
 * write method runs its checks and changes in one Jdbi transaction, audits the change, then
 * re-reads the affected record. Rows the practice authored carry the pack {@code own} and may be
 * renamed or deleted; others can only have their hidden flag toggled. The question methods take
 * the caller's handle, so they join the caller's transaction instead of opening one.
 */
package app.clinic.concept;

import app.clinic.audit.AuditDao;
import app.clinic.pack.Packs;
import app.clinic.platform.ApiException;
import app.clinic.platform.Clock;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * The things a doctor customises about their practice: the <strong>diagnoses</strong> on offer and the
 * <strong>answers</strong> to a coded observation question.
 * Both are concepts in the knowledge store: a concept carries a class, names, and optionally codes.
 *
 * <p>Everything here distinguishes what comes with ClinicNest from what the doctor added. Doctor-authored
 * rows carry the pack {@code own} and {@code own:} codes; doctors may rename and delete those rows.
 * Shipped rows can only be hidden. Where the doctor adds an answer to a bundled question, the question
 * stays bundled but the answer is doctor-owned.
 *
 * <p>The titles of the bundled term <em>packs</em> are what {@code source} shows.
 *
 * <p>Codes: {@code own:dx-headache}, {@code own:ans-right-ear}.
 */
@ApplicationScoped
public class MasterListService {

    /**
     * Pack value stored on every concept created here; ownConcept compares against it to decide
     * whether a row may be edited, and diagnoses() uses it to set the own flag and to leave source
     * null.
     */
    static final String OWN = "own";

    /** Locale of every name read and written here. */
    private static final String LOCALE = "en";
    /**
     * Upper bound for diagnosis names and each synonym, counted in Java chars after trimming.
     */
    private static final int MAX_NAME_LENGTH = 120;

    private final Jdbi jdbi;
    private final Packs packs;

    /**
     * Both collaborators are held for the bean's lifetime; packs supplies the bundled titles and
     * the list of pack codes on offer that the queries filter by.
     */
    MasterListService(Jdbi jdbi, Packs packs) {
        this.jdbi = jdbi;
        this.packs = packs;
    }

    /** {@code own} is true for the practice's own rows; {@code source} is the pack title, null for own rows. */
    public record Diagnosis(String code, String name, String icd10, List<String> synonyms,
                            String source, boolean own, boolean hidden, int used) {}

    /**
     * Raw form input; checked() returns a normalised copy with trimmed text, an upper-case or null
     * ICD-10 code and a deduplicated synonym list.
     */
    public record DiagnosisInput(String name, String icd10, List<String> synonyms) {}

    /** {@code source}, like a diagnosis's, is the title of the pack that brought this list. */
    public record AnswerList(String code, String name, String source, int answers, int own, int hidden) {}

    /**
     * One answer as list() shows it: own mirrors the link's own flag, and used counts non-voided
     * observations of this question holding this answer.
     */
    public record ListAnswer(String code, String name, boolean own, boolean hidden, int used) {}

    public record AnswerListDetail(String code, String name, String source, List<ListAnswer> answers) {}

    public record AnswerInput(String name) {}

    /** Pack code → title, for labelling where a diagnosis came from. */
    private Map<String, String> titles() {
        // Insertion order follows packs.bundled(); a repeated pack code keeps the title seen last.
        // Callers fall back to the raw pack code when a pack has no entry here.
        Map<String, String> t = new LinkedHashMap<>();
        packs.bundled().forEach(p -> t.put(p.code(), p.title()));
        return t;
    }

    // ---- diagnoses ---------------------------------------------------------------------------------

    /** Every live diagnosis from a pack on offer, plus any other one still given to a patient,
     *  with its synonyms and ICD-10 code. */
    public List<Diagnosis> diagnoses() {
        // Titles are read before the handle opens, so the pack lookup happens outside the database
        // work.
        var titles = titles();
        return jdbi.withHandle(h -> {
            // One query for all synonyms, not one per row.
            Map<Long, List<String>> synonyms = new LinkedHashMap<>();
            // The mapper's return value is discarded: it fills the synonyms map as a side effect,
            // and list() is needed only to drive the iteration. Because of the ORDER BY, each
            // diagnosis's synonyms come out alphabetically.
            h.createQuery("""
                    SELECT n.concept_id, n.name FROM concept_name n JOIN concept c ON c.id = n.concept_id
                    WHERE c.concept_class = 'diagnosis' AND n.locale = :locale AND n.kind = 'synonym' ORDER BY n.name
                    """).bind("locale", LOCALE)
                    .map((rs, ctx) -> synonyms.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>()).add(rs.getString(2)))
                    .list();
            // Hidden diagnoses are included, and so are ones from packs not on offer when a
            // non-voided diagnosis still points at them. For example a pack-only row nobody uses
            // is left out, while the same row used once stays with used = 1.
            return h.createQuery("""
                    SELECT c.id, c.code, n.name,
                           (SELECT code FROM concept_mapping WHERE concept_id = c.id AND source = 'ICD-10'),
                           c.pack, c.hidden,
                           (SELECT count(*) FROM diagnosis d WHERE d.concept_id = c.id AND d.voided = 0)
                    FROM concept c JOIN concept_name n ON n.concept_id = c.id AND n.locale = :locale AND n.kind = 'name'
                    WHERE c.concept_class = 'diagnosis' AND c.retired = 0
                      AND (c.pack IN (<packs>) OR EXISTS (SELECT 1 FROM diagnosis u WHERE u.concept_id = c.id AND u.voided = 0))
                    ORDER BY lower(n.name)
                    """)
                    .bind("locale", LOCALE).bindList("packs", packs.offered())
                    .map((rs, ctx) -> new Diagnosis(rs.getString(2), rs.getString(3), rs.getString(4),
                            synonyms.getOrDefault(rs.getLong(1), List.of()),
                            OWN.equals(rs.getString(5)) ? null : titles.getOrDefault(rs.getString(5), rs.getString(5)),
                            OWN.equals(rs.getString(5)), rs.getInt(6) != 0, rs.getInt(7)))
                    .list();
        });
    }

    /**
     * Validation runs before the transaction opens, so bad input never touches the database; the
     * new row is then looked up again through diagnoses(), after the commit.
     */
    public Diagnosis addDiagnosis(DiagnosisInput in, long userId) {
        var d = checked(in);
        String code = jdbi.inTransaction(h -> {
            // Passing null as the excepted code means no existing row is exempt from the
            // duplicate-name check.
            requireNewName(h, "diagnosis", d.name(), null);
            // A name such as "Otitis media (left)" gives the base code own:dx-otitis-media-left,
            // and freeCode appends -2, -3 and so on if that is already in use.
            String c = freeCode(h, "own:dx-" + slug(d.name()));
            long id = insertConcept(h, c, "diagnosis", "none");
            writeDiagnosis(h, id, d);
            h.attach(AuditDao.class).log(Clock.now(), userId, "diagnosis_added", "concept", c, d.name());
            return c;
        });
        return diagnosis(code);
    }

    /** Doctor-owned rows only; names, synonyms and mapping are rewritten whole. */
    public Diagnosis updateDiagnosis(String code, DiagnosisInput in, long userId) {
        // ownConcept runs first, so a bundled or unknown code fails before the name check;
        // requireNewName then excludes this row's own code, so keeping the same name or changing
        // only its case passes.
        var d = checked(in);
        jdbi.useTransaction(h -> {
            long id = ownConcept(h, code, "diagnosis");
            requireNewName(h, "diagnosis", d.name(), code);
            // All names, including synonyms, and the ICD-10 mapping are deleted so writeDiagnosis
            // can insert the new set from scratch; the full-text row is keyed by the concept id
            // and is replaced the same way.
            for (String table : List.of("concept_name", "concept_mapping"))
                h.execute("DELETE FROM " + table + " WHERE concept_id = ?", id);
            h.execute("DELETE FROM concept_fts WHERE rowid = ?", id);
            writeDiagnosis(h, id, d);
            h.attach(AuditDao.class).log(Clock.now(), userId, "diagnosis_changed", "concept", code, d.name());
        });
        return diagnosis(code);
    }

    /**
     * Unlike update and delete, there is no ownership check here, so bundled and own diagnoses can
     * both be hidden or shown again.
     */
    public Diagnosis hideDiagnosis(String code, boolean hidden, long userId) {
        jdbi.useTransaction(h -> {
            int n = h.createUpdate("UPDATE concept SET hidden = :hidden, updated_at = :now "
                            + "WHERE code = :code AND concept_class = 'diagnosis' AND retired = 0")
                    .bind("hidden", hidden ? 1 : 0).bind("now", Clock.now()).bind("code", code).execute();
            // No row matched: the code is unknown, belongs to another class, or the concept is
            // retired.
            if (n == 0) throw ApiException.notFound("Diagnosis not found.");
            h.attach(AuditDao.class).log(Clock.now(), userId, hidden ? "diagnosis_hidden" : "diagnosis_shown",
                    "concept", code, null);
        });
        return diagnosis(code);
    }

    /** Doctor-owned rows only, and only if no patient was ever given one; those can only be hidden. */
    public void deleteDiagnosis(String code, long userId) {
        // ownConcept rejects bundled rows before the usage count is taken.
        jdbi.useTransaction(h -> {
            long id = ownConcept(h, code, "diagnosis");
            // This count does not filter on voided, so a diagnosis that was given and later voided
            // still blocks deletion.
            if (h.createQuery("SELECT count(*) FROM diagnosis WHERE concept_id = :id")
                    .bind("id", id).mapTo(Integer.class).one() > 0)
                throw ApiException.badRequest("This diagnosis was given to a patient, so it cannot be deleted. "
                        + "Hide it instead.");
            deleteConcept(h, id);
            h.attach(AuditDao.class).log(Clock.now(), userId, "diagnosis_deleted", "concept", code, null);
        });
    }

    /**
     * Rebuilds the whole list and picks the matching code, so the returned record has the same
     * source label and counts as the list view. The write is already committed when this runs, so
     * a not-found here does not undo it.
     */
    private Diagnosis diagnosis(String code) {
        return diagnoses().stream()
                .filter(d -> d.code().equals(code))
                .findFirst()
                .orElseThrow(() -> ApiException.notFound("Diagnosis not found."));
    }

    /**
     * Example: a name of "  Sore   throat " becomes "Sore throat", and an ICD-10 entry of "h40.1"
     * becomes "H40.1" and passes the pattern, while "H401" is rejected.
     */
    private static DiagnosisInput checked(DiagnosisInput in) {
        String name = in == null ? null : trim(in.name());
        if (name == null) throw ApiException.invalid("name", "Enter the diagnosis.");
        if (name.length() > MAX_NAME_LENGTH)
            throw ApiException.invalid("name", "At most " + MAX_NAME_LENGTH + " characters.");
        String icd = trim(in.icd10());
        if (icd != null) {
            icd = icd.toUpperCase(Locale.ROOT);
            // The pattern requires one letter and two digits, optionally followed by a dot and one
            // to four digits or letters.
            if (!icd.matches("[A-Z][0-9]{2}(\\.[0-9A-Z]{1,4})?"))
                throw ApiException.invalid("icd10", "An ICD-10 code looks like H40.1 or J03 – or leave it empty.");
        }
        Set<String> synonyms = new LinkedHashSet<>();
        if (in.synonyms() != null) for (String s : in.synonyms()) {
            String sn = trim(s);
            // Blank synonyms and ones equal to the name, ignoring case, are skipped quietly
            // instead of rejected.
            if (sn == null || sn.equalsIgnoreCase(name)) continue;
            if (sn.length() > MAX_NAME_LENGTH)
                throw ApiException.invalid("synonyms", "At most " + MAX_NAME_LENGTH + " characters each.");
            // The set drops exact repeats while keeping first-seen order; repeats that differ only
            // in case both stay.
            synonyms.add(sn);
        }
        return new DiagnosisInput(name, icd, List.copyOf(synonyms));
    }

    /**
     * Writes rows only and never deletes, so callers must clear old names, mapping and full-text
     * row first, as updateDiagnosis does.
     */
    private static void writeDiagnosis(Handle h, long id, DiagnosisInput d) {
        name(h, id, "name", d.name());
        List<String> names = new ArrayList<>(List.of(d.name()));
        for (String s : d.synonyms()) {
            name(h, id, "synonym", s);
            names.add(s);
        }
        if (d.icd10() != null)
            h.execute("INSERT INTO concept_mapping (concept_id, source, code) VALUES (?, 'ICD-10', ?)", id, d.icd10());
        // The search row joins the name and synonyms with " | ", e.g. "Sore throat | Pharyngitis",
        // and stores an empty codes value when there is no ICD-10 code.
        h.execute("INSERT INTO concept_fts (rowid, names, codes) VALUES (?, ?, ?)",
                id, String.join(" | ", names), d.icd10() == null ? "" : d.icd10());
    }

    // ---- answer lists ------------------------------------------------------------------------------

    public List<AnswerList> lists() {
        // The packs local shadows the field and holds the offered pack codes bound into the IN
        // list below.
        var titles = titles();
        var packs = this.packs.offered();
        // Only non-retired coded questions from offered packs with at least one answer link are
        // listed. The three counts are visible live answers, own links whatever their state, and
        // hidden live answers, so answers + hidden can differ from the own count.
        return jdbi.withHandle(h -> h.createQuery("""
                        SELECT c.code, n.name, c.pack,
                               (SELECT count(*) FROM concept_answer a JOIN concept x ON x.id = a.answer_id
                                WHERE a.question_id = c.id AND x.retired = 0 AND a.hidden = 0),
                               (SELECT count(*) FROM concept_answer a WHERE a.question_id = c.id AND a.own = 1),
                               (SELECT count(*) FROM concept_answer a JOIN concept x ON x.id = a.answer_id
                                WHERE a.question_id = c.id AND x.retired = 0 AND a.hidden = 1)
                        FROM concept c JOIN concept_name n ON n.concept_id = c.id AND n.locale = :locale AND n.kind = 'name'
                        WHERE c.datatype = 'coded' AND c.retired = 0 AND c.pack IN (<packs>)
                          AND EXISTS (SELECT 1 FROM concept_answer a WHERE a.question_id = c.id)
                        ORDER BY lower(n.name)
                        """)
                .bind("locale", LOCALE).bindList("packs", packs)
                .map((rs, ctx) -> new AnswerList(rs.getString(1), rs.getString(2),
                        titles.getOrDefault(rs.getString(3), rs.getString(3)),
                        rs.getInt(4), rs.getInt(5), rs.getInt(6)))
                .list());
    }

    /**
     * Answer order follows the link's sort value, then the name; hidden answers are listed with
     * their flag, retired ones are not.
     */
    public AnswerListDetail list(String code) {
        var titles = titles();
        return jdbi.withHandle(h -> {
            // question() returns {id, name, pack} as Object[]; the id comes back as a Long, which
            // the (long) cast unboxes.
            var q = question(h, code);
            List<ListAnswer> answers = h.createQuery("""
                            SELECT x.code, n.name, a.own, a.hidden,
                                   (SELECT count(*) FROM observation o WHERE o.concept_id = :id AND o.value_coded = x.id AND o.voided = 0)
                            FROM concept_answer a JOIN concept x ON x.id = a.answer_id
                            JOIN concept_name n ON n.concept_id = x.id AND n.locale = :locale AND n.kind = 'name'
                            WHERE a.question_id = :id AND x.retired = 0 ORDER BY a.sort, n.name
                            """)
                    .bind("id", (long) q[0]).bind("locale", LOCALE)
                    .map((rs, ctx) -> new ListAnswer(rs.getString(1), rs.getString(2),
                            rs.getInt(3) != 0, rs.getInt(4) != 0, rs.getInt(5)))
                    .list();
            return new AnswerListDetail(code, (String) q[1], titles.getOrDefault((String) q[2], (String) q[2]), answers);
        });
    }

    /** Add a doctor's own answer to a list — bundled or their own, same rule. */
    public AnswerListDetail addAnswer(String listCode, AnswerInput in, long userId) {
        // The name is validated before the transaction; the list may be bundled or own, since
        // question() does not check the pack.
        String name = answerName(in);
        jdbi.useTransaction(h -> {
            long question = (long) question(h, listCode)[0];
            // Duplicate check covers hidden answers and both the name and short name kinds,
            // compared in lower case.
            requireNewAnswer(h, question, name, null);
            String code = freeCode(h, "own:ans-" + slug(name));
            long id = insertConcept(h, code, "answer", "none");
            name(h, id, "name", name);
            h.execute("INSERT INTO concept_fts (rowid, names, codes) VALUES (?, ?, '')", id, name);
            // Sorts after the list's existing answers, and at least at 1000.
            int sort = h.createQuery("SELECT coalesce(max(sort), 0) + 1 FROM concept_answer WHERE question_id = :q")
                    .bind("q", question).mapTo(Integer.class).one();
            h.execute("INSERT INTO concept_answer (question_id, answer_id, sort, own, hidden) VALUES (?, ?, ?, 1, 0)",
                    question, id, Math.max(sort, 1000));
            h.attach(AuditDao.class).log(Clock.now(), userId, "answer_added", "concept", listCode, name);
        });
        return list(listCode);
    }

    public AnswerListDetail renameAnswer(String listCode, String answerCode, AnswerInput in, long userId) {
        // Only answers whose link in this list is marked own can be renamed; the exempt code lets
        // the same name pass.
        String name = answerName(in);
        jdbi.useTransaction(h -> {
            long question = (long) question(h, listCode)[0];
            long id = ownAnswer(h, question, answerCode);
            requireNewAnswer(h, question, name, answerCode);
            // Every name of the answer is removed, not only the primary one, before the single new
            // name is written and the search row rebuilt.
            h.execute("DELETE FROM concept_name WHERE concept_id = ?", id);
            h.execute("DELETE FROM concept_fts WHERE rowid = ?", id);
            name(h, id, "name", name);
            h.execute("INSERT INTO concept_fts (rowid, names, codes) VALUES (?, ?, '')", id, name);
            h.attach(AuditDao.class).log(Clock.now(), userId, "answer_changed", "concept", listCode, name);
        });
        return list(listCode);
    }

    /** Bundled or the doctor's own, either hides — same rule, same flag. The last visible one can't be
     *  hidden. */
    public AnswerListDetail hideAnswer(String listCode, String answerCode, boolean hidden, long userId) {
        jdbi.useTransaction(h -> {
            long question = (long) question(h, listCode)[0];
            // An unknown answer code makes the subquery yield null, so no link matches and n is 0,
            // the same as for an answer that is not in this list.
            int n = h.createUpdate("""
                            UPDATE concept_answer SET hidden = :hidden
                            WHERE question_id = :q AND answer_id = (SELECT id FROM concept WHERE code = :code)
                            """)
                    .bind("hidden", hidden ? 1 : 0).bind("q", question).bind("code", answerCode).execute();
            if (n == 0) throw ApiException.notFound("This answer is not in the list.");
            if (!hidden) {
                h.attach(AuditDao.class).log(Clock.now(), userId, "answer_shown", "concept", listCode, answerCode);
                return;
            }
            // The count runs after the update in the same transaction. Throwing rolls the hide
            // back. Showing an answer again is audited and returns above, before this check.
            int left = h.createQuery("""
                            SELECT count(*) FROM concept_answer a JOIN concept x ON x.id = a.answer_id
                            WHERE a.question_id = :q AND a.hidden = 0 AND x.retired = 0
                            """).bind("q", question).mapTo(Integer.class).one();
            // Both hidden and retired answers count as gone here, so hiding the last visible one
            // fails even if hidden answers remain.
            if (left == 0) throw ApiException.badRequest("A list needs at least one answer.");
            h.attach(AuditDao.class).log(Clock.now(), userId, "answer_hidden", "concept", listCode, answerCode);
        });
        return list(listCode);
    }

    /** Doctor-authored list answers only, and only if no observation holds them. */
    public AnswerListDetail deleteAnswer(String listCode, String answerCode, long userId) {
        // Like renaming, deletion needs an own link in this list; a bundled answer, or one not
        // linked here, gets the bad request from ownAnswer.
        jdbi.useTransaction(h -> {
            long question = (long) question(h, listCode)[0];
            long id = ownAnswer(h, question, answerCode);
            // This count spans every question and includes voided observations, so any recorded
            // use blocks deletion.
            if (h.createQuery("SELECT count(*) FROM observation WHERE value_coded = :id")
                    .bind("id", id).mapTo(Integer.class).one() > 0)
                throw ApiException.badRequest("This answer is in a patient's record, so it cannot be deleted. "
                        + "Hide it instead.");
            // Removes the answer's links from every list, not only this one, before the concept
            // row itself goes.
            h.execute("DELETE FROM concept_answer WHERE answer_id = ?", id);
            deleteConcept(h, id);
            h.attach(AuditDao.class).log(Clock.now(), userId, "answer_deleted", "concept", listCode, answerCode);
        });
        return list(listCode);
    }

    /**
     * Trims and collapses whitespace like diagnosis names; null input or a blank name is rejected.
     */
    private static String answerName(AnswerInput in) {
        String name = in == null ? null : trim(in.name());
        if (name == null) throw ApiException.invalid("name", "Enter the answer.");
        // Answers allow 80 characters; diagnosis names and synonyms allow MAX_NAME_LENGTH.
        if (name.length() > 80) throw ApiException.invalid("name", "At most 80 characters.");
        return name;
    }

    /** {id, name, pack} of a coded question. */
    private static Object[] question(Handle h, String code) {
        // The name join uses the primary name in the fixed locale, so a coded question without
        // such a name is reported as not found.
        return h.createQuery("""
                        SELECT c.id, n.name, c.pack FROM concept c
                        JOIN concept_name n ON n.concept_id = c.id AND n.locale = :locale AND n.kind = 'name'
                        WHERE c.code = :code AND c.datatype = 'coded' AND c.retired = 0
                        """)
                .bind("code", code).bind("locale", LOCALE)
                .map((rs, ctx) -> new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3)})
                .findOne().orElseThrow(() -> ApiException.notFound("List not found."));
    }

    private static long ownAnswer(Handle h, long question, String answerCode) {
        // Returns the concept id when this list links the answer with own = 1; an answer missing
        // from the list gets the same bad request as a bundled one.
        return h.createQuery("""
                        SELECT x.id FROM concept_answer a JOIN concept x ON x.id = a.answer_id
                        WHERE a.question_id = :q AND x.code = :code AND a.own = 1
                        """)
                .bind("q", question).bind("code", answerCode).mapTo(Long.class).findOne()
                .orElseThrow(() -> ApiException.badRequest("This answer comes with ClinicNest and cannot be "
                        + "changed. Hide it instead."));
    }

    /** Refuses a name the list already has, hidden answers included. */
    private static void requireNewAnswer(Handle h, long question, String name, String exceptCode) {
        // A null exceptCode is bound as an empty string because binding null would make x.code <>
        // :except unknown in SQL and match no row at all.
        boolean taken = h.createQuery("""
                        SELECT count(*) FROM concept_answer a JOIN concept x ON x.id = a.answer_id
                        JOIN concept_name n ON n.concept_id = x.id AND n.locale = :locale AND n.kind IN ('name', 'short')
                        WHERE a.question_id = :q AND x.retired = 0 AND lower(n.name) = :name AND x.code <> :except
                        """)
                .bind("locale", LOCALE).bind("q", question)
                .bind("name", name.toLowerCase(Locale.ROOT)).bind("except", exceptCode == null ? "" : exceptCode)
                .mapTo(Integer.class).one() > 0;
        if (taken) throw ApiException.invalid("name", "The list already has this answer (it may be hidden).");
    }

    /**
     * Create a doctor-owned question with its own answers, on the caller's handle. Answers that repeat
     * (ignoring case) are added once.
     */
    public String createQuestion(Handle h, String name, String datatype, String units, Integer decimals,
                                 List<String> answers) {
        // No validation or duplicate-name check is done here; the caller supplies a clean name,
        // datatype, units and decimals.
        String code = freeCode(h, "own:q-" + slug(name));
        // Written inline instead of via insertConcept because questions also need datatype, units
        // and decimals.
        long id = h.createQuery("""
                        INSERT INTO concept (code, datatype, concept_class, units, decimals, retired, hidden, pack, updated_at)
                        VALUES (:code, :datatype, 'question', :units, :decimals, 0, 0, :pack, :now) RETURNING id
                        """)
                .bind("code", code).bind("datatype", datatype).bind("units", units).bind("decimals", decimals)
                .bind("pack", OWN).bind("now", Clock.now()).mapTo(Long.class).one();
        name(h, id, "name", name);
        h.execute("INSERT INTO concept_fts (rowid, names, codes) VALUES (?, ?, '')", id, name);
        // Answers get consecutive sort values from 1000 in the given order; for ["Left", "left",
        // "Right"] only "Left" (1000) and "Right" (1001) are created.
        int sort = 1000;
        Set<String> seen = new LinkedHashSet<>();
        for (String answer : answers) {
            if (!seen.add(answer.toLowerCase(Locale.ROOT))) continue; // skip duplicates, ignoring case
            long answerId = insertConcept(h, freeCode(h, "own:ans-" + slug(answer)), "answer", "none");
            name(h, answerId, "name", answer);
            h.execute("INSERT INTO concept_fts (rowid, names, codes) VALUES (?, ?, '')", answerId, answer);
            h.execute("INSERT INTO concept_answer (question_id, answer_id, sort, own, hidden) VALUES (?, ?, ?, 1, 0)",
                    id, answerId, sort++);
        }
        return code;
    }

    /** Renames a doctor-owned question; bundled questions are refused. */
    public void renameQuestion(Handle h, String code, String name) {
        // ownConcept throws for bundled or missing questions, so nothing is deleted in those
        // cases.
        long id = ownConcept(h, code, "question");
        h.execute("DELETE FROM concept_name WHERE concept_id = ?", id);
        h.execute("DELETE FROM concept_fts WHERE rowid = ?", id);
        name(h, id, "name", name);
        h.execute("INSERT INTO concept_fts (rowid, names, codes) VALUES (?, ?, '')", id, name);
    }

    /** Number of observations recorded for the concept with this code. */
    public static int recorded(Handle h, String code) {
        // Counts every observation of the concept, voided ones included; an unknown code gives 0.
        return h.createQuery("SELECT count(*) FROM observation o JOIN concept c ON c.id = o.concept_id WHERE c.code = :code")
                .bind("code", code).mapTo(Integer.class).one();
    }

    /** Deletes a doctor-owned question; its own answers go with it unless another list or an observation
     *  still uses them. */
    public void deleteQuestion(Handle h, String code) {
        // Own answer ids are read before the links are deleted, because afterwards nothing ties
        // them to this question.
        long id = ownConcept(h, code, "question");
        List<Long> answers = h.createQuery("SELECT answer_id FROM concept_answer WHERE question_id = :id AND own = 1")
                .bind("id", id).mapTo(Long.class).list();
        // Links go first so the usage check below no longer sees this question's own link; answers
        // linked without the own flag are only unlinked.
        h.execute("DELETE FROM concept_answer WHERE question_id = ?", id);
        for (long answer : answers) {
            // An answer survives if another question still links it or any observation, voided or
            // not, holds it.
            boolean elsewhere = h.createQuery("""
                            SELECT (SELECT count(*) FROM concept_answer WHERE answer_id = :a)
                                 + (SELECT count(*) FROM observation WHERE value_coded = :a)
                            """).bind("a", answer).mapTo(Integer.class).one() > 0;
            if (!elsewhere) deleteConcept(h, answer);
        }
        // The question itself is removed after its answers; observations of the question are not
        // checked here.
        deleteConcept(h, id);
    }

    private static long insertConcept(Handle h, String code, String conceptClass, String datatype) {
        // Every concept made here starts live, visible and in the own pack; the generated id comes
        // back via RETURNING.
        return h.createQuery("""
                        INSERT INTO concept (code, datatype, concept_class, retired, hidden, pack, updated_at)
                        VALUES (:code, :datatype, :class, 0, 0, :pack, :now) RETURNING id
                        """)
                .bind("code", code).bind("datatype", datatype).bind("class", conceptClass)
                .bind("pack", OWN).bind("now", Clock.now()).mapTo(Long.class).one();
    }

    /**
     * Clears names, mappings and the search row keyed by the same id, then the concept; links in
     * concept_answer are the caller's job.
     */
    private static void deleteConcept(Handle h, long id) {
        for (String table : List.of("concept_name", "concept_mapping"))
            h.execute("DELETE FROM " + table + " WHERE concept_id = ?", id);
        h.execute("DELETE FROM concept_fts WHERE rowid = ?", id);
        h.execute("DELETE FROM concept WHERE id = ?", id);
    }

    /** The id of a live doctor-owned concept of this class — a bad request for a bundled one. */
    private static long ownConcept(Handle h, String code, String conceptClass) {
        // Missing, retired or other-class rows give not-found; a row found with any pack other
        // than own, including a null pack, gives the bad request below.
        var row = h.createQuery("SELECT id, pack FROM concept WHERE code = :code AND concept_class = :class AND retired = 0")
                .bind("code", code).bind("class", conceptClass)
                .map((rs, ctx) -> new Object[]{rs.getLong(1), rs.getString(2)})
                .findOne().orElseThrow(() -> ApiException.notFound("Not found."));
        if (!OWN.equals(row[1]))
            throw ApiException.badRequest("This one comes with ClinicNest and cannot be changed or deleted. "
                    + "Hide it instead.");
        return (long) row[0];
    }

    /** Names are checked across every pack on offer, whoever authored the duplicate. */
    private void requireNewName(Handle h, String conceptClass, String name, String exceptCode) {
        // Only packs on offer are checked, so a same-named concept in a pack not offered does not
        // block the name.
        boolean taken = h.createQuery("""
                        SELECT count(*) FROM concept c JOIN concept_name n ON n.concept_id = c.id AND n.locale = :locale AND n.kind = 'name'
                        WHERE c.concept_class = :class AND c.retired = 0 AND lower(n.name) = :name AND c.code <> :except
                          AND c.pack IN (<packs>)
                        """)
                .bindList("packs", packs.offered())
                .bind("locale", LOCALE).bind("class", conceptClass)
                .bind("name", name.toLowerCase(Locale.ROOT)).bind("except", exceptCode == null ? "" : exceptCode)
                .mapTo(Integer.class).one() > 0;
        if (taken) throw ApiException.invalid("name", "There is already one with this name (it may be hidden).");
    }

    /** The base code, or base-2, base-3, … — the first one no concept uses yet. */
    private static String freeCode(Handle h, String base) {
        String c = base;
        // Checks each candidate in turn: if own:dx-headache and own:dx-headache-2 exist, the
        // result is own:dx-headache-3.
        for (int n = 2; h.createQuery("SELECT count(*) FROM concept WHERE code = :code")
                .bind("code", c).mapTo(Integer.class).one() > 0; n++)
            c = base + "-" + n;
        return c;
    }

    private static void name(Handle h, long conceptId, String kind, String name) {
        // ON CONFLICT DO NOTHING skips an insert that would break a uniqueness constraint instead
        // of failing the transaction.
        h.execute("INSERT INTO concept_name (concept_id, locale, kind, name) VALUES (?, ?, ?, ?) ON CONFLICT DO NOTHING",
                conceptId, LOCALE, kind, name);
    }

    private static String slug(String name) {
        // Example: "Otitis media (left)" becomes "otitis-media-left-" after the runs of other
        // characters are replaced, then the trailing dash is stripped.
        String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        // A name with no letters or digits gives "entry"; longer slugs are cut to 60 characters.
        return s.isEmpty() ? "entry" : s.length() > 60 ? s.substring(0, 60) : s;
    }

    private static String trim(String s) {
        // Returns null for null or blank input; otherwise strips the ends and collapses inner
        // whitespace runs to one space.
        return s == null || s.isBlank() ? null : s.strip().replaceAll("\\s+", " ");
    }
}
