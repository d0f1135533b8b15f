/*
 * Encodes a text as a QR matrix with ZXing and writes it as one SVG path, one rectangle per
 * horizontal run of dark modules. The viewBox is measured in modules, so the page sets the size.
 */
package app.clinic.platform;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * QR codes as inline SVG, for links that a phone opens by its camera: the
 * device addresses, the phone setup and the patient card.
 */
public final class QrCodes {

    private QrCodes() {
    }

    /**
     * The SVG markup of a QR code for the text: one square path of dark modules
     * on a white background, with the usual four-module quiet zone, scaled by
     * the page.
     */
    public static String svg(String text) {
        com.google.zxing.common.BitMatrix matrix;
        // Level M lets a reader recover about 15 percent of damaged modules; naming UTF-8 makes
        // non-ASCII text encode as UTF-8 bytes.
        try {
            // Size 0 asks for the bare matrix with its margin, one unit a module.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                            EncodeHintType.MARGIN, 4, EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot make a QR code of this text", e);
        }
        // Width and height include the quiet zone of four modules on each side.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        var path = new StringBuilder();
        for (int y = 0; y < h; y++) {
            // One rectangle for each horizontal run of dark modules.
            for (int x = 0; x < w; x++) {
                if (matrix.get(x, y)) {
                    int start = x;
                    while (x + 1 < w && matrix.get(x + 1, y)) {
                        x++;
                    }
                    int run = x - start + 1;
                    // Example: dark modules at x 3 to 5 in row 7 give M3,7h3v1h-3z, a 3 by 1
                    // rectangle.
                    path.append('M').append(start).append(',').append(y)
                            .append('h').append(run).append("v1h-").append(run).append('z');
                }
            }
        }
        // crispEdges turns off anti-aliasing, so adjacent runs meet without seams when scaled.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + w + " " + h
                + "\" shape-rendering=\"crispEdges\" role=\"img\" aria-label=\"QR code\">"
                + "<rect width=\"100%\" height=\"100%\" fill=\"#fff\"/>"
                + "<path fill=\"#000\" d=\"" + path + "\"/></svg>";
    }
}
