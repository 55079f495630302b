// Stands in for tess-two's TessBaseAPI (Android-only natives): hands each call on to bytedeco's
// Tesseract build for the JVM.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.bytedeco.javacpp.BytePointer;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    public static final int OEM_TESSERACT_ONLY = org.bytedeco.tesseract.global.tesseract.OEM_TESSERACT_ONLY;

    public static final class PageSegMode {
        public static final int PSM_SINGLE_CHAR = org.bytedeco.tesseract.global.tesseract.PSM_SINGLE_CHAR;
    }

    private org.bytedeco.tesseract.TessBaseAPI api;

    /** datapath is the parent of the tessdata directory; throws when the language can't be loaded. */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        File tessdata = new File(datapath, "tessdata");
        if (!new File(tessdata, language + ".traineddata").isFile())
            throw new IllegalArgumentException("Data file not found at " + tessdata);
        api = new org.bytedeco.tesseract.TessBaseAPI();
        // Throws on a load failure; tess-two returns false.
        if (api.Init(tessdata.getAbsolutePath(), language, ocrEngineMode) != 0)
            throw new IllegalArgumentException("Tesseract could not load " + language + " from " + tessdata);
        return true;
    }

    public void setPageSegMode(int mode) {
        api.SetPageSegMode(mode);
    }

    public boolean setVariable(String var, String value) {
        return api.SetVariable(var, value);
    }

    /** The bitmap is handed on as 8-bit grey. */
    public void setImage(Bitmap bmp) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            grey[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        api.SetImage(grey, width, height, 1, width);
    }

    /** Frees the engine; it can't be used after. */
    public void end() {
        if (api != null)
            api.End();
    }

    /** The recognized text without surrounding white space, null when recognition failed. */
    public String getUTF8Text() {
        BytePointer text = api.GetUTF8Text();
        if (text == null)
            return null;
        String result = text.getString(StandardCharsets.UTF_8);
        text.deallocate();
        return result.trim();
    }
}
