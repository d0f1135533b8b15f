/*
 * Turns DICOM files into captions, identifiers and viewable pictures. Every entry point first runs
 * parse, which reads the data set with dcm4che and leaves pixel data out for title and header.
 * Pictures go through Opened: of parses with pixel data, and frame picks a decoder by how the
 * pixel data was stored, a byte array for native data or Fragments for encapsulated data. frame
 * keeps each result in a small cache, and jpeg, raw and info all work from those decoded frames.
 * Grey frames carry stored values that render maps through rescale and a window into 8-bit grey,
 * then smaller caps the size and encode writes JPEG; colour frames are kept as images. Every
 * failure a caller should see becomes NoPicture with a readable message.
 */
package app.clinic.attachment;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;

/**
 * Reads DICOM files: a short title, the identifiers of study, series and
 * instance, and the frames, rendered with a grey window as JPEG or handed out
 * as raw values. Uncompressed, RLE, JPEG baseline, JPEG lossless and JPEG 2000
 * pixel data are decoded.
 */
final class Dicom {
    /**
     * Transfer syntax UIDs by which compressed chooses a decoder; any other encapsulated syntax is
     * refused, under the name that compression gives it.
     */
    private static final String JPEG_BASELINE = "1.2.840.10008.1.2.4.50";
    private static final String JPEG_LOSSLESS = "1.2.840.10008.1.2.4.57";
    private static final String JPEG_LOSSLESS_SV1 = "1.2.840.10008.1.2.4.70";
    private static final String RLE = "1.2.840.10008.1.2.5";
    private static final String JPEG_2000_LOSSLESS = "1.2.840.10008.1.2.4.90";
    private static final String JPEG_2000 = "1.2.840.10008.1.2.4.91";

    private Dicom() {}

    /** The four letters immediately after the 128-byte lead. */
    static boolean is(byte[] d) {
        // A DICOM Part 10 file has a 128-byte preamble followed by this prefix; an array shorter
        // than 132 bytes is refused before any index is read.
        return d.length >= 132 && d[128] == 'D' && d[129] == 'I' && d[130] == 'C' && d[131] == 'M';
    }

    /** Why no picture can be made of a DICOM file. */
    static final class NoPicture extends Exception {
        NoPicture(String detail) { super(detail); }
    }

    /** The decoder's reading, and the transfer syntax it came from. */
    private record Parsed(Attributes data, String transferSyntax) {}

