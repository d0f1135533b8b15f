/*
 * Decodes a lossless JPEG held in a byte array into one sample array per component. read walks the
 * markers after the start-of-image and stores the frame header, Huffman tables and restart
 * interval in fields. It hands over to scan at the first start-of-scan. Header reads and the inner
 * Bits class move the same position pos through the data. scan predicts each sample from its
 * neighbours, adds a Huffman-coded difference, masks the result, then undoes the point transform
 * with a left shift. Each instance is used once, through decode.
 */
package app.clinic.attachment;

import java.io.IOException;

/**
 * Decodes a lossless (SOF3) JPEG into its raw samples, one array per component,
 * honouring restart intervals and the point transform.
 */
final class JpegLossless {

    /** Row-major full frame: one array of values per component, in frame order. */
    record Picture(int width, int height, int precision, int[][] samples) {}

    private final byte[] data;
    /**
     * Read position shared by the segment readers and Bits.
     */
    private int pos;
    /**
     * Indexed by the low two bits of the table id; the class nibble is ignored, so a later table
     * with the same low bits replaces an earlier one.
     */
    private final Huffman[] tables = new Huffman[4];
    private int width, height, precision;
    private int[] componentIds;
    /**
     * Zero means no restart markers; a DRI segment sets it.
     */
    private int restartInterval;

    private JpegLossless(byte[] data) { this.data = data; }

    /** The lossless JPEG, or the IOException naming why it is not one. */
    static Picture decode(byte[] data) throws IOException {
        // A fresh decoder per call, since the position, tables and frame sizes are instance state.
        return new JpegLossless(data).read();
    }

    private Picture read() throws IOException {
        // The data must begin with the start-of-image marker FF D8.
        if (u8() != 0xFF || u8() != 0xD8) throw new IOException("not a JPEG");
        // Loops until a scan is decoded or an error is thrown; running off the end makes u8 throw.
        while (true) {
            int marker = nextMarker();
            switch (marker) {
                case 0xC3 -> frame();                 // SOF3: the only frame kind handled
                case 0xC0, 0xC1, 0xC2, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF
                        -> throw new IOException("not a lossless JPEG");
                case 0xC4 -> huffmanTables();
                // DRI: the segment length is read and dropped, and the next two bytes are the
                // interval in MCUs.
                case 0xDD -> { u16(); restartInterval = u16(); }
                case 0xDA -> { return scan(); }       // start of scan: the pixels follow
                case 0xD9 -> throw new IOException("no picture in the JPEG");
                // Any other segment, such as application data or a comment, is skipped by its
                // length.
                default -> skip();
            }
        }
    }

    /** The marker at the read position, skipping the fill bytes the format allows. */
    private int nextMarker() throws IOException {
        // Skips non-FF bytes, then the run of FF fill bytes, and returns the first byte after
        // them: 00 FF FF C4 gives C4.
        int b = u8();
        while (b != 0xFF) b = u8();
        while (b == 0xFF) b = u8();
        return b;
    }

    private void skip() throws IOException {
        int length = u16();
        // The segment length counts its own two bytes, hence the minus 2.
        pos += length - 2;
    }

    private void frame() throws IOException {
        u16();                                        // length
        precision = u8();
        height = u16();
        width = u16();
        int n = u8();
        // Accepts precisions from 2 to 16 bits and 1 to 4 components.
        if (precision < 2 || precision > 16 || width <= 0 || height <= 0 || n < 1 || n > 4) {
            throw new IOException("unsupported lossless JPEG frame");
        }
        // Every sample takes at least one bit of Huffman code, so the frame cannot hold
        // more samples than the file has bits.
        if ((long) width * height * n > 8L * data.length) {
            throw new IOException("the JPEG is too short for its frame");
        }
        componentIds = new int[n];
        for (int i = 0; i < n; i++) {
            componentIds[i] = u8();
            int sampling = u8();
            u8();                                     // quantisation table, unused here
            // With one component any sampling byte is accepted; with several, each must be 0x11 so
            // every MCU is one sample per component.
            if (sampling != 0x11 && n > 1) {
                throw new IOException("subsampled lossless JPEG");
            }
        }
    }

