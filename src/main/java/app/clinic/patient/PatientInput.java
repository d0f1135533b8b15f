/*
 * Patient fields as sent by the client, plus identifiers keyed by id type and a basedOn value;
 * normalized() tidies them before use.
 */
package app.clinic.patient;

import java.util.Map;

public record PatientInput(
    String givenName,
    String familyName,
    String sex,
    String birthdate,
    boolean birthdateEstimated,
    String phone,
    String address,
    String notes,
    String insuranceCompany,
    String insuranceNumber,
    /** id_type code -> value, optional */
    Map<String, String> identifiers,
    String basedOn
) {
    /**
     * Blank strings become null and sex is upper-cased. The estimated flag survives only with a
     * birthdate, so true with birthdate "  " becomes false. Null identifiers become an empty map.
     */
    PatientInput normalized() {
        return new PatientInput(
            trim(givenName), trim(familyName), sex == null ? null : sex.trim().toUpperCase(),
            trim(birthdate), birthdateEstimated && trim(birthdate) != null,
            trim(phone), trim(address), trim(notes), trim(insuranceCompany), trim(insuranceNumber),
            identifiers == null ? Map.of() : identifiers, basedOn);
    }

    private static String trim(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
