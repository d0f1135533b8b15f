/*
 * A small stand-in written for this project, not the dcm4che library: it reads
 * a whole DICOM Part 10 file into the top-level data set that
 * app.clinic.attachment.Dicom asks for.
 */
package org.dcm4che3.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;

/**
 * Reads a DICOM Part 10 file: the 128-byte preamble and {@code DICM}, the file
 * meta group (explicit VR little endian) whose transfer syntax then decides how
 * the data set is read: implicit VR little endian, explicit VR big endian, or
 * explicit VR little endian (every other syntax, compressed ones included).
 * Sequences are stepped over, so values inside them never appear among the
 * top-level elements. Encapsulated pixel data becomes {@link Fragments}, the
 * offset table first. A file cut short keeps what was read up to the cut.
 */
public class DicomInputStream implements Closeable {

    /** Whether the pixel data is kept ({@code NO} stops reading at it). */
    public enum IncludeBulkData { NO, YES }

    /**
     * Deflated transfer syntaxes are not inflated here, unlike dcm4che; they are read as plain
     * explicit VR little endian.
     */
    private static final String IMPLICIT_LITTLE = "1.2.840.10008.1.2";
    private static final String EXPLICIT_BIG = "1.2.840.10008.1.2.2";
    private static final int PIXEL_DATA = 0x7FE00010;
    private static final int ITEM = 0xFFFEE000, ITEM_END = 0xFFFEE00D, SEQUENCE_END = 0xFFFEE0DD;
    private static final long UNDEFINED = 0xFFFFFFFFL;
    /** Explicit VRs whose length takes four bytes after two reserved ones. */
    private static final Set<String> LONG_VRS =
            Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
    /** In implicit VR the binary elements the clinic reads; all others are taken as text. */
    private static final Set<Integer> US_TAGS =
            Set.of(0x00280002, 0x00280006, 0x00280010, 0x00280011, 0x00280100, 0x00280101, 0x00280103);

    private final InputStream in;
    private byte[] b;
    private int pos;
    /**
     * dcm4che's IncludeBulkData also has URI, and there NO drops the bulk value but goes on
     * reading; here NO stops the whole read.
     */
    private IncludeBulkData bulk = IncludeBulkData.YES;
    private String transferSyntax;

    public DicomInputStream(InputStream in) throws IOException {
        this.in = in;
    }

    public void setIncludeBulkData(IncludeBulkData bulk) {
        this.bulk = bulk;
    }

    /** The data set's transfer syntax UID, known after {@link #readDataset()}. */
    public String getTransferSyntax() {
        return transferSyntax;
    }

    /** An element's tag, value representation (null for items and delimiters) and length. */
    private record Header(int tag, String vr, long length) {}

    public Attributes readDataset() throws IOException {
        // The whole stream is read into memory, even with IncludeBulkData.NO. dcm4che reads from
        // the stream as it goes.
        b = in.readAllBytes();
        // A stream without the preamble and DICM is refused here, while dcm4che can also read a
        // bare data set by guessing its transfer syntax.
        if (b.length < 132 || b[128] != 'D' || b[129] != 'I' || b[130] != 'C' || b[131] != 'M')
            throw new IOException("Not a DICOM Part 10 file");
        pos = 132;
        // The meta group: explicit VR little endian, group 0002 only.
        while (pos + 8 <= b.length && u16(pos, false) == 0x0002) {
            Header h = header(true, false);
            byte[] value = value(h.length());
            if (h.tag() == 0x00020010)
                transferSyntax = new String(value, StandardCharsets.US_ASCII).replaceAll("[ \\x00]+$", "");
        }
        boolean explicit = !IMPLICIT_LITTLE.equals(transferSyntax);
        boolean big = EXPLICIT_BIG.equals(transferSyntax);
        Attributes data = new Attributes(big);
        Header h;
        while ((h = header(explicit, big)) != null) {
            if (h.tag() == PIXEL_DATA && bulk == IncludeBulkData.NO) break;
            if (h.length() == UNDEFINED) {
                if (h.tag() == PIXEL_DATA) data.put(h.tag(), h.vr(), fragments(big));
                else skipSequence(explicit && !"UN".equals(h.vr()), big && !"UN".equals(h.vr()));
                continue;
            }
            byte[] value = value(h.length());
            if (h.tag() >>> 16 != 0xFFFE && !"SQ".equals(h.vr())) data.put(h.tag(), h.vr(), value);
        }
        return data;
    }

    /** The items of encapsulated pixel data, up to the sequence end. */
    private Fragments fragments(boolean big) throws IOException {
        Fragments out = new Fragments();
        Header h;
        while ((h = header(false, big)) != null && h.tag() != SEQUENCE_END) {
            if (h.tag() != ITEM || h.length() == UNDEFINED)
                throw new IOException("Bad item in encapsulated pixel data");
            out.add(value(h.length()));
        }
        return out;
    }

    /** Steps over the items of a sequence of undefined length, up to its end. */
    private void skipSequence(boolean explicit, boolean big) throws IOException {
        Header h;
        while ((h = header(explicit, big)) != null && h.tag() != SEQUENCE_END) {
            if (h.tag() != ITEM) throw new IOException("Bad item in a sequence");
            if (h.length() != UNDEFINED) {
                skip(h.length());
                continue;
            }
            // An item of undefined length: its elements, up to the item end.
            Header e;
            while ((e = header(explicit, big)) != null && e.tag() != ITEM_END) {
                if (e.length() == UNDEFINED) skipSequence(explicit && !"UN".equals(e.vr()), big && !"UN".equals(e.vr()));
                else skip(e.length());
            }
        }
    }

    /** The next element header, or null at the end of the file. */
    private Header header(boolean explicit, boolean big) {
        if (pos + 8 > b.length) {
            pos = b.length;
            return null;
        }
        int tag = u16(pos, big) << 16 | u16(pos + 2, big);
        pos += 4;
        if (tag >>> 16 == 0xFFFE || !explicit) {
            // Items and delimiters have no VR in any syntax; implicit VR takes it from the tag.
            long length = u32(pos, big);
            pos += 4;
            // In implicit VR, dcm4che takes each element's VR from its data dictionary. Here,
            // every tag outside US_TAGS, other than pixel data, becomes SQ or UN.
            String vr = tag >>> 16 == 0xFFFE ? null
                    : tag == PIXEL_DATA ? "OW" : US_TAGS.contains(tag) ? "US" : length == UNDEFINED ? "SQ" : "UN";
            return new Header(tag, vr, length);
        }
        String vr = new String(b, pos, 2, StandardCharsets.US_ASCII);
        if (LONG_VRS.contains(vr)) {
            if (pos + 8 > b.length) {
                pos = b.length;
                return null;
            }
            long length = u32(pos + 4, big);
            pos += 8;
            return new Header(tag, vr, length);
        }
        int length = u16(pos + 2, big);
        pos += 4;
        return new Header(tag, vr, length);
    }

    /** The next {@code length} bytes, or as many as the file still has. */
    private byte[] value(long length) {
        int end = (int) Math.min(b.length, pos + length);
        byte[] v = Arrays.copyOfRange(b, pos, end);
        pos = end;
        return v;
    }

    private void skip(long length) {
        pos = (int) Math.min(b.length, pos + length);
    }

    private int u16(int at, boolean big) {
        return big ? (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF) : (b[at + 1] & 0xFF) << 8 | (b[at] & 0xFF);
    }

    private long u32(int at, boolean big) {
        return big ? (long) u16(at, true) << 16 | u16(at + 2, true) : (long) u16(at + 2, false) << 16 | u16(at, false);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