    private void huffmanTables() throws IOException {
        // One DHT segment may hold several tables, and end marks where its payload stops.
        int end = pos + u16() - 2;
        while (pos < end) {
            int classAndId = u8();
            int[] counts = new int[17];
            int total = 0;
            // counts[i] is the number of codes that are i bits long; index 0 stays unused.
            for (int i = 1; i <= 16; i++) { counts[i] = u8(); total += counts[i]; }
            int[] symbols = new int[total];
            for (int i = 0; i < total; i++) symbols[i] = u8();
            tables[classAndId & 3] = new Huffman(counts, symbols);
        }
    }

    private Picture scan() throws IOException {
        // A scan before any SOF3 is rejected, because the sizes and component ids come from the
        // frame.
        if (componentIds == null) throw new IOException("no frame before the scan");
        u16();                                        // length
        int n = u8();
        int[] order = new int[n];                     // frame component of each scan slot
        Huffman[] huffman = new Huffman[n];
        for (int i = 0; i < n; i++) {
            int id = u8();
            // The high nibble of the table byte picks the DC table, the only kind lossless coding
            // uses.
            int table = u8() >> 4;
            order[i] = indexOf(id);
            huffman[i] = tables[table & 3];
            if (huffman[i] == null) throw new IOException("missing Huffman table");
        }
        // In a lossless scan header, the spectral-selection start byte carries the predictor
        // number.
        int predictor = u8();
        u8();                                         // spectral selection end, always 0
        // The low nibble of the successive-approximation byte is the point transform.
        int pointTransform = u8() & 0x0F;
        if (predictor < 1 || predictor > 7) throw new IOException("unsupported predictor " + predictor);

        // Components that this scan does not name stay zero in the output.
        int[][] out = new int[componentIds.length][width * height];
        int mask = (1 << precision) - 1;
        // initial is 2^(P−Pt−1), the prediction for the first sample after a start or restart; for
        // precision 12 and no point transform it is 2048.
        int initial = 1 << (precision - pointTransform - 1);

        Bits bits = new Bits();
        int mcu = 0;
        // fresh marks the first pixel since the start or the last restart.
        boolean fresh = true;
        int restartRow = 0;                           // first row since the last restart
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // One MCU is one pixel across all components. After every restartInterval pixels,
                // the bit reader skips past the next RSTn marker.
                if (restartInterval > 0 && mcu > 0 && mcu % restartInterval == 0) {
                    bits.restart();
                    fresh = true;
                }
                // restartRow is the row where decoding last restarted; the rest of that row
                // predicts from the left neighbour only.
                if (fresh) restartRow = y;
                for (int c = 0; c < n; c++) {
                    int[] component = out[order[c]];
                    int at = y * width + x;
                    // The first sample after a restart uses initial, the rest of that row uses the
                    // left sample, column 0 uses the sample above, and elsewhere the predictor
                    // picks among seven formulas.
                    int prediction;
                    if (fresh) prediction = initial;
                    else if (y == restartRow) prediction = component[at - 1];
                    else if (x == 0) prediction = component[at - width];
                    else {
                        int left = component[at - 1];
                        int above = component[at - width];
                        int aboveLeft = component[at - width - 1];
                        // Left is Ra, above is Rb and above-left is Rc. With left 100, above 110
                        // and above-left 105, predictor 4 gives 100+110−105 = 105, and predictor 7
                        // gives (100+110)>>1 = 105.
                        prediction = switch (predictor) {
                            case 1 -> left;
                            case 2 -> above;
                            case 3 -> aboveLeft;
                            case 4 -> left + above - aboveLeft;
                            case 5 -> left + ((above - aboveLeft) >> 1);
                            case 6 -> above + ((left - aboveLeft) >> 1);
                            default -> (left + above) >> 1;
                        };
                    }
                    // The sum is wrapped modulo 65536 and then cut to P−Pt bits. For precision 8
                    // and no point transform, prediction 250 plus difference 10 is 260, stored as
                    // 4.
                    int sample = prediction + difference(bits, huffman[c]);
                    component[at] = sample & 0xFFFF & (mask >> pointTransform);
                }
                fresh = false;
                mcu++;
            }
        }
        // Samples were decoded at P−Pt bits, and the shift restores their scale: a point transform
        // of 2 turns 25 into 100.
        if (pointTransform > 0) {
            for (int[] component : out) {
                for (int i = 0; i < component.length; i++) component[i] <<= pointTransform;
            }
        }
        return new Picture(width, height, precision, out);
    }

    private int indexOf(int id) throws IOException {
        for (int i = 0; i < componentIds.length; i++) if (componentIds[i] == id) return i;
        throw new IOException("unknown component in the scan");
    }

    /**
     * The Huffman symbol is the bit length of the difference, and that many raw bits follow. A
     * value whose top bit is 0 is negative: in category 3, bits 010 = 2 give 2 − 8 + 1 = −5, while
     * bits 110 give 6.
     */
    private static int difference(Bits bits, Huffman table) throws IOException {
        int category = table.decode(bits);
        if (category == 0) return 0;
        if (category == 16) return 32768;             // the one value the format leaves unsigned
        int value = bits.read(category);
        return value < (1 << (category - 1)) ? value - (1 << category) + 1 : value;
    }

    // ---- entropy bits, restart markers aware ----

    private final class Bits {
        /**
         * buffer holds the current byte, and count is how many of its bits are still unread.
         */
        private int buffer, count;
        /**
         * Set when a marker is met in the entropy data; until restart clears it, zeros are fed
         * instead of reading on.
         */
        private boolean atMarker;

        int bit() throws IOException {
            if (count == 0) {
                int byteValue;
                // Past the end of the data or at a marker the reader yields zero bits rather than
                // throwing.
                if (atMarker || pos >= data.length) byteValue = 0;
                else {
                    byteValue = data[pos++] & 0xFF;
                    if (byteValue == 0xFF) {
                        int next = pos < data.length ? data[pos] & 0xFF : 0;
                        // FF 00 stands for a literal FF, so the 00 is dropped. After any other
                        // byte, pos steps back onto the FF so restart can find the marker.
                        if (next == 0) pos++;         // a stuffed zero, part of the data
                        else { pos--; atMarker = true; byteValue = 0; }
                    }
                }
                buffer = byteValue;
                count = 8;
            }
            count--;
            // Bits come out most significant first.
            return (buffer >> count) & 1;
        }

        int read(int n) throws IOException {
            int value = 0;
            for (int i = 0; i < n; i++) value = (value << 1) | bit();
            return value;
        }

        /** Skips to and past the next restart marker, discarding the partial byte. */
        void restart() throws IOException {
            // Dropping the partial byte aligns the reader to the byte boundary the marker starts
            // on.
            count = 0;
            atMarker = false;
            // Scans forward for FF followed by D0 to D7 and stops just past it; if none is found,
            // pos is left on the last byte.
            while (pos + 1 < data.length) {
                if ((data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xFF) >= 0xD0
                        && (data[pos + 1] & 0xFF) <= 0xD7) {
                    pos += 2;
                    return;
                }
                pos++;
            }
        }
    }

    /** Huffman codes decoded canonically, one bit at a time. */
    private static final class Huffman {
        private final int[] maxCode = new int[18];
        private final int[] valuePointer = new int[17];
        private final int[] minCode = new int[17];
        private final int[] symbols;

        /**
         * Canonical assignment: each length's codes follow on from the last code of the previous
         * length plus one, shifted left. With one code of length 1 and two of length 2, those get
         * 0, 10 and 11, giving minCode[2] = 2, maxCode[2] = 3 and valuePointer[2] = 1.
         */
        Huffman(int[] counts, int[] symbols) {
            this.symbols = symbols;
            int code = 0, k = 0;
            for (int length = 1; length <= 16; length++) {
                valuePointer[length] = k;
                minCode[length] = code;
                code += counts[length];
                k += counts[length];
                maxCode[length] = counts[length] == 0 ? -1 : code - 1;
                code <<= 1;
            }
            maxCode[17] = Integer.MAX_VALUE;
        }

        /**
         * Adds one bit per length and stops at the first length whose maxCode is at least the
         * code. The symbol index is valuePointer plus the code's offset from minCode. In the
         * example above, bits 11 select symbols[1 + 3 − 2] = symbols[2].
         */
        int decode(Bits bits) throws IOException {
            int code = bits.bit();
            for (int length = 1; length <= 16; length++) {
                if (maxCode[length] >= 0 && code <= maxCode[length]) {
                    return symbols[valuePointer[length] + code - minCode[length]];
                }
                code = (code << 1) | bits.bit();
            }
            throw new IOException("bad Huffman code");
        }
    }

    // ---- segment bytes ----

    private int u8() throws IOException {
        // Header reads all go through here, so a truncated segment fails with an IOException
        // rather than an index error.
        if (pos >= data.length) throw new IOException("the JPEG ends early");
        return data[pos++] & 0xFF;
    }

    /**
     * Big-endian, as JPEG stores its two-byte fields.
     */
    private int u16() throws IOException { return (u8() << 8) | u8(); }
}
