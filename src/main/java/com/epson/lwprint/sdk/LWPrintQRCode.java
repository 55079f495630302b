package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;

/**
 * Makes QR code images for label forms; the symbol is encoded by ZXing.
 */
public class LWPrintQRCode {

    public enum DataCorrectQuality {
        Low(ErrorCorrectionLevel.L),
        Middle(ErrorCorrectionLevel.M),
        Quality(ErrorCorrectionLevel.Q),
        High(ErrorCorrectionLevel.H);

        private final ErrorCorrectionLevel level;

        DataCorrectQuality(ErrorCorrectionLevel level) {
            this.level = level;
        }
    }

    /**
     * @param data bytes to encode, kept as they are
     * @param maxSize side of the space for the image, in pixels
     * @param quietZone true to surround the symbol with the 4-module quiet zone
     * @param standardSize true for modules of whole pixels; false stretches the image to maxSize
     * @return black-on-white square image, or null when the data doesn't fit a QR code or a
     *         module can't get a pixel
     */
    static public Bitmap makeCodePrivate(byte[] data, int maxSize, DataCorrectQuality quality,
            boolean quietZone, boolean standardSize) {
        ByteMatrix matrix;
        try {
            // ISO-8859-1 maps each byte to one char and back, so byte mode carries the data as is
            matrix = Encoder.encode(new String(data, StandardCharsets.ISO_8859_1), quality.level).getMatrix();
        } catch (WriterException e) {
            LWPrintLogger.w("LWPrintQRCode", "", e);
            return null;
        }

        // The quiet zone adds 4 modules on each side. For example, a 21-module symbol becomes 29
        // modules across.
        int margin = quietZone ? 4 : 0;
        int modules = matrix.getWidth() + margin * 2;
        // This counts whole pixels per module. For example, maxSize 100 over 29 modules gives 3,
        // so the standard image is 87 pixels square.
        int moduleSize = maxSize / modules;
        if (moduleSize < 1) {
            return null;
        }
        int size = standardSize ? modules * moduleSize : maxSize;

        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            // This maps a pixel back to its module. For example, pixel 50 of 100 over 29 modules
            // gives 14, minus margin 4, which is module 10. In a stretched image, modules differ
            // by a pixel in width.
            int my = y * modules / size - margin;
            for (int x = 0; x < size; x++) {
                int mx = x * modules / size - margin;
                // Indexes outside the symbol fall in the quiet zone and stay white.
                boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight()
                        && matrix.get(mx, my) == 1;
                pixels[y * size + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
