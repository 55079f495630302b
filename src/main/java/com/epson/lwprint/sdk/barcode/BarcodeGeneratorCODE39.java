/*
 * Checks CODE39 input against the allowed characters and appends a check character computed by the
 * shared generator when asked.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

/**
 * CODE39: digits, upper-case letters and " -.$/+%", with an optional check character.
 */
public class BarcodeGeneratorCODE39 extends BarcodeGenerator
{
    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.CODE39;
    }

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isHRI, boolean useCheckDigit, int height, int resolution) {
        // Only upper-case letters pass, and an empty code is rejected before the character check.
        return code.length > 0 && checkCompositionOfCode(code, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ -.$/+%");
    }

    @Override
    protected byte [] fillCheckDigit(byte[] original, boolean useCheckDigit) {
        if (!useCheckDigit) {
            return original;
        }
        // The check character is computed from the original bytes and appended to a copy, so the
        // caller's array is left unchanged.
        byte[] new_code = Arrays.copyOf(original, original.length + 1);
        new_code[new_code.length - 1] = getCheckDigit(original, getTypeIndex(getType()));
        return new_code;
    }
}
