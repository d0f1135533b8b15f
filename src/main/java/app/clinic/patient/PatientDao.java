/*
 * Jdbi SQL-object access to the patient table: a display-number counter, insert and update, and
 * several lookups that all return Patient records. Every lookup and the update filter on voided =
 * 0, so voided patients are never returned or changed here. Lookups that can match many rows
 * return lists, and the broad searches are capped by a caller-supplied limit.
 */
package app.clinic.patient;

import java.util.List;
import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindMethods;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * The constructor mapper matches selected column names to Patient's components, so each select
 * must yield a column for every component.
 */
@RegisterConstructorMapper(Patient.class)
public interface PatientDao {

    /**
     * The shared select list, in the same order as the record; byName repeats it with a p. prefix
     * because it joins patient_fts.
     */
    String COLUMNS = """
        id, uuid, display_id, display_number, given_name, family_name, sex, birthdate, birthdate_estimated,
        phone, address, notes, insurance_company, insurance_number, created_at, created_by, updated_at, updated_by""";

    /**
     * A single statement bumps the counter and returns the value before the bump: with next_value
     * at 41 the row becomes 42 and 41 is returned. It is a query because RETURNING yields a row.
     */
    @SqlQuery("UPDATE sequence SET next_value = next_value + 1 WHERE name = 'patient_display_id' RETURNING next_value - 1")
    long takeNextDisplayNumber();

    /**
     * Sets only the creation fields, leaving updated_at, updated_by and the card columns unset,
     * and returns the generated id.
     */
    @SqlUpdate("""
        INSERT INTO patient (uuid, display_id, display_number, given_name, family_name, sex, birthdate,
                             birthdate_estimated, phone, address, notes, insurance_company, insurance_number,
                             created_at, created_by)
        VALUES (:uuid, :displayId, :displayNumber, :p.givenName, :p.familyName, :p.sex, :p.birthdate,
                :p.birthdateEstimated, :p.phone, :p.address, :p.notes, :p.insuranceCompany, :p.insuranceNumber,
                :now, :userId)""")
    @GetGeneratedKeys("id")
    long insert(@Bind("uuid") String uuid, @Bind("displayId") String displayId,
                @Bind("displayNumber") long displayNumber, @BindMethods("p") PatientInput in,
                @Bind("now") String now, @Bind("userId") long userId);

    /**
     * Returns the number of rows changed, so 0 means no live patient has that uuid. Display id,
     * display number and card code are left untouched.
     */
    @SqlUpdate("""
        UPDATE patient SET given_name = :p.givenName, family_name = :p.familyName, sex = :p.sex,
                           birthdate = :p.birthdate, birthdate_estimated = :p.birthdateEstimated,
                           phone = :p.phone, address = :p.address, notes = :p.notes,
                           insurance_company = :p.insuranceCompany, insurance_number = :p.insuranceNumber,
                           updated_at = :now, updated_by = :userId
        WHERE uuid = :uuid AND voided = 0""")
    int update(@Bind("uuid") String uuid, @BindMethods("p") PatientInput in,
               @Bind("now") String now, @Bind("userId") long userId);

    @SqlQuery("SELECT " + COLUMNS + " FROM patient WHERE uuid = :uuid AND voided = 0")
    Optional<Patient> findByUuid(@Bind("uuid") String uuid);

    /**
     * A patient that was never updated sorts by its creation time.
     */
    @SqlQuery("SELECT " + COLUMNS + " FROM patient WHERE voided = 0 ORDER BY coalesce(updated_at, created_at) DESC LIMIT :limit")
    List<Patient> recent(@Bind("limit") int limit);

    @SqlQuery("SELECT " + COLUMNS + " FROM patient WHERE display_number = :number AND voided = 0")
    List<Patient> byDisplayNumber(@Bind("number") long number);

    @SqlQuery("SELECT " + COLUMNS + " FROM patient WHERE card_code = :code AND voided = 0")
    List<Patient> byCardCode(@Bind("code") String code);

    @SqlQuery("SELECT " + COLUMNS + " FROM patient WHERE id IN (SELECT patient_id FROM patient_identifier WHERE type = :type AND value = :value) AND voided = 0")
    List<Patient> byIdentifier(@Bind("type") String type, @Bind("value") String value);

    /**
     * A substring match on phone_digits, so the digits 5551 match any stored number that contains
     * them.
     */
    @SqlQuery("SELECT " + COLUMNS + " FROM patient WHERE phone_digits LIKE '%' || :digits || '%' AND voided = 0 LIMIT :limit")
    List<Patient> byPhone(@Bind("digits") String digits, @Bind("limit") int limit);

    /**
     * bm25 scores better matches lower, so ascending order puts the best first, with ties going to
     * the most recently changed patient.
     */
    @SqlQuery("""
        SELECT p.id, p.uuid, p.display_id, p.display_number, p.given_name, p.family_name, p.sex, p.birthdate,
               p.birthdate_estimated, p.phone, p.address, p.notes, p.insurance_company, p.insurance_number,
               p.created_at, p.created_by, p.updated_at, p.updated_by
        FROM patient_fts f JOIN patient p ON p.id = f.rowid
        WHERE patient_fts MATCH :match AND p.voided = 0
        ORDER BY bm25(patient_fts), coalesce(p.updated_at, p.created_at) DESC
        LIMIT :limit""")
    List<Patient> byName(@Bind("match") String match, @Bind("limit") int limit);

    /**
     * The explicit newline keeps "patient" and "WHERE" apart. ~* is a case-insensitive
     * regular-expression match on "given family", and a missing family name leaves a trailing
     * space.
     */
    @SqlQuery("SELECT " + COLUMNS + " FROM patient\n" + """
        WHERE (given_name || ' ' || coalesce(family_name, '')) ~* :pattern AND voided = 0
        ORDER BY coalesce(updated_at, created_at) DESC
        LIMIT :limit""")
    List<Patient> byNamePattern(@Bind("pattern") String pattern, @Bind("limit") int limit);
}
