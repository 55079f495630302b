package com.epson.lwprint.sdk;

/**
 * Helpers shared by the SDK classes.
 */
public final class LWPrintUtil {

    private LWPrintUtil() {
    }

    /**
     * @return the bytes as two-digit upper-case hex values separated by spaces, e.g. "1B 40"
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // "& 0xFF" keeps the value 0..255, so byte -1 prints "FF". An empty array gives "".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
