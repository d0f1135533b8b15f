/*
 * A small stand-in written for this project, not the dcm4che library: a DICOM
 * data set with only the lookups app.clinic.attachment.Dicom makes.
 */
package org.dcm4che3.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The top-level elements of a data set, each kept as its value representation
 * and its value bytes as stored (or {@link Fragments} for encapsulated pixel
 * data). Binary values are read in the data set's byte order; text values lose
 * their trailing space or NUL padding.
 */
public class Attributes {
    private static final int SPECIFIC_CHARACTER_SET = 0x00080005;

    private final boolean bigEndian;
    private final Map<Integer, String> vrs = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    /** An empty data set whose binary values are in the given byte order. */
    public Attributes(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /** A copy that can be changed without changing the original. */
    public Attributes(Attributes other) {
        this.bigEndian = other.bigEndian;
        this.vrs.putAll(other.vrs);
        this.values.putAll(other.values);
    }

    /** Keeps an element as read: its value representation and its bytes or fragments. */
    public void put(int tag, String vr, Object value) {
        vrs.put(tag, vr);
        values.put(tag, value);
    }

    /** Whether binary values are big endian (Explicit VR Big Endian). */
    public boolean bigEndian() {
        return bigEndian;
    }

    /** Whether the element is present with a value that is not empty. */
    public boolean containsValue(int tag) {
        Object v = values.get(tag);
        return v instanceof byte[] b ? b.length > 0 : v != null;
    }

    /** The value as stored: bytes, or fragments for encapsulated pixel data; null if absent. */
    public Object getValue(int tag) {
        return values.get(tag);
    }

    /** The first text value without its padding; null if absent or empty. */
    public String getString(int tag) {
        String[] all = strings(tag);
        return all == null ? null : all[0];
    }

    public String getString(int tag, String defaultValue) {
        String v = getString(tag);
        return v == null ? defaultValue : v;
    }

    /** The first value as a number: binary for US, else text (IS); the default when absent or not a number. */
    public int getInt(int tag, int defaultValue) {
        // Only US values are decoded as binary here, and every other VR is parsed as text; dcm4che
        // also decodes SS, UL, SL and other binary VRs.
        Object v = values.get(tag);
        if ("US".equals(vrs.get(tag))) {
            if (!(v instanceof byte[] b) || b.length < 2) return defaultValue;
            return bigEndian ? (b[0] & 0xFF) << 8 | (b[1] & 0xFF) : (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
        }
        String s = getString(tag);
        if (s == null) return defaultValue;
        try {
            return Integer.parseInt(s.strip());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The first decimal (DS) value; the default when absent or not a number. */
    public double getDouble(int tag, double defaultValue) {
        // Only text values are parsed here; dcm4che also reads binary FD and FL values as doubles.
        String s = getString(tag);
        if (s == null) return defaultValue;
        try {
            return Double.parseDouble(s.strip());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** All decimal (DS) values; null if absent or one of them is not a number. */
    public double[] getDoubles(int tag) {
        String[] all = strings(tag);
        if (all == null) return null;
        double[] out = new double[all.length];
        try {
            for (int i = 0; i < all.length; i++) out[i] = Double.parseDouble(all[i].strip());
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    /** Sets binary values, written in the data set's byte order. */
    public void setInt(int tag, VR vr, int... ints) {
        byte[] b = new byte[ints.length * 2];
        for (int i = 0; i < ints.length; i++) {
            int hi = ints[i] >> 8 & 0xFF, lo = ints[i] & 0xFF;
            b[2 * i] = (byte) (bigEndian ? hi : lo);
            b[2 * i + 1] = (byte) (bigEndian ? lo : hi);
        }
        put(tag, vr.name(), b);
    }

    /** The text values split on backslash, each without trailing spaces and NULs. */
    private String[] strings(int tag) {
        if (!(values.get(tag) instanceof byte[] b) || b.length == 0) return null;
        String text = new String(b, charset());
        String[] all = text.split("\\\\", -1);
        for (int i = 0; i < all.length; i++) all[i] = all[i].replaceAll("[ \\x00]+$", "");
        return all[0].isEmpty() && all.length == 1 ? null : all;
    }

    /** UTF-8 when the data set says ISO_IR 192, else Latin-1 (which covers the default ASCII). */
    private Charset charset() {
        return values.get(SPECIFIC_CHARACTER_SET) instanceof byte[] b
                && new String(b, StandardCharsets.US_ASCII).contains("ISO_IR 192")
                ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }
}
