package app.clinic.setting;

import java.util.List;

/**
 * The locale of an installation — every country-specific bit of the product
 * (phone code, postal-code shape, patient identifiers, currency, number
 * grouping) reads from this one shape. The values are data
 * ({@code countries.json}).
 */
public record Country(
        String code,
        String name,
        String phoneCode,
        String postalLabel,
        String postalPattern,
        /** Shown in the error when the entry doesn't match. */
        String postalHint,
        boolean postalNumeric,
        String currency,
        String currencySymbol,
        String locale,
        /** "indian" groups 1,23,45,678 — anything else uses 1,234,567. */
        String digitGrouping,
        List<IdentifierType> patientIdentifiers,
        /** Temperature display unit: "F" for Fahrenheit, anything else Celsius. */
        String temperatureUnit) {

    /**
     * A null or unknown unit means Celsius.
     */
    public boolean fahrenheit() { return "F".equalsIgnoreCase(temperatureUnit); }

    public List<IdentifierType> patientIdentifiers() {
        // A country without identifiers in the JSON reads as an empty list, never null.
        return patientIdentifiers == null ? List.of() : patientIdentifiers;
    }

    /** Minor units (paise) → display, e.g. {@code 12345678} → {@code ₹1,23,456.78}. */
    public String money(long minor) {
        // The sign is kept apart and put before the symbol, so -12345 gives "-₹123.45".
        boolean negative = minor < 0;
        long abs = Math.abs(minor);
        String whole = Long.toString(abs / 100);
        String grouped;
        if ("indian".equals(digitGrouping) && whole.length() > 3) {
            String head = whole.substring(0, whole.length() - 3);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < head.length(); i++) {
                // Commas go between pairs counted from the right of the head. For 12345678 the
                // head "12345" becomes "1,23,45", then ",678" is added.
                if (i > 0 && (head.length() - i) % 2 == 0) {
                    b.append(',');
                }
                b.append(head.charAt(i));
            }
            grouped = b + "," + whole.substring(whole.length() - 3);
        } else {
            // Puts a comma after each digit that is followed by a multiple of three digits:
            // "1234567" → "1,234,567".
            grouped = whole.replaceAll("(\\d)(?=(\\d{3})+$)", "$1,");
        }
        // Always two decimals: a remainder of 5 prints ".05".
        return (negative ? "-" : "") + currencySymbol + grouped + "." + String.format("%02d", abs % 100);
    }
}
