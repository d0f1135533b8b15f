/*
 * Builds small DICOM Part 10 files byte by byte for the tests. Each instance appends element
 * headers and values to its own body stream, using the byte order and VR style that its transfer
 * syntax implies. picture() chains the elements a viewer needs, while sequence() and fragments()
 * add nested items and encapsulated pixel data. Elements go out in the order of the calls, and
 * nothing sorts or checks them. file() is called last: it puts the preamble, the magic word and a
 * separate explicit little endian meta builder in front of the body.
 */
package app.clinic.attachment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Small DICOM Part 10 files made by the tests: the preamble, the file meta
 * group with the transfer syntax, then elements written in that syntax.
 */
final class DicomFiles {
    static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";
    static final String RLE = "1.2.840.10008.1.2.5";
    static final String JPEG_LS = "1.2.840.10008.1.2.4.80";

    /**
     * VRs whose explicit header carries two reserved bytes and a four-byte length; every other VR
     * gets a two-byte length.
     */
    private static final Set<String> LONG = Set.of("OB", "OW", "SQ", "UN", "UT");
    private final String syntax;
    private final boolean explicit, big;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * Only IMPLICIT_LE drops the VR letters from headers, and only EXPLICIT_BE flips the byte
     * order, so RLE and JPEG_LS bodies are written explicit little endian.
     */
    DicomFiles(String syntax) {
        this.syntax = syntax;
        this.explicit = !IMPLICIT_LE.equals(syntax);
        this.big = EXPLICIT_BE.equals(syntax);
    }

    /** A picture of one sample per pixel with the identifiers, size and bits the viewer needs. */
    static DicomFiles picture(String syntax, String study, String series, String sop,
                              int rows, int columns, int bits, boolean signed) {
        return new DicomFiles(syntax).text(0x00080018, "UI", sop).text(0x00080020, "DA", "20260115")
                .text(0x00080060, "CS", "CT").text(0x0020000D, "UI", study).text(0x0020000E, "UI", series)
                .us(0x00280002, 1).text(0x00280004, "CS", "MONOCHROME2")
                .us(0x00280010, rows).us(0x00280011, columns)
                .us(0x00280100, bits).us(0x00280101, bits).us(0x00280103, signed ? 1 : 0);
    }

    /** Text, padded to even length with a NUL for UIDs and a space otherwise. */
    DicomFiles text(int tag, String vr, String value) {
        byte[] v = value.getBytes(StandardCharsets.US_ASCII);
        // Odd lengths get one pad byte so every value has even length: a 5-byte value is written
        // as 6. The padded string is encoded again rather than a byte being appended to v.
        if (v.length % 2 == 1) v = (value + ("UI".equals(vr) ? "\0" : " ")).getBytes(StandardCharsets.US_ASCII);
        return element(tag, vr, v);
    }

    DicomFiles us(int tag, int value) {
        // The int is cast to short, so values up to 65535 keep their bit pattern in the two bytes;
        // anything larger loses its upper bits.
        return element(tag, "US", buffer(2).putShort((short) value).array());
    }

    /** 16-bit pixel values in this file's byte order. */
    DicomFiles pixels16(int... values) {
        ByteBuffer b = buffer(values.length * 2);
        // Same cast as us(): 40000 becomes the short -25536, whose bytes 0x9C40 read back unsigned
        // as 40000.
        for (int v : values) b.putShort((short) v);
        return element(0x7FE00010, "OW", b.array());
    }

    DicomFiles element(int tag, String vr, byte[] value) {
        header(tag, vr, value.length);
        body.writeBytes(value);
        return this;
    }

    /** A sequence with one item holding {@code item}'s elements, both of defined or of undefined length. */
    DicomFiles sequence(int tag, DicomFiles item, boolean defined) {
        byte[] b = item.body.toByteArray();
        // A defined sequence length counts the 8-byte item header plus the item's bytes; -1 is
        // written as all ones, which is the undefined length.
        header(tag, "SQ", defined ? b.length + 8 : -1);
        // Item headers pass a null VR, so they always take the 8-byte tag-plus-length form,
        // whatever the syntax.
        header(0xFFFEE000, null, defined ? b.length : -1);
        body.writeBytes(b);
        if (defined) return this;
        // Undefined lengths need explicit ends: one zero-length header closing the item, then one
        // closing the sequence.
        header(0xFFFEE00D, null, 0);
        header(0xFFFEE0DD, null, 0);
        return this;
    }

    /** Encapsulated pixel data: an empty offset table, then the fragments. */
    DicomFiles fragments(byte[]... fragments) {
        // The pixel element has undefined length. The first, empty item is the offset table, and
        // each fragment becomes an item whose length is its byte count, unpadded.
        header(0x7FE00010, "OB", -1);
        header(0xFFFEE000, null, 0);
        for (byte[] f : fragments) element(0xFFFEE000, null, f);
        header(0xFFFEE0DD, null, 0);
        return this;
    }

    private void header(int tag, String vr, int length) {
        // Headers are 8 bytes for implicit syntax or a null VR (tag plus a 4-byte length), 8 for a
        // short explicit VR (tag, VR, 2-byte length) and 12 for a long one, so the 12-byte buffer
        // fits the largest. The tag goes out as group then element, each in the file's byte order.
        ByteBuffer b = buffer(12).putShort((short) (tag >>> 16)).putShort((short) tag);
        if (vr == null || !explicit) b.putInt(length);
        else if (LONG.contains(vr)) b.put(vr.getBytes(StandardCharsets.US_ASCII)).putShort((short) 0).putInt(length);
        else b.put(vr.getBytes(StandardCharsets.US_ASCII)).putShort((short) length);
        // Only the bytes actually put are copied, so the unused tail of the buffer is never
        // written for 8-byte headers.
        body.write(b.array(), 0, b.position());
    }

    private ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    /** The whole file: 128 zero bytes, DICM, the meta group (explicit little endian), the data set. */
    byte[] file() {
        // The meta group always uses explicit little endian and holds only the transfer syntax
        // element naming this builder's syntax, whatever order the body uses.
        DicomFiles meta = new DicomFiles(EXPLICIT_LE).text(0x00020010, "UI", syntax);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[128]);
        out.writeBytes("DICM".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(meta.body.toByteArray());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
