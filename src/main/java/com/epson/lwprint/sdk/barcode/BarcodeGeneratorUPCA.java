package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

/**
 * UPC-A: 11 digits, or 12 with the check digit.
 */
public class BarcodeGeneratorUPCA extends BarcodeGenerator
{
    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.UPCA;
    }

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isHRI, boolean useCheckDigit, int height, int resolution) {
        // An empty code fails the length test before any character is checked.
        return (code.length == 11 || code.length == 12) && checkCompositionOfCode(code, "0123456789");
    }

    /**
     * The check digit belongs to the symbol: it is added when missing, whatever useCheckDigit says.
     */
    @Override
    protected byte [] fillCheckDigit(byte[] original, boolean useCheckDigit) {
        // With 12 digits the last one is taken as the check digit and kept as given.
        if (original.length == 12) {
            return original;
        }
        byte[] new_code = Arrays.copyOf(original, original.length + 1);
        new_code[new_code.length - 1] = getCheckDigit(original, getTypeIndex(getType()));
        return new_code;
    }
}
