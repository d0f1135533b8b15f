/*
 * Exercises upload grouping and the viewer endpoints with DICOM files built by DicomFiles. Files
 * that share a study identifier must land in one attachment, and that attachment's series, picture
 * info, raw frames, rendered JPEGs and zipped originals are then checked. Other tests feed files
 * that must be refused, or accepted but not shown. raw() unpacks the binary frame answer and
 * zipNames() lists zip entries; WeasisTest reuses ct() and zipNames().
 */
package app.clinic.attachment;

import static app.clinic.TestClinic.doctor;
import static app.clinic.attachment.AttachmentTest.patient;
import static app.clinic.attachment.AttachmentTest.upload;
import static app.clinic.attachment.AttachmentTest.visit;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import io.quarkus.test.junit.QuarkusTest;

/** J37: DICOM files gathered into studies, and the in-browser viewer's series, pictures and raw frames. */
@QuarkusTest
class DicomTest {

    /** A 4 × 4 CT slice, explicit little endian, 16-bit signed: value = 10·i + base. */
    static byte[] ct(String study, String sop, int position, int base) {
        // With base -100 the slice runs -100, -90, … up to -100 + 150 = 50, the low and high the
        // study test expects; with base 0 its first values are 0, 10, 20.
        int[] v = new int[16];
        for (int i = 0; i < 16; i++) v[i] = 10 * i + base;
        // The icon sequence holds a picture of its own, which must not be taken for the slice.
        DicomFiles icon = new DicomFiles(DicomFiles.EXPLICIT_LE).us(0x00280010, 2).us(0x00280011, 2)
                .element(0x7FE00010, "OB", new byte[4]);
        // The series identifier is derived as study + ".1", so every slice of one study lands in
        // one series. Only the third coordinate of the position varies, and each window element
        // holds two values, of which the test expects the first.
        return DicomFiles.picture(DicomFiles.EXPLICIT_LE, study, study + ".1", sop, 4, 4, 16, true)
                .text(0x00200032, "DS", "0\\0\\" + position).text(0x00200037, "DS", "1\\0\\0\\0\\1\\0")
                .text(0x00281050, "DS", "40\\80").text(0x00281051, "DS", "400\\800")
                .sequence(0x00880200, icon, false).pixels16(v).file();
    }

    /** The header and values of a raw frame. */
    static int[] raw(byte[] body) {
        // A frame answer is little endian: four ints (width, height, type, step), two doubles
        // skipped here, then width × height 16-bit values. The result keeps the four ints first,
        // so value i sits at index 4 + i.
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int w = b.getInt(), h = b.getInt(), type = b.getInt(), step = b.getInt();
        b.getDouble();
        b.getDouble();
        int[] out = new int[4 + w * h];
        out[0] = w; out[1] = h; out[2] = type; out[3] = step;
        // Values are read unsigned only when type is 1 and signed otherwise, so the -100 check
        // below depends on the type the server sends for that frame.
        for (int i = 0; i < w * h; i++) out[4 + i] = type == 1 ? b.getShort() & 0xFFFF : b.getShort();
        return out;
    }