    /** Reads the data set, with the pixel data only when {@code withPixels}. */
    private static Parsed parse(byte[] file, boolean withPixels) throws IOException {
        try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(file))) {
            // Leaving bulk data out keeps pixel data out of the returned attributes for title and
            // header; Opened.of asks for it because frame needs the bytes or fragments.
            in.setIncludeBulkData(withPixels ? DicomInputStream.IncludeBulkData.YES
                    : DicomInputStream.IncludeBulkData.NO);
            Attributes data = in.readDataset();
            // The transfer syntax is taken from the stream after the data set is read; compressed
            // relies on it to choose a decoder.
            return new Parsed(data, in.getTransferSyntax());
        }
    }

    /** What to call a DICOM picture, short enough to sit under the photo:
     * modality, body part or description, and date, e.g. “CT, head, 24 Sep 2026”.
     * Null when none of these is given or the file cannot be read. */
    static String title(byte[] file) {
        try {
            Attributes d = parse(file, false).data();
            List<String> parts = new ArrayList<>();
            String modality = d.getString(Tag.Modality);
            if (modality != null)
                parts.add(MODALITY.getOrDefault(modality.strip().toUpperCase(Locale.ROOT), modality.strip()));
            String what = firstOf(d.getString(Tag.BodyPartExamined), d.getString(Tag.StudyDescription),
                    d.getString(Tag.SeriesDescription));
            // Lower-cased, with underscores opened out, so BodyPartExamined HEAD_NECK becomes
            // “head neck”.
            if (what != null) parts.add(what.toLowerCase(Locale.ROOT).replace('_', ' '));
            String date = firstOf(d.getString(Tag.StudyDate), d.getString(Tag.SeriesDate),
                    d.getString(Tag.ContentDate));
            // The regex lets only eight-digit values through; a value that matches but names no
            // real day, such as 20260230, makes parse throw and is dropped without losing the
            // other parts.
            if (date != null && date.matches("\\d{8}")) {
                try {
                    parts.add(LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE)
                            .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)));
                } catch (RuntimeException e) { /* an invalid date is simply not shown */ }
            }
            // With only a modality of CT known, the title is just “CT”; with nothing known it is
            // null rather than an empty string.
            return parts.isEmpty() ? null : String.join(", ", parts);
        } catch (IOException | RuntimeException e) {
            // Any read failure ends in null rather than an exception, so callers simply show no
            // caption.
            return null;
        }
    }

    /** The identifiers that tie a file to its study and series and its place
     * among them, read without the pixel data. A file without a study or
     * instance identifier is refused. */
    record Header(String studyUid, String seriesUid, String sopUid, Integer seriesNumber,
                  String seriesDescription, String modality, Integer instanceNumber,
                  /** Distance along the slice normal, or else the slice location;
                   * null when neither is given. */
                  Double position, int frames, boolean picture) {}

    /**
     * Reads without pixel data and turns any parse failure into NoPicture; every field other than
     * the study and SOP instance UIDs may be absent.
     */
    static Header header(byte[] file) throws NoPicture {
        Attributes d;
        try { d = parse(file, false).data(); }
        catch (IOException | RuntimeException e) { throw new NoPicture("This DICOM file cannot be read."); }
        String study = d.getString(Tag.StudyInstanceUID);
        String sop = d.getString(Tag.SOPInstanceUID);
        if (study == null || sop == null)
            throw new NoPicture("This DICOM file has no study or file identifier.");
        // A missing series UID falls back to the study UID, so such files group as one series per
        // study.
        String series = d.getString(Tag.SeriesInstanceUID, study);
        // Project the slice's position onto the normal that the row and column
        // directions make, so slices can be ordered in space.
        Double position = null;
        double[] at = d.getDoubles(Tag.ImagePositionPatient);
        double[] orientation = d.getDoubles(Tag.ImageOrientationPatient);
        if (at != null && at.length == 3 && orientation != null && orientation.length == 6) {
            // Cross product of the row direction (first three values) and column direction (last
            // three): rows along (1,0,0) and columns along (0,1,0) give the normal (0,0,1), so a
            // slice at (-120, -80, 35.5) gets position 35.5.
            double nx = orientation[1] * orientation[5] - orientation[2] * orientation[4];
            double ny = orientation[2] * orientation[3] - orientation[0] * orientation[5];
            double nz = orientation[0] * orientation[4] - orientation[1] * orientation[3];
            position = at[0] * nx + at[1] * ny + at[2] * nz;
        } else if (d.containsValue(Tag.SliceLocation)) {
            // Used when either vector is missing or has the wrong length; the 0 default is never
            // reached because containsValue was checked first.
            position = d.getDouble(Tag.SliceLocation, 0);
        }
        String description = firstOf(d.getString(Tag.SeriesDescription), d.getString(Tag.BodyPartExamined));
        // A file without positive Rows and Columns, such as a report, still gets a Header, with
        // picture false; frames below one count as one.
        boolean picture = d.getInt(Tag.Rows, 0) > 0 && d.getInt(Tag.Columns, 0) > 0;
        // UIDs are stripped of surrounding whitespace; series and instance numbers stay null when
        // absent rather than becoming zero.
        return new Header(study.strip(), series.strip(), sop.strip(),
                d.containsValue(Tag.SeriesNumber) ? d.getInt(Tag.SeriesNumber, 0) : null,
                description, d.getString(Tag.Modality),
                d.containsValue(Tag.InstanceNumber) ? d.getInt(Tag.InstanceNumber, 0) : null,
                position, Math.max(1, d.getInt(Tag.NumberOfFrames, 1)), picture);
    }

    /** The first value that is not blank, stripped; null if there is none. */
    private static String firstOf(String... values) {
        for (String v : values) if (v != null && !v.isBlank()) return v.strip();
        return null;
    }

    /** The middle frame as JPEG bytes, with the default window. */
    static byte[] jpeg(byte[] file) throws NoPicture {
        Opened o = Opened.of(file);
        // Integer division picks the middle frame: five frames give index 2, two give 1, one gives
        // 0; null centre and width let render use the file's window or the full range.
        return o.jpeg(o.frames() / 2, null, null, false);
    }

    /** What is known about a picture before a frame is asked for: size, pixel
     * spacing, the value range and default window of a grey picture, and a
     * readable modality and description. */
    record Info(int frames, int rows, int columns, double[] spacing, boolean atDetector,
                boolean grey, Double centre, Double width, Double low, Double high,
                String modality, String details, boolean monochrome1) {}

    /**
     * An open DICOM picture. Frames are decoded on demand, and the last six
     * decoded are kept.
     */
    static final class Opened {
        private final Attributes d;
        private final String transferSyntax;
        private final int rows, columns, frames;
        /**
         * Either a byte[] for native pixel data or Fragments for encapsulated data; frame chooses
         * the decoder by which one it is.
         */
        private final Object pixels;
        /**
         * An access-ordered LinkedHashMap serving as an LRU cache: each get moves a frame to the
         * newest end, and removeEldestEntry drops the least recently used one once a seventh is
         * added.
         */
        private final Map<Integer, Frame> decoded = new LinkedHashMap<Integer, Frame>(8, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Integer, Frame> eldest) {
                return size() > 6;
            }
        };

        private Opened(Attributes d, String transferSyntax) {
            this.d = d;
            this.transferSyntax = transferSyntax;
            this.rows = d.getInt(Tag.Rows, 0);
            this.columns = d.getInt(Tag.Columns, 0);
            // A missing or zero NumberOfFrames counts as one frame, so frames / 2 and frames - 1
            // are always valid indexes.
            this.frames = Math.max(1, d.getInt(Tag.NumberOfFrames, 1));
            this.pixels = d.getValue(Tag.PixelData);
        }

        static Opened of(byte[] file) throws NoPicture {
            Parsed p;
            try { p = parse(file, true); }
            catch (IOException | RuntimeException e) { throw new NoPicture("This DICOM file cannot be read."); }
            Opened o = new Opened(p.data(), p.transferSyntax());
            // Rows, Columns and pixel data must all be present; a file without them parses but is
            // refused here.
            if (o.rows <= 0 || o.columns <= 0 || o.pixels == null)
                throw new NoPicture("This DICOM file holds no picture (it may be a report or a list of files).");
            return o;
        }

        int frames() { return frames; }

        /** The decoded frame; the index is clamped to the frames there are. */
        synchronized Frame frame(int index) throws NoPicture {
            // Synchronized because even a cache hit reorders the access-ordered map, so
            // unsynchronized callers could corrupt it. On a ten-frame file, index -3 becomes 0 and
            // 99 becomes 9.
            int frame = Math.max(0, Math.min(frames - 1, index));
            Frame f = decoded.get(frame);
            if (f == null) {
                try {
                    // Any IOException or RuntimeException from decoding, including index errors
                    // from malformed data, surfaces as one generic NoPicture; a NoPicture thrown
                    // by a decoder passes through with its own message.
                    if (pixels instanceof byte[] raw)
                        f = uncompressed(d, raw, rows, columns, frame, frames);
                    else if (pixels instanceof Fragments fragments)
                        f = compressed(d, transferSyntax, fragments, frame);
                    else throw new NoPicture("This DICOM file cannot be read.");
                } catch (IOException | RuntimeException e) {
                    throw new NoPicture("No picture can be made of this DICOM file.");
                }
                // Only successful decodes are cached, so a failing frame is tried again on the
                // next call.
                decoded.put(frame, f);
            }
            return f;
        }

        /** Size, spacing and details of the picture; for a grey picture also the
         * value range of the middle frame and the window to show it with. */
        Info info() throws NoPicture {
            // Decodes and caches the middle frame, so a later frame or jpeg call at frames / 2 is
            // served from the cache.
            Frame f = frame(frames / 2);
            Double centre = null, width = null, low = null, high = null;
            if (f.grey() != null) {
                // range applies rescale slope and intercept, so low and high are in output units;
                // window falls back to that range when the file gives no usable window.
                double[] range = range(d, f.grey());
                double[] window = window(d, range);
                low = range[0]; high = range[1];
                centre = window[0]; width = window[1];
            }
            double[] spacing = d.getDoubles(Tag.PixelSpacing);
            boolean atDetector = false;
            // PixelSpacing is preferred; ImagerPixelSpacing is used only in its absence, and
            // atDetector records that the spacing came from it.
            if (spacing == null || spacing.length < 2) {
                spacing = d.getDoubles(Tag.ImagerPixelSpacing);
                atDetector = spacing != null && spacing.length >= 2;
            }
            // Zero or negative spacing, or fewer than two values, from either tag means no spacing
            // at all.
            if (spacing == null || spacing.length < 2 || spacing[0] <= 0 || spacing[1] <= 0) {
                spacing = null; atDetector = false;
            }
            String modality = d.getString(Tag.Modality);
            List<String> details = new ArrayList<>();
            // Values are listed in this order without repeats, so a SeriesDescription equal to the
            // StudyDescription appears once, e.g. “CHEST · PA · L”.
            for (int tag : new int[]{Tag.StudyDescription, Tag.SeriesDescription, Tag.BodyPartExamined,
                    Tag.ViewPosition, Tag.Laterality, Tag.ImageLaterality}) {
                String v = d.getString(tag);
                if (v != null && !v.isBlank() && !details.contains(v.strip())) details.add(v.strip());
            }
            // Only the first two spacing values are copied; monochrome1 tells callers that render
            // flips such pictures unless invert is set.
            return new Info(frames, rows, columns,
                    spacing == null ? null : new double[]{spacing[0], spacing[1]}, atDetector,
                    f.grey() != null, centre, width, low, high,
                    modality == null ? null : MODALITY.getOrDefault(modality.strip().toUpperCase(Locale.ROOT),
                        modality.strip()),
                    details.isEmpty() ? null : String.join(" · ", details),
                    "MONOCHROME1".equals(d.getString(Tag.PhotometricInterpretation, "").strip()));
        }

        /** The stored values of a grey frame, every {@code step}-th in each
         * direction so the longest side is at most {@code max}, little endian: a
         * header of width, height, type (0 short, 1 unsigned short, 2 int), step,
         * rescale slope and intercept, then the values. */
        byte[] raw(int index, int max) throws NoPicture {
            Frame f = frame(index);
            int[] v = f.grey();
            if (v == null) return null; // colour frames have no values
            // step is the smallest that brings the longer side within max: 3000 by 2000 with max
            // 1024 gives ceil(3000/1024) = 3; a max of zero or less keeps every value.
            int step = max > 0 ? Math.max(1, (int) Math.ceil((double) Math.max(f.width(), f.height()) / max)) : 1;
            // Rounded up to match the loops below, which sample x = 0, 3, … 2997, so 3000 columns
            // give 1000 values and 2000 rows give 667.
            int w = (f.width() + step - 1) / step, h = (f.height() + step - 1) / step;
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            // The range is taken over the whole frame, not only the sampled values, so the type
            // does not depend on step.
            for (int x : v) { low = Math.min(low, x); high = Math.max(high, x); }
            // The narrowest type that holds every value: 0..4095 gives 1, -1024..3071 gives 0, and
            // anything beyond 16 bits gives 2 with four bytes per value.
            int type = low >= 0 && high <= 0xFFFF ? 1 : (low >= Short.MIN_VALUE && high <= Short.MAX_VALUE ? 0 : 2);
            // The header is four ints and two doubles, 32 bytes, followed by w times h values of
            // two or four bytes each.
            ByteBuffer buffer = ByteBuffer.allocate(4 * 8 + w * h * (type == 2 ? 4 : 2))
                    .order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(w).putInt(h).putInt(type).putInt(step)
                    .putDouble(d.getDouble(Tag.RescaleSlope, 1))
                    .putDouble(d.getDouble(Tag.RescaleIntercept, 0));
            for (int y = 0; y < f.height(); y += step) {
                for (int x = 0; x < f.width(); x += step) {
                    int value = v[y * f.width() + x];
                    // Casting to short keeps the low 16 bits, which a reader recovers as unsigned
                    // for type 1 and as signed for type 0.
                    if (type == 2) buffer.putInt(value);
                    else buffer.putShort((short) value);
                }
            }
            return buffer.array();
        }

        /** One frame rendered at a window, scaled down if needed, as JPEG bytes. */
        byte[] jpeg(int index, Double centre, Double width, boolean invert) throws NoPicture {
            // render windows the cached frame, smaller caps the longest side at MAX_SIDE, and
            // encode writes JPEG; a colour frame without invert reaches smaller unchanged.
            return encode(smaller(render(d, frame(index), centre, width, invert)));
        }
    }

    /** One frame, decoded: either grey values to be windowed, or a colour image. */
    record Frame(int width, int height, int[] grey, BufferedImage colour) {}

    /** Native pixel data of 8 or 16 bits: grey values, or RGB and YBR colour of
     * 8 bits. */
    private static Frame uncompressed(Attributes d, byte[] raw, int rows, int columns,
                                      int frame, int frames) throws NoPicture {
        int samples = d.getInt(Tag.SamplesPerPixel, 1);
        // Absent tags default to one sample, 8 bits allocated, all allocated bits stored, unsigned
        // values and MONOCHROME2.
        int allocated = d.getInt(Tag.BitsAllocated, 8);
        int stored = d.getInt(Tag.BitsStored, allocated);
        boolean signed = d.getInt(Tag.PixelRepresentation, 0) == 1;
        String photometric = d.getString(Tag.PhotometricInterpretation, "MONOCHROME2").strip();
        if (allocated != 8 && allocated != 16)
            throw new NoPicture("Pictures of " + allocated + " bits are not supported yet.");
        int bytes = allocated / 8, pixelsPerFrame = rows * columns;
        // YBR_FULL_422 stores two luma samples and one shared pair of chroma
        // samples for every two pixels.
        boolean ybr422 = samples == 3 && photometric.equals("YBR_FULL_422");
        // Bytes per frame: 512 by 512 at 16 bits gives 524288, 8-bit RGB takes three bytes per
        // pixel and YBR_FULL_422 takes two.
        long frameBytes = (ybr422 ? 2L : (long) samples * bytes) * rows * columns;
        if (raw.length < frameBytes) throw new NoPicture("This DICOM file is incomplete.");
        if (raw.length < frameBytes * frames) frame = 0; // a file cut off after its first frame still shows its first
        // With 524288-byte frames, frame 3 starts at byte 1572864; the next check refuses data
        // that ends inside the chosen frame.
        int start = (int) (frame * frameBytes);
        if (raw.length < start + frameBytes) throw new NoPicture("This DICOM file is incomplete.");
        // The byte order of 16-bit values follows the data set's encoding.
        boolean big = d.bigEndian();
        if (samples == 3) {
            boolean ybr = photometric.equals("YBR_FULL") || ybr422;
            if (!(allocated == 8 && (photometric.equals("RGB") || ybr)))
                throw new NoPicture("This colour format (" + photometric + ") is not supported yet.");
            // Planar data stores all first samples, then all second, then all third; YBR_FULL_422
            // is always read interleaved, whatever PlanarConfiguration says.
            boolean planar = !ybr422 && d.getInt(Tag.PlanarConfiguration, 0) == 1;
            BufferedImage out = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < pixelsPerFrame; i++) {
                int first, second, third;
                if (ybr422) {
                    // Each pair of pixels shares four bytes, Y1 Y2 Cb Cr: pixel 5 is the second of
                    // the pair starting at start + 8, so its luma is at +9 and its chroma at +10
                    // and +11.
                    int pair = start + (i / 2) * 4;
                    first = raw[pair + i % 2] & 0xFF;
                    second = raw[pair + 2] & 0xFF;
                    third = raw[pair + 3] & 0xFF;
                } else if (planar) {
                    first = raw[start + i] & 0xFF;
                    second = raw[start + pixelsPerFrame + i] & 0xFF;
                    third = raw[start + 2 * pixelsPerFrame + i] & 0xFF;
                } else {
                    first = raw[start + 3 * i] & 0xFF;
                    second = raw[start + 3 * i + 1] & 0xFF;
                    third = raw[start + 3 * i + 2] & 0xFF;
                }
                // YBR samples are converted to RGB; RGB samples are packed unchanged into a
                // 0xRRGGBB int.
                out.setRGB(i % columns, i / columns, ybr ? rgbOf(first, second, third)
                                                         : (first << 16 | second << 8 | third));
            }
            return new Frame(columns, rows, null, out);
        }
        if (samples != 1) throw new NoPicture("This colour format is not supported yet.");
        // Keeps only the stored bits and clears any bits above them; stored 12 gives mask 0xFFF.
        int mask = stored >= 32 ? -1 : ((1 << stored) - 1);
        int[] values = new int[pixelsPerFrame];
        for (int i = 0; i < pixelsPerFrame; i++) {
            int at = start + i * bytes;
            int v = bytes == 1 ? (raw[at] & 0xFF)
                    : (big ? ((raw[at] & 0xFF) << 8 | (raw[at + 1] & 0xFF))
                            : ((raw[at + 1] & 0xFF) << 8 | (raw[at] & 0xFF)));
            v &= mask;
            // Two's complement over the stored bits: with 12 bits, 0xFFF has bit 11 set and
            // becomes 4095 - 4096 = -1.
            if (signed && stored < 32 && (v & (1 << (stored - 1))) != 0) v -= (1 << stored);
            values[i] = v;
        }
        return new Frame(columns, rows, values, null);
    }

    /**
     * Full-range YCbCr to RGB: Y 128 with Cb and Cr at 128 gives grey 128, and results outside
     * 0..255 are clamped.
     */
    private static int rgbOf(int y, int cb, int cr) {
        int r = (int) Math.round(y + 1.402 * (cr - 128));
        int g = (int) Math.round(y - 0.344136 * (cb - 128) - 0.714136 * (cr - 128));
        int b = (int) Math.round(y + 1.772 * (cb - 128));
        return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    /**
     * Lowest and highest value after rescale: with slope 1 and intercept -1024, stored values
     * 0..4095 give -1024..3071.
     */
    private static double[] range(Attributes d, int[] values) {
        double slope = d.getDouble(Tag.RescaleSlope, 1), intercept = d.getDouble(Tag.RescaleIntercept, 0);
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (int v : values) {
            double x = v * slope + intercept;
            low = Math.min(low, x);
            high = Math.max(high, x);
        }
        return new double[]{low, high};
    }

    private static double[] window(Attributes d, double[] range) {
        double centre = d.getDouble(Tag.WindowCenter, Double.NaN);
        double width = d.getDouble(Tag.WindowWidth, Double.NaN);
        // The file's window is used when both values exist and the width is at least 1; otherwise
        // it spans the full range, so -1024..3071 gives width 4096 and centre 1023.5.
        if (Double.isNaN(centre) || Double.isNaN(width) || width < 1) {
            width = Math.max(1, range[1] - range[0] + 1);
            centre = range[0] + (width - 1) / 2;
        }
        return new double[]{centre, width};
    }

    /** Grey values go through the given window, or else the file's or the full
     * range, with a width of one or less as a step at the centre; MONOCHROME1 and
     * {@code invert} flip the grey. Colour is only negated when inverted. */
    private static BufferedImage render(Attributes d, Frame f, Double centreGiven, Double widthGiven,
                                        boolean invert) {
        if (f.grey() == null) {
            // Colour frames skip windowing; invert negates each RGB channel into a new image, so
            // the cached frame stays unchanged.
            if (!invert) return f.colour();
            BufferedImage out = new BufferedImage(f.width(), f.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < f.height(); y++)
                for (int x = 0; x < f.width(); x++)
                    out.setRGB(x, y, ~f.colour().getRGB(x, y) & 0xFFFFFF);
            return out;
        }
        int[] values = f.grey();
        double slope = d.getDouble(Tag.RescaleSlope, 1), intercept = d.getDouble(Tag.RescaleIntercept, 0);
        double centre, width;
        // A requested window needs both values and a width of at least 1; otherwise the file's
        // window or the full range is used, the same window that info reports.
        if (centreGiven != null && widthGiven != null && widthGiven >= 1) {
            centre = centreGiven;
            width = widthGiven;
        } else {
            double[] w = window(d, range(d, values));
            centre = w[0];
            width = w[1];
        }
        // MONOCHROME1 shows low values bright; comparing with invert means that an inverted
        // MONOCHROME1 picture is drawn without flipping.
        boolean flip = ("MONOCHROME1".equals(d.getString(Tag.PhotometricInterpretation, "MONOCHROME2").strip()))
                != invert;
        BufferedImage out = new BufferedImage(f.width(), f.height(), BufferedImage.TYPE_BYTE_GRAY);
        // Writes straight into the grey raster's bytes, one per pixel in row order, which matches
        // the order of the values.
        byte[] target = ((DataBufferByte) out.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < values.length; i++) {
            double x = values[i] * slope + intercept;
            double y;
            if (width <= 1) y = x <= centre - 0.5 ? 0 : 255;
            else y = ((x - (centre - 0.5)) / (width - 1) + 0.5) * 255;
            int g = (int) Math.round(Math.max(0, Math.min(255, y)));
            target[i] = (byte) (flip ? (255 - g) : g);
        }
        return out;
    }

    private static Frame compressed(Attributes d, String transferSyntax, Fragments fragments, int frame)
            throws IOException, NoPicture {
        boolean j2k = JPEG_2000.equals(transferSyntax) || JPEG_2000_LOSSLESS.equals(transferSyntax);
        boolean lossless = JPEG_LOSSLESS.equals(transferSyntax) || JPEG_LOSSLESS_SV1.equals(transferSyntax);
        // RLE is handled before the check, by its own unpacking into raw pixels, with no image
        // reader involved.
        if (RLE.equals(transferSyntax)) return rle(d, fragments, frame);
        if (!j2k && !lossless && !JPEG_BASELINE.equals(transferSyntax))
            throw new NoPicture("This DICOM file is compressed in a way that cannot be shown yet ("
                    + compression(transferSyntax) + "). It is kept; open it in a DICOM viewer.");
        // Frames are found by their start markers rather than one per fragment, since a frame may
        // span several fragments.
        List<byte[]> frames = frames(fragments, j2k);
        if (frames.isEmpty()) throw new NoPicture("This DICOM file holds no picture.");
        // An index beyond the frames found falls back to the last one.
        byte[] data = frames.get(Math.min(frame, frames.size() - 1));
        // JPEG lossless goes to JpegLossless, and lossless turns its samples into a Frame.
        if (lossless) return lossless(d, JpegLossless.decode(data));
        // JPEG 2000 uses a reader created straight from the JAI provider, and baseline uses the
        // first JPEG reader ImageIO offers; the finally block disposes of either.
        ImageReader reader = j2k ? new J2KImageReaderSpi().createReaderInstance()
                : ImageIO.getImageReadersByFormatName("jpeg").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            Raster raster = image.getRaster();
            // A single-band result is kept as grey values so it can be windowed; anything else is
            // kept as the decoded image.
            if (raster.getNumBands() == 1) {
                int[] values = raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), 0, (int[]) null);
                return new Frame(raster.getWidth(), raster.getHeight(), values, null);
            }
            return new Frame(image.getWidth(), image.getHeight(), null, image);
        } finally {
            reader.dispose();
        }
    }

    /** RLE Lossless: PackBits runs, one segment per sample and byte. The
     * segments are unpacked into planar raw pixels and then read as
     * uncompressed data. */
    private static Frame rle(Attributes d, Fragments fragments, int frame) throws NoPicture {
        List<byte[]> items = new ArrayList<>();
        // Fragment 0 is the basic offset table and empty items are skipped; each remaining item is
        // taken as one whole frame.
        for (int i = 1; i < fragments.size(); i++) {
            Object f = fragments.get(i);
            if (f instanceof byte[] item && item.length > 0) items.add(item);
        }
        if (items.isEmpty()) throw new NoPicture("This DICOM file holds no picture.");
        byte[] item = items.get(Math.min(frame, items.size() - 1));
        int rows = d.getInt(Tag.Rows, 0), columns = d.getInt(Tag.Columns, 0);
        int samples = d.getInt(Tag.SamplesPerPixel, 1);
        int bytes = d.getInt(Tag.BitsAllocated, 8) / 8;
        int pixels = rows * columns;
        // The RLE header starts with the number of segments, followed by one little-endian offset
        // per segment; 16-bit grey needs 2 segments and 8-bit RGB needs 3.
        int segments = littleInt(item, 0);
        if (bytes < 1 || bytes > 2 || segments != samples * bytes)
            throw new NoPicture("This DICOM file cannot be read (RLE).");
        // A PackBits run of two bytes yields at most 128, so the item bounds
        // how many bytes its segments can hold.
        long size = (long) rows * columns * samples * bytes;
        if (size < 0 || size > Integer.MAX_VALUE || size > 64L * item.length)
            throw new NoPicture("This DICOM file is incomplete.");
        byte[] raw = new byte[(int) size];
        for (int segment = 0; segment < segments; segment++) {
            int from = littleInt(item, 4 + 4 * segment);
            // A segment runs from its offset to the next segment's offset, and the last one runs
            // to the end of the item.
            int to = segment + 1 < segments ? littleInt(item, 8 + 4 * segment) : item.length;
            int sample = segment / bytes;
            // The first segment of each sample holds its most significant byte: with two bytes per
            // value it goes to offset 1 of each value and the second segment to offset 0, the
            // little-endian order.
            int significance = bytes - 1 - segment % bytes;
            int out = 0;
            int at = from;
            // Writing stops at the pixel count, so surplus data is ignored and a short segment
            // leaves zeros.
            while (at < to && out < pixels) {
                int n = item[at++];
                // PackBits: n from 0 to 127 copies the next n + 1 bytes, n from -1 to -127 repeats
                // the next byte 1 - n times (so -3 gives four copies), and -128 does nothing.
                if (n >= 0) {
                    for (int k = 0; k <= n && at < to && out < pixels; k++, out++)
                        raw[(sample * pixels + out) * bytes + significance] = item[at++];
                } else if (n != -128) {
                    if (at >= to) break;
                    byte value = item[at++];
                    for (int k = 0; k <= -n && out < pixels; k++, out++)
                        raw[(sample * pixels + out) * bytes + significance] = value;
                }
            }
        }
        // PlanarConfiguration 1 is set on a new Attributes built from d rather than on d itself,
        // so uncompressed reads the samples plane by plane, as they were unpacked, as frame 0 of
        // 1.
        Attributes planes = new Attributes(d);
        planes.setInt(Tag.PlanarConfiguration, VR.US, 1);
        return uncompressed(planes, raw, rows, columns, 0, 1);
    }

    private static int littleInt(byte[] b, int at) {
        // Reads the four bytes at the given offset as a little-endian int.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /** A decoded lossless JPEG picture: grey values, made signed when the file
     * says so, or RGB reduced to 8 bits. */
    private static Frame lossless(Attributes d, JpegLossless.Picture p) throws NoPicture {
        String photometric = d.getString(Tag.PhotometricInterpretation, "MONOCHROME2").strip();
        // A single component is grey, and its values are used as the decoder returned them.
        if (p.samples().length == 1) {
            int[] values = p.samples()[0];
            int bits = p.precision();
            // With PixelRepresentation 1, values with the top bit of the precision set become
            // negative: at 16 bits, 0xFFFF becomes -1.
            if (d.getInt(Tag.PixelRepresentation, 0) == 1)
                for (int i = 0; i < values.length; i++)
                    if ((values[i] & (1 << (bits - 1))) != 0) values[i] -= (1 << bits);
            return new Frame(p.width(), p.height(), values, null);
        }
        if (p.samples().length == 3 && photometric.equals("RGB")) {
            // Samples deeper than 8 bits are shifted down: at precision 12, 4095 >> 4 gives 255.
            int shift = Math.max(0, p.precision() - 8);
            BufferedImage out = new BufferedImage(p.width(), p.height(), BufferedImage.TYPE_INT_RGB);
            int[][] s = p.samples();
            for (int i = 0; i < s[0].length; i++)
                out.setRGB(i % p.width(), i / p.width(),
                        (s[0][i] >> shift) << 16 | (s[1][i] >> shift) << 8 | (s[2][i] >> shift));
            return new Frame(p.width(), p.height(), null, out);
        }
        throw new NoPicture("This colour format (" + photometric + ") is not supported yet.");
    }

    /**
     * One entry per frame, found from the frames' own marker: a JPEG starts
     * {@code FF D8}, a codestream {@code FF 4F} and a JP2 file has the
     * {@code jP} box at byte four. Following fragments are joined to the frame.
     */
    private static List<byte[]> frames(Fragments fragments, boolean j2k) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        ByteArrayOutputStream current = null;
        // Index 0 holds the basic offset table and is never a frame.
        for (int i = 1; i < fragments.size(); i++) {
            Object f = fragments.get(i);
            if (!(f instanceof byte[] item) || item.length == 0) continue;
            // Items of eight bytes or fewer never start a frame, which also keeps item[4] and
            // item[5] within bounds.
            boolean starts = item.length > 7 && (j2k
                    ? ((item[0] & 0xFF) == 0xFF && (item[1] & 0xFF) == 0x4F
                        || item[4] == 'j' && item[5] == 'P')
                    : (item[0] & 0xFF) == 0xFF && (item[1] & 0xFF) == 0xD8);
            // A marker opens a new frame, and so does the first non-empty item even without one;
            // items without a marker are appended to the frame before them.
            if (starts || current == null) {
                if (current != null) frames.add(current.toByteArray());
                current = new ByteArrayOutputStream();
            }
            current.write(item);
        }
        if (current != null) frames.add(current.toByteArray());
        return frames;
    }

    private static String compression(String transferSyntax) {
        // Names a few syntaxes for the refusal message in compressed; any other syntax is shown as
        // its UID, and a missing one as “unknown”.
        if (transferSyntax == null) return "unknown";
        return switch (transferSyntax) {
            case "1.2.840.10008.1.2.4.80", "1.2.840.10008.1.2.4.81" -> "JPEG-LS";
            case "1.2.840.10008.1.2.4.51" -> "JPEG 12 bit";
            default -> transferSyntax;
        };
    }

    /** The longest side of a rendered picture. */
    private static final int MAX_SIDE = 2048;

    private static BufferedImage smaller(BufferedImage image) {
        int longest = Math.max(image.getWidth(), image.getHeight());
        boolean grey = image.getType() == BufferedImage.TYPE_BYTE_GRAY;
        // A picture within MAX_SIDE of one of the two expected types is returned as it is;
        // anything larger, or of another type, is redrawn into grey or RGB.
        if (longest <= MAX_SIDE && (grey || image.getType() == BufferedImage.TYPE_INT_RGB)) return image;
        // The scale never exceeds 1, so a picture of another type is copied at its own size; 4096
        // by 3000 gives 0.5, and so 2048 by 1500.
        double scale = Math.min(1.0, MAX_SIDE / (double) longest);
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h,
                grey ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // Bilinear interpolation blends neighbouring pixels in the reduction instead of dropping
        // them.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] encode(BufferedImage image) {
        // Uses the first JPEG writer that ImageIO offers, at a quality of 0.90 set explicitly
        // instead of the writer's default.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.90f);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            // Writing goes to a byte array, and any IOException is rethrown unchecked, so callers
            // only see NoPicture or a runtime error.
            throw new IllegalStateException(e);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** Plain names for DICOM modality codes. */
    private static final Map<String, String> MODALITY = Map.ofEntries(
            Map.entry("CR", "X-ray"), Map.entry("DX", "X-ray"), Map.entry("RF", "Fluoroscopy"),
            Map.entry("CT", "CT"), Map.entry("MR", "MRI"), Map.entry("US", "Ultrasound"),
            Map.entry("MG", "Mammogram"), Map.entry("NM", "Nuclear medicine"), Map.entry("PT", "PET"),
            Map.entry("IO", "Dental X-ray"), Map.entry("PX", "Dental panoramic X-ray"),
            Map.entry("OP", "Eye photo"), Map.entry("OPT", "OCT"), Map.entry("XC", "Photo"),
            Map.entry("ES", "Endoscopy"), Map.entry("ECG", "ECG"),
            Map.entry("OT", "Image"), Map.entry("SC", "Image"));
}
