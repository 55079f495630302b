// Stands in for ZBar's Android binding (native, Android-only): scans a grey Image with ZXing core,
// each ZBar symbology mapped to its ZXing format; ZBar's scan densities have no ZXing counterpart.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();
    static {
        FORMATS.put(Symbol.EAN8, BarcodeFormat.EAN_8);
        FORMATS.put(Symbol.UPCE, BarcodeFormat.UPC_E);
        FORMATS.put(Symbol.UPCA, BarcodeFormat.UPC_A);
        FORMATS.put(Symbol.EAN13, BarcodeFormat.EAN_13);
        FORMATS.put(Symbol.I25, BarcodeFormat.ITF);
        FORMATS.put(Symbol.DATABAR, BarcodeFormat.RSS_14);
        FORMATS.put(Symbol.DATABAR_EXP, BarcodeFormat.RSS_EXPANDED);
        FORMATS.put(Symbol.CODABAR, BarcodeFormat.CODABAR);
        FORMATS.put(Symbol.CODE39, BarcodeFormat.CODE_39);
        FORMATS.put(Symbol.PDF417, BarcodeFormat.PDF_417);
        FORMATS.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Symbol.CODE93, BarcodeFormat.CODE_93);
        FORMATS.put(Symbol.CODE128, BarcodeFormat.CODE_128);
    }

    // As in ZBar, UPC-A and UPC-E are off until enabled (a UPC-A then reads as EAN-13).
    private final Map<Integer, Boolean> enabled = new LinkedHashMap<>();
    private final MultiFormatReader reader = new MultiFormatReader();
    private List<Symbol> results = new ArrayList<>();

    public ImageScanner() {
        for (int symbology : FORMATS.keySet())
            enabled.put(symbology, symbology != Symbol.UPCA && symbology != Symbol.UPCE);
    }

    /** Symbology 0 applies the setting to every symbology. */
    public void setConfig(int symbology, int config, int value) {
        // Only ENABLE is honoured, unlike ZBar: X_DENSITY, Y_DENSITY and every other setting are
        // silently dropped. ISBN10 and ISBN13 have no entry in FORMATS, so enabling them does
        // nothing.
        if (config != Config.ENABLE)
            return;
        for (int s : FORMATS.keySet())
            if (symbology == 0 || symbology == s)
                enabled.put(s, value != 0);
    }

    /** Returns the number of symbols found. */
    public int scanImage(Image image) {
        if (!"Y800".equals(image.format) && !"GREY".equals(image.format))
            throw new UnsupportedOperationException("unsupported image format " + image.format);

        List<BarcodeFormat> formats = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> e : enabled.entrySet())
            if (e.getValue())
                formats.add(FORMATS.get(e.getKey()));

        results = new ArrayList<>();
        if (formats.isEmpty())
            return 0;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            Result[] found = new GenericMultipleBarcodeReader(reader).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // Quality is fixed at 1 for every symbol, whereas ZBar computes a quality score for
            // each decoded symbol.
            for (Result result : found)
                results.add(new Symbol(symbology(result.getBarcodeFormat()), result.getText(), 1));
        } catch (NotFoundException e) {
            // nothing found
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }

    private static int symbology(BarcodeFormat format) {
        for (Map.Entry<Integer, BarcodeFormat> e : FORMATS.entrySet())
            if (e.getValue() == format)
                return e.getKey();
        return Symbol.NONE;
    }
}
