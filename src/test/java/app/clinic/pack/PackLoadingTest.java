/*
 * Checks through the running application that the bundled core pack's forms, diagnosis concepts
 * and drugs are served after start, and that PackImporter.importChanged imports a pack again only
 * when its stored checksum differs. The second test edits rows directly through the injected Jdbi,
 * calls importChanged, and reads each drug's frequency back with a small query helper.
 */
package app.clinic.pack;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;
import jakarta.inject.Inject;

/** J16: the bundled packs are loaded at start, and again only when they change. */
@QuarkusTest
class PackLoadingTest {

    @Inject
    Jdbi jdbi;
    @Inject
    PackImporter importer;

    @Test
    void theCorePackIsThereAfterStart() {
        doctor().get("/api/forms").then().statusCode(200)
                .body("code", hasItems("core:vitals", "core:consultation"));
        // The first hit for "high blood" must be the hypertension concept, with its ICD-10 code
        // and, as matchedName, the name the query matched.
        doctor().get("/api/concepts?q=high blood&class=diagnosis").then().statusCode(200)
                .body("[0].code", equalTo("core:dx-hypertension"))
                .body("[0].icd10", equalTo("I10"))
                .body("[0].matchedName", equalTo("High blood pressure"));
        doctor().get("/api/drugs?q=paracetamol").then().statusCode(200)
                .body("code", hasItems("core:paracetamol-500"));
    }

    @Test
    void aPackIsImportedAgainOnlyWhenItsFilesChanged() {
        TestClinic.setUp();
        // This direct update leaves the pack's checksum as it was, so importChanged must skip the
        // pack and the hand-written frequency survives.
        jdbi.useHandle(h -> h.execute("UPDATE drug SET frequency = 'changed here' WHERE code = 'core:cetirizine-10'"));
        importer.importChanged();
        assertEquals("changed here", frequency("core:cetirizine-10"), "same checksum: not imported again");

        // A different checksum (a changed pack) imports it again, but keeps a medicine the clinic edited.
        jdbi.useHandle(h -> {
            h.execute("UPDATE drug SET frequency = 'edited', edited = 1 WHERE code = 'core:metformin-500'");
            // Overwriting the stored checksum with 'old' makes the pack look changed to
            // importChanged without touching its files.
            h.execute("UPDATE pack SET checksum = 'old' WHERE code = 'core'");
        });
        importer.importChanged();
        // The pack's own frequency is written back for cetirizine, while metformin, flagged edited
        // = 1, keeps the clinic's value.
        assertEquals("at night", frequency("core:cetirizine-10"));
        assertEquals("edited", frequency("core:metformin-500"));
        // Puts the metformin row back to frequency 'twice a day' and edited 0 for later runs.
        jdbi.useHandle(h -> h.execute("UPDATE drug SET frequency = 'twice a day', edited = 0 WHERE code = 'core:metformin-500'"));
    }

    /**
     * Jdbi's one() fails the test if the code matches no row or more than one.
     */
    private String frequency(String code) {
        return jdbi.withHandle(h -> h.createQuery("SELECT frequency FROM drug WHERE code = :c")
                .bind("c", code).mapTo(String.class).one());
    }
}