    @Test
    void filesOfOneStudyBecomeOneAttachmentShownByTheViewer() {
        String p = patient(), v = visit(p);
        // Both CT slices share study and series: the first sits at position 10 with base -100, the
        // second at 5 with base 0.
        byte[] first = ct("1.2.826.0.7.1", "1.2.826.0.7.1.1.1", 10, -100);
        byte[] second = ct("1.2.826.0.7.1", "1.2.826.0.7.1.1.2", 5, 0);
        // A big endian, unsigned picture in the same study but another series; its 40000 survives
        // only if it is read unsigned.
        byte[] mr = DicomFiles.picture(DicomFiles.EXPLICIT_BE, "1.2.826.0.7.1", "1.2.826.0.7.1.2",
                "1.2.826.0.7.1.2.1", 2, 2, 16, false).pixels16(1000, 2000, 3000, 40000).file();
        String study = upload(doctor(), p, v, first).then().statusCode(200)
                .body("contentType", equalTo("application/dicom-study"))
                .body("title", equalTo("CT, 15 Jan 2026")).extract().path("uuid");
        // Later files of the same study return the first upload's uuid rather than creating a new
        // attachment.
        upload(doctor(), p, v, second).then().statusCode(200).body("uuid", equalTo(study));
        upload(doctor(), p, v, mr).then().statusCode(200).body("uuid", equalTo(study));
        // Sending the first file again leaves the size at the sum of the three distinct files, so
        // a repeated file is not counted twice.
        int size = first.length + second.length + mr.length;
        upload(doctor(), p, v, first).then().statusCode(200).body("uuid", equalTo(study)).body("sizeBytes", equalTo(size));

        // The CT series comes first with two pictures, the MR series second with one. Centre and
        // width are the first of each pair of window values, low and high match the range of the
        // base -100 slice, and 40000 shows the MR values read unsigned.
        doctor().get("/api/attachments/" + study + "/dicom").then().statusCode(200)
                .body("study", equalTo(true))
                .body("series.pictures", equalTo(List.of(2, 1)))
                .body("series[0].info.rows", equalTo(4))
                .body("series[0].info.centre", equalTo(40.0f)).body("series[0].info.width", equalTo(400.0f))
                .body("series[0].info.low", equalTo(-100.0f)).body("series[0].info.high", equalTo(50.0f))
                .body("series[1].info.high", equalTo(40000.0f));
        // Slices are ordered by position: the second file (at 5) comes first.
        int[] frame = raw(doctor().get("/api/attachments/" + study + "/dicom/0/raw?series=0").then()
                .statusCode(200).extract().asByteArray());
        // Picture 0 of series 0 is the base-0 slice, so its values 0, 10 and 20 follow the 4, 4,
        // 1, 1 header.
        assertArrayEquals(new int[]{4, 4, 1, 1, 0, 10, 20}, java.util.Arrays.copyOf(frame, 7));
        // Picture 1, asked for without a series, gives -100, the first value of the slice at
        // position 10 in the CT series.
        assertEquals(-100, raw(doctor().get("/api/attachments/" + study + "/dicom/1/raw").then()
                .extract().asByteArray())[4]);
        byte[] jpeg = doctor().get("/api/attachments/" + study + "/dicom/0?series=1&centre=2000&width=3000&invert=true")
                .then().statusCode(200).contentType("image/jpeg").extract().asByteArray();
        // The MR picture, rendered with an explicit window and inversion, must still be a JPEG;
        // the second byte checks the 0xD8 of its start marker.
        assertEquals(0xD8, jpeg[1] & 0xFF);
        // The plain download of the attachment is a rendered picture, while original=true returns
        // the stored files.
        doctor().get("/api/attachments/" + study).then().statusCode(200).contentType("image/jpeg");
        // The zip holds every stored file once, in a folder per series and numbered by picture.
        assertEquals(List.of("S01/IM0001.dcm", "S01/IM0002.dcm", "S02/IM0001.dcm"),
                zipNames(doctor().get("/api/attachments/" + study + "?original=true").then().statusCode(200)
                        .contentType("application/zip").extract().asByteArray()));
    }

    /**
     * Lists entry names in archive order; the IOException is rethrown unchecked so callers need no
     * throws clause.
     */
    static List<String> zipNames(byte[] zip) {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.add(e.getName());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return names;
    }

    @Test
    void eightBitImplicitAndRleAndBigEndianPicturesDecodeToTheirValues() {
        String p = patient();
        byte[] values = new byte[16];
        // Values step by 16 from 0 to 240, so pixel 1 is 16 and pixel 15 is 240, the two values
        // checked below.
        for (int i = 0; i < 16; i++) values[i] = (byte) (i * 16);
        byte[] implicit = DicomFiles.picture(DicomFiles.IMPLICIT_LE, "1.2.826.0.7.2", "1.2.826.0.7.2.1",
                "1.2.826.0.7.2.1.1", 4, 4, 8, false).element(0x7FE00010, "OW", values).file();
        // RLE: a 64-byte header naming one segment at offset 64, then one literal run of 16 bytes.
        byte[] item = new byte[64 + 18];
        // Byte 0 is the segment count and bytes 4 to 7 hold the first segment's offset, little
        // endian; byte 64 is a run header of 15, which means 16 literal bytes follow. That makes
        // 64 + 1 + 16 = 81 bytes, and the spare zero byte brings the item to an even 82.
        item[0] = 1;
        item[4] = 64;
        item[64] = 15;
        System.arraycopy(values, 0, item, 65, 16);
        byte[] rle = DicomFiles.picture(DicomFiles.RLE, "1.2.826.0.7.3", "1.2.826.0.7.3.1",
                "1.2.826.0.7.3.1.1", 4, 4, 8, false).fragments(item).file();
        // Both files are 8-bit unsigned single pictures uploaded without a visit, so each becomes
        // its own attachment and must decode to the same values.
        for (byte[] file : List.of(implicit, rle)) {
            String u = upload(doctor(), p, null, file).then().statusCode(200).extract().path("uuid");
            int[] frame = raw(doctor().get("/api/attachments/" + u + "/dicom/0/raw").then().statusCode(200)
                    .extract().asByteArray());
            assertEquals(240, frame[4 + 15]);
            assertEquals(16, frame[4 + 1]);
            // A single-file study is handed out as that file.
            assertArrayEquals(file, doctor().get("/api/attachments/" + u + "?original=true").then()
                    .contentType("application/dicom").extract().asByteArray());
        }
    }

