package app.clinic.concept;

import java.util.List;
import java.util.Map;

/**
 * One concept, as data entry needs to see it: the name to show, the answers to offer, and the
 * mappings to display.
 */
public record ConceptView(
        long id, String code,
        String name, String shortName,
        /** Drives entry and display: numeric, coded, text, date, boolean… */
        String datatype, String conceptClass, String units,
        /** Reference ranges: absolute, critical and normal limits. */
        Double lowAbsolute, Double lowCritical, Double lowNormal,
        Double highNormal, Double highCritical, Double highAbsolute,
        Integer decimals, boolean retired,
        /** The coded answers, in list order. */
        List<Answer> answers,
        /** Source name to code, e.g. {@code "ICD-10" -> "S72.0"}. */
        Map<String, String> mappings) {

    /** One answer to a coded question. {@code shortName} is the short label where the list carries one. */
    public record Answer(long id, String code, String name, String shortName, boolean hidden) {
        /** The label to show: {@code shortName} where it exists, else the name. */
        public String label() {
            // With neither a short nor a preferred name in the locale, the label is null.
            return shortName != null ? shortName : name;
        }
    }

    /** The label to show for this concept anywhere space is tight. */
    public String label() {
        // The name may be the code itself, which load uses when no name rows exist, so a label is
        // not always readable text.
        return shortName != null ? shortName : name;
    }
}
