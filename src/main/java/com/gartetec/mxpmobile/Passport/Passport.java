/*
 * Holds one machine-readable-zone reading (its text lines, document kind, images and detected
 * region) and checks it with the standard MRZ check-digit rule. The static tables give the
 * expected size and field layout of each document kind: two 44-character lines for a passport,
 * three 30-character lines for an ID card and two 36-character lines for a visa. validChecksums
 * runs the checks for the current type and may rewrite an MRZ line where swapping 0 and O makes a
 * check digit match. The document-number and date getters read fixed positions, so they rely on
 * MRZ being set and sized for the type.
 */
package com.gartetec.mxpmobile.Passport;

import android.graphics.Bitmap;

import com.gartetec.mxpmobile.Util.Helper;

import java.util.ArrayList;

public class Passport {

    /**
     * MRZ text lines, indexed from 0; every position used below assumes each line has the full
     * length for the document kind.
     */
    String[] MRZ;
    DocumentType type;
    Bitmap documentImage, processedImage;
    String error;
    Helper.Rectangle detectedRegion;
    private String documentImageBase64;

    /**
     * Rows are MRZ lines and columns are character positions; each fillString call covers a
     * half-open range, so the ranges of one row adjoin without gaps.
     */
    static final String[][] code_passport = new String[2][44];
    public enum DocumentType {
        PASSPORT("PASSPORT"), VISA("VISA"), IDCARD("IDCARD");
        private final String name;
        DocumentType(String name) {
            this.name = name;
        }
        // convert to string
        @Override
        public String toString() {
            return name;
        }
    };
    static {
        String[][] chart = code_passport;
        Helper.fillString(chart[0], 0, 1, "P");
        Helper.fillString(chart[0], 1, 44, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<");
        Helper.fillString(chart[1], 0, 9, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<0123456789"); // pass no
        Helper.fillString(chart[1], 9, 10, "0123456789"); //checksum
        Helper.fillString(chart[1], 10, 13, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<"); //country code
        Helper.fillString(chart[1], 13, 19, "0123456789"); //bdate yyMMdd
        Helper.fillString(chart[1], 19, 20, "0123456789"); //bdate checksum
        Helper.fillString(chart[1], 20, 21, "MF<"); //sex
        Helper.fillString(chart[1], 21, 27, "0123456789"); //doe yyMMdd
        Helper.fillString(chart[1], 27, 28, "0123456789"); //doe checksum
        Helper.fillString(chart[1], 28, 42, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<0123456789"); //optional alphanum
        Helper.fillString(chart[1], 42, 43, "0123456789<"); //optional checksum
        Helper.fillString(chart[1], 43, 44, "0123456789"); //composite checksum
    }

    static final String[][] code_idcard = new String[3][30];
    static {
        String[][] chart = code_idcard;
        Helper.fillString(chart[0], 0, 1, "IAC");
        Helper.fillString(chart[0], 1, 2, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<"); //type extra (many invalid values)
        Helper.fillString(chart[0], 2, 5, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<"); //country code
        Helper.fillString(chart[0], 5, 14, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<0123456789"); // pass no
        Helper.fillString(chart[0], 14, 15, "0123456789<"); //checksum
        Helper.fillString(chart[0], 15, 30, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<0123456789"); //optional alphanum
        Helper.fillString(chart[1], 0, 6, "0123456789"); //bdate yyMMdd
        Helper.fillString(chart[1], 6, 7, "0123456789"); //bdate checksum
        Helper.fillString(chart[1], 7, 8, "MF<"); //sex
        Helper.fillString(chart[1], 8, 14, "0123456789"); //doe yyMMdd
        Helper.fillString(chart[1], 14, 15, "0123456789"); //doe checksum
        Helper.fillString(chart[1], 15, 18, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<"); //country code
        Helper.fillString(chart[1], 18, 29, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<0123456789"); //optional
        Helper.fillString(chart[1], 29, 30, "0123456789"); //composite checksum
        Helper.fillString(chart[2], 0, 30, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<"); //name
    }
    static final String[][] code_visa = new String[2][36];
    static {
        String[][] chart = code_visa;
        Helper.fillString(chart[0], 0, 1, "V");
        Helper.fillString(chart[0], 1, 36, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<");
        Helper.fillString(chart[1], 0, 9, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<0123456789"); // pass no
        Helper.fillString(chart[1], 9, 10, "0123456789"); //checksum
        Helper.fillString(chart[1], 10, 13, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<"); //country code
        Helper.fillString(chart[1], 13, 19, "0123456789"); //bdate yyMMdd
        Helper.fillString(chart[1], 19, 20, "0123456789"); //bdate checksum
        Helper.fillString(chart[1], 20, 21, "MF<"); //sex
        Helper.fillString(chart[1], 21, 27, "0123456789"); //doe yyMMdd
        Helper.fillString(chart[1], 27, 28, "0123456789"); //doe checksum
        Helper.fillString(chart[1], 28, 36, "ABCDEFGHIJKLMNOPRQSTUVWXYZ<0123456789"); //optional alphanum
    }


    static final double w0_passport = 12.3; // TD3 format - width
    static final double h0_passport = 8.3; // TD3 format - height
    static final double w1_passport = 11.2; // TD3 format - width
    static final double h1_passport = 6.5; // TD3 format - height
    static final double w0_idcard = 8.5; // TD1 format - width
    static final double h0_idcard = 5.4; // TD1 format - height
    static final double w1_idcard = 7.7; // TD1 format - width
    static final double h1_idcard = 3.6; // TD1 format - height

    /**
     * Package-private, so instances are built and filled inside this package.
     */
    Passport() { }

    public String getError() { return error; }

    public DocumentType getType() {
        return type;
    }

    public Bitmap getDocumentImage() {
        return documentImage;
    }

    public Bitmap getProcessedImage() {
        return processedImage;
    }

    public Helper.Rectangle getDetectedRegion() {
        return detectedRegion;
    }

    public String getDocumentImageBase64() {
        return documentImageBase64;
    }

    public void setDocumentImageBase64(String documentImageBase64) {
        this.documentImageBase64 = documentImageBase64;
    }

    /**
     * Uses non-short-circuit & so every check runs even after one fails, and runs them left to
     * right. Because of that order, the composite argument strings are built only after the 0/O
     * corrections above them have rewritten MRZ[1], so the composite check sees the corrected
     * line.
     */
    boolean validChecksums() {
        switch( type ) {
            case PASSPORT:
                return isValidChecksumMutable(1, 0, 9) &
                        isValidChecksum(MRZ[1].substring(13, 19), MRZ[1].substring(19, 20)) &
                        isValidChecksum(MRZ[1].substring(21, 27), MRZ[1].substring(27, 28)) &
                        isValidChecksumMutable(1, 28, 42) &
                        isValidChecksum(String.format("%s%s%s", MRZ[1].substring(0, 10), MRZ[1].substring(13, 20), MRZ[1].substring(21, 43)), MRZ[1].substring(43,44)); //composite
            case VISA:
                return isValidChecksum(MRZ[1].substring(0, 9), MRZ[1].substring(9, 10)) &
                        isValidChecksum(MRZ[1].substring(13, 19), MRZ[1].substring(19, 20)) &
                        isValidChecksum(MRZ[1].substring(21, 27), MRZ[1].substring(27, 28));
            case IDCARD:
                return isValidChecksum(MRZ[0].substring(5, 14), MRZ[0].substring(14, 15)) &
                        isValidChecksum(MRZ[1].substring(0, 6), MRZ[1].substring(6, 7)) &
                        isValidChecksum(MRZ[1].substring(8, 14), MRZ[1].substring(14, 15)) &
                        isValidChecksum(String.format("%s%s%s%s", MRZ[0].substring(5, 30), MRZ[1].substring(0, 7), MRZ[1].substring(8, 15), MRZ[1].substring(18, 29)), MRZ[1].substring(29, 30));
        }
        return true;
    }

    /**
     * Joins the lines with the two characters backslash and n, not a real line break; missing
     * lines add nothing.
     */
    public String format() {
        return String.format("%s%s%s",
                MRZ.length > 0 ? MRZ[0] : "",
                MRZ.length > 1 ? "\\n" + MRZ[1] : "",
                MRZ.length > 2 ? "\\n" + MRZ[2] : "");
    }

    private boolean isValidChecksum(String value, String check) {
        // The check character is mapped with the same value table, so '<' as a check character
        // counts as 0.
        return getChecksum(value) == getMRZCharInt(check.charAt(0));
    }

    /**
     * Checks MRZ[line] positions from..to-1 against the single character at position to. On a
     * miss, it treats every '0' and 'O' in the value as ambiguous and tries all 2^s combinations.
     * Bit k of the counter i picks the character for the k-th ambiguous position: with two
     * positions, i = 2 (binary 10) puts '0' at the first and 'O' at the second. The first
     * combination that matches is written back into MRZ[line] with the check digit unchanged. If
     * nothing matches, the line is left as it was.
     */
    private boolean isValidChecksumMutable(int line, int from, int to) {
        String check = MRZ[line].substring(to, to + 1);
        String value = MRZ[line].substring(from, to);
        if (isValidChecksum(value, check)) return true;
        ArrayList<Integer> ambiguousPositions = new ArrayList<>();
        for( int i = 0; i < value.length(); ++i ) {
            if( value.charAt(i) == '0' || value.charAt(i) == 'O' ) ambiguousPositions.add(i);
        }
        int s = ambiguousPositions.size(); if( s == 0 ) return false;
        char[] choices = new char[]{'0','O'};
        StringBuilder attempt = new StringBuilder(value);
        for( int i = 0; i < Math.pow(2, s); ++i ) {
            for( int k = 0; k < s; ++k )
                attempt.setCharAt(ambiguousPositions.get(k), choices[i >> k & 0x01]);
            if( isValidChecksum(attempt.toString(), check) ) {
                MRZ[line] = MRZ[line].substring(0, from) + attempt + MRZ[line].substring(to);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses weights 7, 3, 1, repeating, and keeps the sum mod 10. For example, "123" gives 1*7 +
     * 2*3 + 3*1 = 16, so the result is 6.
     */
    public static int getChecksum(String in) {
        int s = 0;
        int[] w = new int[]{7,3,1};
        for( int i = 0; i < in.length(); ++i )
            s += getMRZCharInt(in.charAt(i)) * w[i % 3];
        return s%10;
    }
    // MRZ character values: '<' = 0, digits = 0..9, letters A..Z = 10..35
    private static int getMRZCharInt(char v) {
        if( v == '<' ) return 0;
        // Any character below 'A' other than '<' is treated as a digit by subtracting '0'.
        if( v >= 'A' ) return v - 55;
        return v - 48;
    }

    /**
     * Returns "" for visas and ID cards; PassportNFC uses these three values to build the BAC key.
     */
    String getDocumentNumber() {
        return type == DocumentType.PASSPORT ? MRZ[1].substring(0, 9) : "";
    }
    String getDateOfBirth() {
        return type == DocumentType.PASSPORT ? MRZ[1].substring(13, 19) : "";
    }
    String getDateOfExpiry() {
        return type == DocumentType.PASSPORT ? MRZ[1].substring(21, 27) : "";
    }

}
