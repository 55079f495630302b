/*
 * Validates ITF input as digits whose count, with the optional check digit, is even, and appends
 * that digit on request.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

/**
 * ITF (Interleaved 2 of 5): digits in pairs, so with the optional check digit the count must be
 * even.
 */
public class BarcodeGeneratorITF extends BarcodeGenerator
{
    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.ITF;
    }

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isHRI, boolean useCheckDigit, int height, int resolution) {
        // The check digit counts toward the pairing: five digits pass only with useCheckDigit set
        // (5+1=6), and six digits pass only without it, since 6+1=7 fails.
        int length = code.length + (useCheckDigit ? 1 : 0);
        return code.length > 0 && length % 2 == 0 && checkCompositionOfCode(code, "0123456789");
    }

    @Override
    protected byte [] fillCheckDigit(byte[] original, boolean useCheckDigit) {
        if (!useCheckDigit) {
            return original;
        }
        // The copy is one byte longer, and the original array is kept as it is.
        byte[] new_code = Arrays.copyOf(original, original.length + 1);
        new_code[new_code.length - 1] = getCheckDigit(original, getTypeIndex(getType()));
        return new_code;
    }
}
