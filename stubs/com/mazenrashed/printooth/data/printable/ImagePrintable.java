// Stand-in for Printooth's image printable: the bitmap as an ESC/POS raster image (GS v 0, dark
// pixels printed) followed by the requested line feeds.
package com.mazenrashed.printooth.data.printable;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class ImagePrintable implements Printable {
    private final Bitmap image;
    private final int newLinesAfter;

    private ImagePrintable(Bitmap image, int newLinesAfter) {
        this.image = image;
        this.newLinesAfter = newLinesAfter;
    }

    @Override
    public byte[] getBytes() {
        int width = image.getWidth();
        int height = image.getHeight();
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1d);
        out.write(0x76);
        out.write(0x30);
        out.write(0);
        out.write(rowBytes & 0xff);
        out.write(rowBytes >> 8);
        out.write(height & 0xff);
        out.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    if (x < width) {
                        int p = pixels[y * width + x];
                        int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                        if (Color.alpha(p) > 127 && luminance < 128) {
                            bits |= 0x80 >> i;
                        }
                    }
                }
                out.write(bits);
            }
        }
        for (int i = 0; i < newLinesAfter; i++) {
            out.write('\n');
        }
        return out.toByteArray();
    }

    public static class Builder {
        private final Bitmap image;
        private int newLinesAfter;

        public Builder(Bitmap image) {
            this.image = image;
        }

        public Builder setNewLinesAfter(int lines) {
            newLinesAfter = lines;
            return this;
        }

        public Printable build() {
            return new ImagePrintable(image, newLinesAfter);
        }
    }
}
