/*
 * Scales a bitmap to the requested size, reduces each pixel to a 0..255 luminance over a white
 * background, and maps that luminance to the given color or white. It does this by a fixed
 * threshold, a 4x4 ordered screen or error diffusion. All three public methods get their input
 * from luminance, which also gives them null for a non-positive width or height.
 */
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Scales an image and turns it into two colors, the given color and white, for printing.
 * Each method returns null for an empty size.
 */
public class LWPrintBitmapBinarizer {

    /** 4x4 Bayer matrix for the ordered screen */
    private static final int[] SCREEN = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /**
     * Pixels darker than threshold (0..255) take color.
     */
    public static Bitmap convertByThreshold(Bitmap src, int width, int height, int color, int threshold) {
        int[] lum = luminance(src, width, height);
        if (lum == null) {
            return null;
        }
        int[] out = new int[lum.length];
        for (int i = 0; i < lum.length; i++) {
            // A threshold of 0 gives an all-white image and any threshold above 255 gives all
            // color, since luminance stays within 0..255.
            out[i] = lum[i] < threshold ? color : Color.WHITE;
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Halftone by an ordered 4x4 screen.
     */
    public static Bitmap convertByScreen(Bitmap src, int width, int height, int color) {
        int[] lum = luminance(src, width, height);
        if (lum == null) {
            return null;
        }
        int[] out = new int[lum.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Screen values 0..15 become thresholds 8..248 in steps of 16; at x=0, y=0 the
                // entry is 0, so only a luminance below 8 takes the color there.
                int threshold = SCREEN[(y % 4) * 4 + x % 4] * 16 + 8;
                out[y * width + x] = lum[y * width + x] < threshold ? color : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Floyd-Steinberg error diffusion.
     */
    public static Bitmap convertByDither(Bitmap src, int width, int height, int color) {
        int[] lum = luminance(src, width, height);
        if (lum == null) {
            return null;
        }
        int[] out = new int[lum.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean dark = lum[i] < 128;
                out[i] = dark ? color : Color.WHITE;
                // The error is the luminance minus the printed level: a pixel of 100 prints dark
                // with error 100, pushing 700/16=43 onto its right neighbour, while a pixel of 200
                // prints white with error -55.
                int err = lum[i] - (dark ? 0 : 255);
                // Every neighbour updated lies later in scan order, and lum is the fresh array
                // from luminance, so changing it in place only affects pixels not yet visited.
                if (x + 1 < width) lum[i + 1] += err * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0) lum[i + width - 1] += err * 3 / 16;
                    lum[i + width] += err * 5 / 16;
                    if (x + 1 < width) lum[i + width + 1] += err / 16;
                }
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * @return luminance 0..255 of each pixel of src scaled to width x height, laid on white
     */
    private static int[] luminance(Bitmap src, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = Color.alpha(p);
            // The weights 299, 587 and 114 sum to 1000, so white stays 255 and black stays 0.
            int lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            // Blends over white by alpha: a=0 gives 255, a=255 keeps lum, and black with a=128
            // gives 255*127/255=127.
            pixels[i] = (lum * a + 255 * (255 - a)) / 255;
        }
        return pixels;
    }
}
