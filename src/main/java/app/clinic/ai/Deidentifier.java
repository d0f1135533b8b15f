package app.clinic.ai;

import app.clinic.patient.PatientService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the patient's name and identifiers out of a text, and puts the name back
 * after.
 */
final class Deidentifier {

    /** Placeholder for the patient's name. */
    static final String PATIENT = "[PATIENT]";

    private static final Pattern EMAIL =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern DIGITS =
            Pattern.compile("\\+?\\d[\\d\\s().-]{7,}\\d");
    private static final Pattern DATE =
            Pattern.compile("\\d{4}-\\d{2}-\\d{2}|\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}");

    private final String name;
    private final List<Pattern> names = new ArrayList<>();
    private final List<Pattern> exact = new ArrayList<>();

    Deidentifier(PatientService.PatientView patient) {
        name = patient.name();
        for (String part : (patient.name() + " " + nullToEmpty(patient.givenName())
                + " " + nullToEmpty(patient.familyName())).split("[\\s,.]+")) {
            // Parts shorter than 3 characters are never replaced.
            if (part.length() >= 3) {
                // Only whole words match, so a part "ram" leaves "program" alone.
                names.add(Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(part)
                        + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            }
        }
        // Identifiers and the address are removed wherever they appear.
        List<String> values = new ArrayList<>();
        values.add(patient.displayId());
        values.add(patient.address());
        values.add(patient.insuranceNumber());
        values.add(patient.phone());
        if (patient.identifiers() != null) {
            values.addAll(patient.identifiers().values());
        }
        for (String value : values) {
            // Values shorter than 4 characters after stripping are not replaced anywhere.
            if (value != null && value.strip().length() >= 4) {
                exact.add(Pattern.compile(Pattern.quote(value.strip()), Pattern.CASE_INSENSITIVE));
            }
        }
    }

    /** Replaces identifiers, e-mail addresses, long numbers and name parts. */
    String scrub(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String out = text;
        // Order matters. Known identifiers go first, so a stored phone number becomes [REMOVED]
        // rather than [NUMBER]. Name parts go last, after the digit pass.
        for (Pattern p : exact) {
            out = p.matcher(out).replaceAll("[REMOVED]");
        }
        out = EMAIL.matcher(out).replaceAll("[EMAIL]");
        Matcher m = DIGITS.matcher(out);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String run = m.group();
            // A run needs at least 9 real digits. "1234 5678" stays as written, while "98765
            // 43210" becomes [NUMBER].
            boolean number = run.chars().filter(Character::isDigit).count() >= 9
                    && !DATE.matcher(run.strip()).matches();
            m.appendReplacement(sb, Matcher.quoteReplacement(number ? "[NUMBER]" : run));
        }
        out = m.appendTail(sb).toString();
        for (Pattern p : names) {
            out = p.matcher(out).replaceAll(Matcher.quoteReplacement(PATIENT));
        }
        // Adjacent placeholders collapse, so a given and family name in a row leave a single
        // "[PATIENT]".
        return out.replaceAll("(\\[PATIENT\\][\\s,.]*)+\\[PATIENT\\]",
                Matcher.quoteReplacement(PATIENT));
    }

    // Labels whose values identify the patient. A label counts only with a separator after it, so
    // "address" or "contact" in a sentence stays.
    private static final Pattern LABELLED = Pattern.compile(
            "(?i)\\b(d\\.?\\s?o\\.?\\s?b\\.?|date of birth|birth date|address|phone|mobile|contact"
            + "( no\\.?)?|tel\\.?|e-?mail|uhid|mrn|patient (id|no\\.?|number)"
            + "|lab (id|no\\.?)|sample (id|no\\.?)|reg(istration|n)?\\.? ?(no\\.?|number)"
            + "|bar ?code|aadhaa?r|abha|passport|policy (no\\.?|number)|ip ?no\\.?|op ?no\\.?"
            + "|bill no\\.?)\\b\\s*[:.#–-]+\\s*[^\\n|]{1,60}");
    // A labelled name line, with an optional title, up to 60 characters. A label right after a word,
    // as in "Father's name:" or "seen by the patient.", is not the patient's name.
    private static final Pattern NAME_LINE = Pattern.compile(
            "(?im)(?<!\\p{L}[ \\t]{1,4})\\b(patient(?:['’]s)? name|name of (?:the )?patient|patient|name)\\b"
            + "\\s*[:.–-]+\\s*(?:(?:mr|mrs|ms|miss|master|baby|shri|smt|dr)\\.?\\s+)?[^\\n|]{1,60}");

    /**
     * A document or a transcript: labelled name and identifier lines are removed
     * first, then everything {@link #scrub} does.
     */
    String scrubDocument(String text) {
        // Name lines are handled first and keep their label, so "Name: Mr X" becomes "Name:
        // [PATIENT]". A match stops at a line end or a "|" table border, 60 characters at most.
        String out = NAME_LINE.matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(m.group(1) + ": " + PATIENT));
        // Identifier lines work the same way, so "DOB: ..." becomes "DOB: [REMOVED]".
        out = LABELLED.matcher(out)
                .replaceAll(m -> Matcher.quoteReplacement(m.group(1) + ": [REMOVED]"));
        return scrub(out);
    }

    /** Puts the real name back in place of the placeholder. */
    String restore(String text) {
        // Every placeholder becomes the full name, including those from name lines and from
        // collapsed name parts.
        return text == null ? null : text.replace(PATIENT, name);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