    @Test
    void filesWithoutIdentifiersOrPicturesAndUndecodableOnesGetTheirOwnAnswers() {
        String p = patient();
        // A JPEG attachment exists but is not DICOM, so asking it for DICOM data is a 400 rather
        // than a 404.
        String photo = upload(doctor(), p, null, AttachmentTest.JPEG).then().statusCode(200).extract().path("uuid");
        doctor().get("/api/attachments/" + photo + "/dicom").then().statusCode(400)
                .body("error", equalTo("This is not a DICOM file."));
        // A CD index: the identifiers sit only inside its sequences, which do not count.
        DicomFiles record = new DicomFiles(DicomFiles.EXPLICIT_LE).text(0x00080018, "UI", "1.2.826.0.7.4.1")
                .text(0x0020000D, "UI", "1.2.826.0.7.4");
        // Both sequence encodings are used, so that skipping sequences is checked for defined and
        // undefined lengths alike. Nothing at top level identifies the file, so the upload is
        // refused.
        byte[] dicomdir = new DicomFiles(DicomFiles.EXPLICIT_LE).text(0x00041130, "CS", "CD")
                .sequence(0x00041200, record, true).sequence(0x00041220, record, false).file();
        upload(doctor(), p, null, dicomdir).then().statusCode(400)
                .body("error", equalTo("This DICOM file has no study or file identifier."));
        // Identifiers but no pixel data: the upload itself is refused.
        byte[] report = new DicomFiles(DicomFiles.EXPLICIT_LE).text(0x00080018, "UI", "1.2.826.0.7.5.1")
                .text(0x0020000D, "UI", "1.2.826.0.7.5").file();
        upload(doctor(), p, null, report).then().statusCode(400).body("error", containsString("holds no picture"));

        // An encapsulated JPEG-LS file is accepted and stored, but rendering it answers 415 with
        // the syntax named.
        byte[] jpegLs = DicomFiles.picture(DicomFiles.JPEG_LS, "1.2.826.0.7.6", "1.2.826.0.7.6.1",
                "1.2.826.0.7.6.1.1", 4, 4, 8, false).fragments(new byte[]{(byte) 0xFF, (byte) 0xD8, 0, 0}).file();
        String ls = upload(doctor(), p, null, jpegLs).then().statusCode(200).extract().path("uuid");
        doctor().get("/api/attachments/" + ls + "/dicom/0").then().statusCode(415)
                .body("error", containsString("cannot be shown yet (JPEG-LS)"));

        // picture() has already written one sample and MONOCHROME2; the three samples and RGB
        // appended here come later in the file, and the answers below show the later values
        // prevailing. 2 × 2 pixels × 3 samples make the 12 pixel bytes.
        byte[] rgb = DicomFiles.picture(DicomFiles.EXPLICIT_LE, "1.2.826.0.7.7", "1.2.826.0.7.7.1",
                "1.2.826.0.7.7.1.1", 2, 2, 8, false).us(0x00280002, 3).text(0x00280004, "CS", "RGB")
                .element(0x7FE00010, "OB", new byte[12]).file();
        String colour = upload(doctor(), p, null, rgb).then().statusCode(200).extract().path("uuid");
        // A colour picture has no raw frame and answers 204, while its info reports grey as false.
        doctor().get("/api/attachments/" + colour + "/dicom/0/raw").then().statusCode(204);
        doctor().get("/api/attachments/" + colour + "/dicom").then().statusCode(200).body("series[0].info.grey", equalTo(false));

        // Cut off before its pixel data: kept, but there is nothing to show.
        byte[] whole = ct("1.2.826.0.7.8", "1.2.826.0.7.8.1.1", 0, 0);
        // The slice ends with a 12-byte pixel header and 32 value bytes, so dropping 20 bytes
        // leaves 12 value bytes, short of the declared length. The file is still stored, but
        // showing it answers 415.
        String cut = upload(doctor(), p, null, java.util.Arrays.copyOf(whole, whole.length - 20)).then()
                .statusCode(200).extract().path("uuid");
        doctor().get("/api/attachments/" + cut).then().statusCode(415).body("error", containsString("incomplete"));
    }
}
