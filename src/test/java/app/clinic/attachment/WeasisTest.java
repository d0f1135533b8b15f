/*
 * Checks the external viewer link. A doctor asks for a token for a DICOM attachment, and requests
 * without any cookie then fetch the files through /weasis/{token}. A study of several files comes
 * as a zip with the -z command, and a single file comes as itself with -r. The injected
 * WeasisLinks bean makes tokens for a chosen client address directly, so the address check is
 * tested without calling from another machine.
 */
package app.clinic.attachment;

import static app.clinic.TestClinic.doctor;
import static app.clinic.attachment.AttachmentTest.patient;
import static app.clinic.attachment.AttachmentTest.upload;
import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jakarta.inject.Inject;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J38: the weasis:// link, and Weasis (played here by plain requests without cookies) fetching the files. */
@QuarkusTest
class WeasisTest {
    @Inject
    WeasisLinks links;

    @Test
    void weasisFetchesAStudyAsZipAndASingleFileAsItself() {
        String p = patient();
        String study = upload(doctor(), p, null, DicomTest.ct("1.2.826.0.8.1", "1.2.826.0.8.1.1.1", 0, 0))
                .then().statusCode(200).extract().path("uuid");
        upload(doctor(), p, null, DicomTest.ct("1.2.826.0.8.1", "1.2.826.0.8.1.1.2", 5, 0)).then().statusCode(200);
        // The token is 48 lowercase hex characters; the url carries it URL-encoded inside a viewer
        // command.
        var link = doctor().post("/api/attachments/" + study + "/weasis").then().statusCode(200)
                .body("token", matchesPattern("[0-9a-f]{48}")).extract().jsonPath();
        String token = link.getString("token");
        // Decoded, the url points at the test server's own base URI and port.
        assertEquals("weasis://$dicom:get -z \"" + io.restassured.RestAssured.baseURI + ":"
                        + io.restassured.RestAssured.port + "/weasis/" + token + "\"",
                URLDecoder.decode(link.getString("url"), StandardCharsets.UTF_8));
        // The fetched flag turns true only after the cookieless download below.
        doctor().get("/api/attachments/weasis/" + token + "/fetched").then().body("fetched", equalTo(false));
        // given() sends no session cookie, so the token alone authorises the download; no-store
        // keeps the answer out of caches.
        byte[] zip = given().get("/weasis/" + token).then().statusCode(200).contentType("application/zip")
                .header("Cache-Control", "no-store").extract().asByteArray();
        assertEquals(List.of("S01/IM0001.dcm", "S01/IM0002.dcm"), DicomTest.zipNames(zip));
        doctor().get("/api/attachments/weasis/" + token + "/fetched").then().body("fetched", equalTo(true));
        // A second fetch with the same token still succeeds, so fetching does not use the token
        // up.
        given().get("/weasis/" + token).then().statusCode(200);
        doctor().get("/api/audit?action=attachment_weasis").then().body("entityId[0]", equalTo(study));

        byte[] one = DicomTest.ct("1.2.826.0.8.2", "1.2.826.0.8.2.1.1", 0, 0);
        String single = upload(doctor(), p, null, one).then().statusCode(200).extract().path("uuid");
        String url = doctor().post("/api/attachments/" + single + "/weasis").then().statusCode(200).extract().path("url");
        // The encoded url ends with the token followed by %22, three characters, so the
        // 48-character token starts 51 characters from the end.
        String token2 = url.substring(url.length() - 51, url.length() - 3);
        // The first 30 characters are the form-encoded command with -r, the single-file form, and
        // its opening quote.
        assertEquals("weasis://%24dicom%3Aget+-r+%22", url.substring(0, 30));
        assertArrayEquals(one, given().get("/weasis/" + token2).then().statusCode(200)
                .contentType("application/dicom").extract().asByteArray());
    }

    @Test
    void linksOpenOnlyForDicomFromTheComputerTheyWereMadeFor() {
        String p = patient();
        String photo = upload(doctor(), p, null, AttachmentTest.JPEG).then().statusCode(200).extract().path("uuid");
        doctor().post("/api/attachments/" + photo + "/weasis").then().statusCode(400)
                .body("error", equalTo("Only DICOM files open in Weasis."));
        String study = upload(doctor(), p, null, DicomTest.ct("1.2.826.0.8.3", "1.2.826.0.8.3.1.1", 0, 0))
                .then().statusCode(200).extract().path("uuid");
        // A well-formed 48-hex token that was never issued gets 404.
        given().get("/weasis/" + "ab".repeat(24)).then().statusCode(404);
        // A token made for another client address is refused with the same 404.
        given().get("/weasis/" + links.create(study, "192.0.2.7")).then().statusCode(404);
        // Every loopback address is the same computer.
        given().get("/weasis/" + links.create(study, "::1")).then().statusCode(200);
    }
}
