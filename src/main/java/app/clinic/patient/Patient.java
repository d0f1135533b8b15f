/*
 * A row of the patient table, filled by PatientDao's constructor mapper.
 */
package app.clinic.patient;

public record Patient(
    long id,
    String uuid,
    String displayId,
    long displayNumber,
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
    String createdAt,
    Long createdBy,
    String updatedAt,
    Long updatedBy
) {
    /**
     * A null or blank family name yields the given name alone, so ("Ana", " ") gives "Ana" and
     * ("Ana", "Ruiz") gives "Ana Ruiz".
     */
    public String fullName() {
        return familyName == null || familyName.isBlank() ? givenName : givenName + " " + familyName;
    }
}
