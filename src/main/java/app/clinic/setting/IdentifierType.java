package app.clinic.setting;

/**
 * One kind of patient identifier (Aadhaar, ABHA, Health ID, passport, MRN…).
 * {@link #digitsOnly} strips separators before matching, because people paste
 * ID numbers with dashes or spaces; the {@link #pattern} is held in the same
 * cleaned form.
 */
public record IdentifierType(
        String code,
        String label,
        String hint,
        String pattern,
        boolean digitsOnly,
        boolean lowerCase,
        /** Display grouping like "#### #### ####"; null shows the plain value. */
        String mask,
        /** Patient search by the bare number alone. */
        boolean searchable) {

    /** "1234 5678 9012" → "123456789012" for digits-only types. */
    public String normalize(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String v = value.strip();
        if (digitsOnly) {
            // Every non-digit is removed, letters included, so "AB-12" becomes "12".
            v = v.replaceAll("\\D", "");
        }
        // Lower-casing runs after the digit stripping and applies to the stripped value.
        return lowerCase ? v.toLowerCase() : v;
    }

    /** Whether the normalized value matches the pattern. */
    public boolean valid(String normalized) {
        // A full match is needed, and null is never valid.
        return normalized != null && normalized.matches(pattern);
    }

    /**
     * Applies the mask for display ("#" takes the next character, anything
     * beyond the mask is appended as-is), e.g. "123456789012" with
     * "#### #### ####" → "1234 5678 9012"; pass-through without a mask.
     */
    public String display(String normalized) {
        if (normalized == null || mask == null) {
            return normalized;
        }
        StringBuilder b = new StringBuilder();
        int i = 0;
        for (char m : mask.toCharArray()) {
            // Output stops when the value runs out, so trailing mask separators are not printed:
            // "1234" with "#### ####" gives "1234".
            if (i >= normalized.length()) {
                break;
            }
            b.append(m == '#' ? normalized.charAt(i++) : m);
        }
        // Characters beyond the mask's '#' slots are added unformatted.
        return b.append(normalized.substring(i)).toString();
    }
}
