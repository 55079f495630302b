/*
 * Validates NW-7 codes by their start and stop characters and their body, and inserts an optional
 * check character just before the stop character.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

/**
 * NW-7 (Codabar): start and stop characters A to D around digits and "-$:/.+"; the optional
 * check character goes before the stop character.
 */
public class BarcodeGeneratorNW7 extends BarcodeGenerator
{
    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.NW7;
    }

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isHRI, boolean useCheckDigit, int height, int resolution) {
        // Three is the least: a start character, one body character and a stop character.
        if (code.length < 3) {
            return false;
        }
        String startStop = "ABCDabcd";
        // Start and stop letters are accepted in either case, and the body is checked without
        // them.
        return checkCompositionOfCode(new byte[]{code[0], code[code.length - 1]}, startStop)
                && checkCompositionOfCode(Arrays.copyOfRange(code, 1, code.length - 1), "0123456789-$:/.+");
    }

    @Override
    protected byte [] fillCheckDigit(byte[] original, boolean useCheckDigit) {
        if (!useCheckDigit) {
            return original;
        }
        byte[] new_code = Arrays.copyOf(original, original.length + 1);
        // The check character is computed over the whole original, start and stop included, and
        // placed second to last: A123B becomes A123, then the check character, then B.
        new_code[new_code.length - 2] = getCheckDigit(original, getTypeIndex(getType()));
        new_code[new_code.length - 1] = original[original.length - 1];
        return new_code;
    }
}
