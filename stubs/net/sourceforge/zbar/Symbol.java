// Stands in for ZBar's Android binding (native, Android-only): one decoded barcode, with ZBar's symbology
// numbers; ImageScanner fills it from a ZXing result.
package net.sourceforge.zbar;

/**
 * Gives only type, data and quality, while ZBar's Symbol also reports the location, bounds and
 * orientation of each decoded barcode.
 */
public class Symbol {
    public static final int NONE = 0;
    public static final int PARTIAL = 1;
    public static final int EAN8 = 8;
    public static final int UPCE = 9;
    public static final int ISBN10 = 10;
    public static final int UPCA = 12;
    public static final int EAN13 = 13;
    public static final int ISBN13 = 14;
    public static final int I25 = 25;
    public static final int DATABAR = 34;
    public static final int DATABAR_EXP = 35;
    public static final int CODABAR = 38;
    public static final int CODE39 = 39;
    public static final int PDF417 = 57;
    public static final int QRCODE = 64;
    public static final int CODE93 = 93;
    public static final int CODE128 = 128;

    private final int type;
    private final String data;
    private final int quality;

    Symbol(int type, String data, int quality) {
        this.type = type;
        this.data = data;
        this.quality = quality;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public int getQuality() {
        return quality;
    }
}
