package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

/**
 * UPC-E: number system 0 or 1 and 6 digits, or 8 digits with the check digit.
 */
public class BarcodeGeneratorUPCE extends BarcodeGenerator
{
    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.UPCE;
    }

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isHRI, boolean useCheckDigit, int height, int resolution) {
        // The first digit is the number system and must be 0 or 1.
        return (code.length == 7 || code.length == 8) && (code[0] == '0' || code[0] == '1')
                && checkCompositionOfCode(code, "0123456789");
    }

    /**
     * The check digit belongs to the symbol: it is added when missing, whatever useCheckDigit says.
     */
    @Override
    protected byte [] fillCheckDigit(byte[] original, boolean useCheckDigit) {
        // With 8 digits the last one is taken as the check digit and kept as given.
        if (original.length == 8) {
            return original;
        }
        byte[] new_code = Arrays.copyOf(original, original.length + 1);
        new_code[new_code.length - 1] = getCheckDigit(original, getTypeIndex(getType()));
        return new_code;
    }
}
