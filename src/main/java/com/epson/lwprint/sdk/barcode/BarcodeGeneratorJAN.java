/*
 * Validates JAN-13 and JAN-8 digit strings by the length the chosen type needs, and completes them
 * with a check digit when it is absent.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

/**
 * JAN-13 / JAN-8 (EAN-13 / EAN-8): 12 or 7 digits, or 13 or 8 with the check digit.
 */
public class BarcodeGeneratorJAN extends BarcodeGenerator
{
    public enum JANType {
        JAN13,
        JAN8
    }

    private final JANType mJANType;

    public BarcodeGeneratorJAN(JANType janType) {
        mJANType = janType;
    }

    private int getDataLength() {
        // This is the data length without the check digit; the full symbol is one longer.
        return mJANType == JANType.JAN13 ? 12 : 7;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return mJANType == JANType.JAN13 ? LWPrintBarcode.Type.JAN13 : LWPrintBarcode.Type.JAN8;
    }

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isHRI, boolean useCheckDigit, int height, int resolution) {
        int length = getDataLength();
        // Both lengths are accepted; a code that already has its last digit goes through
        // fillCheckDigit unchanged, so that digit is taken as given.
        return (code.length == length || code.length == length + 1) && checkCompositionOfCode(code, "0123456789");
    }

    /**
     * The check digit belongs to the symbol: it is added when missing, whatever useCheckDigit says.
     */
    @Override
    protected byte [] fillCheckDigit(byte[] original, boolean useCheckDigit) {
        if (original.length > getDataLength()) {
            return original;
        }
        byte[] new_code = Arrays.copyOf(original, original.length + 1);
        // For JAN-8, seven digits become eight with the computed digit appended.
        new_code[new_code.length - 1] = getCheckDigit(original, getTypeIndex(getType()));
        return new_code;
    }
}
