/*
 * Quarkus tests for the attachment endpoints, run as the doctor and as an assistant user. Files
 * are posted as raw octet-stream bodies, so the server must detect the type from the content,
 * while links are posted as JSON. The tests cover listing by patient or visit, fetching the bytes
 * or the link file, deletion and its audit entries, and refused inputs with their status codes.
 * They also check who may remove which file, and how ending and then unlocking a visit turns
 * removal from erasing into voiding.
 */
package app.clinic.attachment;

import static app.clinic.TestClinic.doctor;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.clinic.TestClinic;
import io.quarkus.test.junit.QuarkusTest;
import io.restassured.specification.RequestSpecification;

/** J36: photos, documents and links added to a patient's visit, listed, fetched and removed. */
@QuarkusTest
class AttachmentTest {
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};
    /**
     * Only a header and an end marker, which is enough to be detected as application/pdf.
     */
    static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Each call creates a new patient, so tests never see each other's attachments.
     */
    static String patient() {
        return doctor().body(Map.of("givenName", "Kiran", "familyName", "Attach", "sex", "F"))
                .post("/api/patients").then().statusCode(200).extract().path("uuid");
    }

    static String visit(String patient) {
        return doctor().post("/api/patients/" + patient + "/visits").then().statusCode(200).extract().path("uuid");
    }

    /** Sends a file as the browser does, the type left to the server to find. */
    static io.restassured.response.Response upload(RequestSpecification as, String patient, String visit, byte[] data) {
        // The visit parameter is left out when null. Every upload gets the title Scan, which later
        // appears as the download filename.
        return as.contentType("application/octet-stream").body(data)
                .post("/api/attachments?patient=" + patient + (visit == null ? "" : "&visit=" + visit) + "&title=Scan");
    }

    @Test
    void photoPdfAndLinkAreAddedListedFetchedAndRemoved() {
        String p = patient(), v = visit(p);
        String photo = upload(doctor(), p, v, JPEG).then().statusCode(200)
                .body("kind", equalTo("photo")).body("contentType", equalTo("image/jpeg"))
                .body("visitUuid", equalTo(v)).body("erasable", equalTo(true)).extract().path("uuid");
        String pdf = upload(doctor(), p, v, PDF).then().statusCode(200)
                .body("kind", equalTo("document")).body("contentType", equalTo("application/pdf")).extract().path("uuid");
        // The note's line break is expected to be flattened to a space in the served link file.
        String link = doctor().body(Map.of("patient", p, "visit", v, "title", "Lab portal",
                        "url", "https://lab.example.org/r/1", "note", "fasting\nsample"))
                .post("/api/attachments/link").then().statusCode(200)
                .body("contentType", equalTo("text/uri-list")).extract().path("uuid");

        // Three items: both files and the link.
        doctor().get("/api/attachments?patient=" + p).then().statusCode(200).body("$", hasSize(3));
        doctor().get("/api/attachments?visit=" + v).then().statusCode(200).body("uuid", hasItem(pdf));
        assertArrayEquals(JPEG, doctor().get("/api/attachments/" + photo).then().statusCode(200)
                .contentType("image/jpeg").extract().asByteArray());
        // With original=true, the file is served inline under a UTF-8 filename built from the
        // title plus .pdf.
        doctor().get("/api/attachments/" + pdf + "?original=true").then().statusCode(200)
                .header("Content-Disposition", "inline; filename*=UTF-8''Scan.pdf");
        // A link is served as its note on a # line followed by the URL, each line ending in CRLF.
        doctor().get("/api/attachments/" + link).then().statusCode(200)
                .body(equalTo("# fasting sample\r\nhttps://lab.example.org/r/1\r\n"));

        // While the visit is open, deleting erases: the file then answers 404 and the audit
        // records attachment_erased.
        doctor().delete("/api/attachments/" + photo).then().statusCode(204);
        doctor().get("/api/attachments/" + photo).then().statusCode(404);
        doctor().get("/api/attachments?visit=" + v).then().body("uuid", not(hasItem(photo)));
        doctor().get("/api/audit?action=attachment_erased").then().body("entityId", hasItem(photo));
    }

    @Test
    void uploadsAreRefusedWhenEmptyUnknownTooLargeOrMisplaced() {
        String p = patient(), v = visit(p), other = visit(patient());
        // A listing with neither patient nor visit is refused.
        doctor().get("/api/attachments").then().statusCode(400).body("error", equalTo("Give a patient or a visit."));
        upload(doctor(), p, v, new byte[0]).then().statusCode(400).body("error", equalTo("The file is empty."));
        // Content that is neither a photo nor a PDF is refused even for a valid patient.
        upload(doctor(), p, v, "plain text".getBytes(StandardCharsets.US_ASCII)).then().statusCode(400)
                .body("error", containsString("Only photos"));
        upload(doctor(), "no-such-patient", null, JPEG).then().statusCode(404);
        upload(doctor(), p, other, JPEG).then().statusCode(400)
                .body("error", equalTo("This visit belongs to another patient."));
        // One byte over MAX_BYTES, but starting with a PDF header, so that the size check and not
        // the type check produces the 413.
        byte[] big = new byte[AttachmentService.MAX_BYTES + 1];
        System.arraycopy(PDF, 0, big, 0, PDF.length);
        upload(doctor(), p, v, big).then().statusCode(413).body("error", equalTo("The file is larger than 15 MB."));
        // An ftp address is refused with a field error that mentions http.
        doctor().body(Map.of("patient", p, "url", "ftp://example.org/x")).post("/api/attachments/link")
                .then().statusCode(400).body("fields.url", containsString("http"));
    }

    @Test
    void assistantsRemoveOnlyTheirOwnAndAClosedVisitKeepsItsFilesVoided() {
        doctor().body(Map.of("username", "att-assistant", "displayName", "Asha Assistant", "role", "assistant",
                "password", "assist-pass1", "pin", "1357")).post("/api/users").then().statusCode(200);
        // Logs in the new assistant with its password; the PIN plays no part here.
        RequestSpecification assistant = TestClinic.as(TestClinic.login("att-assistant", "assist-pass1"));
        String p = patient(), v = visit(p);
        String doctors = upload(doctor(), p, v, JPEG).then().statusCode(200).extract().path("uuid");
        String own = upload(assistant, p, v, PDF).then().statusCode(200).extract().path("uuid");
        // The listing tells the assistant that the doctor's file cannot be removed, and the delete
        // below confirms it with 403.
        assistant.get("/api/attachments?visit=" + v).then()
                .body("find { it.uuid == '" + doctors + "' }.canRemove", equalTo(false));
        assistant.delete("/api/attachments/" + doctors).then().statusCode(403);
        assistant.delete("/api/attachments/" + own).then().statusCode(204);

        // Once the visit has ended its files can neither be added nor removed until it is unlocked,
        // and then removing only voids.
        doctor().post("/api/visits/" + v + "/end").then().statusCode(200);
        // After the visit ends, its files report as no longer erasable.
        doctor().get("/api/attachments?visit=" + v).then().body("[0].erasable", equalTo(false));
        upload(doctor(), p, v, JPEG).then().statusCode(409);
        doctor().delete("/api/attachments/" + doctors).then().statusCode(409);
        // Unlocking with a reason allows removal again, but only as voiding. The file stops being
        // served, and the audit records attachment_removed instead of attachment_erased.
        doctor().body(Map.of("reason", "wrong patient")).post("/api/visits/" + v + "/unlock").then().statusCode(200);
        doctor().delete("/api/attachments/" + doctors).then().statusCode(204);
        doctor().get("/api/attachments/" + doctors).then().statusCode(404);
        doctor().get("/api/audit?action=attachment_removed").then().body("entityId", hasItem(doctors));
    }
}
