/*
 * Specialises the generator for CODE128. It accepts 1 to 128 bytes drawn from printable ASCII plus
 * a few characters in the 0x80 range. It always appends a check digit computed by native code, and
 * picks the dot count for the native bar encoder from the width index and resolution. The check
 * digit is encoded in the bars but stripped from the printed text.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;

import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintLogger;

import java.util.Arrays;

public class BarcodeGeneratorCODE128 extends BarcodeGenerator
{
    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isHRI, boolean useCheckDigit, int height, int resolution) {
        
        // Length is checked before the composition scan, so an empty code is rejected at once.
        if(code.length > 128 || code.length == 0) {
            return false;
        }
        String acceptable = " !\"#$%&'()*+,-./0123456789:;<=>?@" +
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_" +
            "abcdefghijklmnopqrstuvwxyz{|}~" +
            "\u0080\u0081\u0082\u0085\u0087\u008B";
        if(checkCompositionOfCode(code, acceptable)== false) {
            return false;
        }
        
        return true;
    }
    
    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.CODE128;
    }
    
    @Override
    protected byte [] fillCheckDigit(byte[] original, boolean useCheckDigit) {
        
        // The digit is appended whatever useCheckDigit says. For example, a 3-byte code becomes 4
        // bytes.
        byte check_digit = nativeGetCheckDigitCode128(original);
        
        byte[] new_code = Arrays.copyOf(original, original.length + 1);
        new_code[new_code.length - 1] = check_digit;
        
        return new_code;
    }
    
    @Override
    protected byte getCheckDigit(byte[] code, int type) {
        return nativeGetCheckDigitCode128(code);
    }
    
    @Override
    protected byte[] getBarcodeData(byte[] code, int type, int ratio_code, boolean useCheckDigit){
        
        int dot;
        // Small width (index 0) uses 1 dot at up to 180 dpi and 2 dots above that. Standard and
        // Large use 4. Both fields were set in setParameters just before this call.
        if(mBarcodeWidth == 0){
            if (mResolution <= 180) {
                dot = 1;
            } else {
                dot = 2;
            }
        } else {
            dot = 4;
        }
        
        LWPrintLogger.d("BarcodeGeneratorCODE128.getBarcodeData","mBarcodeWidth=" + mBarcodeWidth +  ", mResolution=" + mResolution + ", dot=" + dot);
        return nativeGetBarcodeDataCode128(code, ratio_code, dot);
    }
        
    private native byte[] nativeGetBarcodeDataCode128(byte[] code, int ratio_code, int dot);
    
    @Override
    protected void drawHRIText(Canvas canvas, String text, float textSize, float barcodeWidth, float margin) {
        // the trailing check digit is not printed
        text = text.substring(0, text.length()-1);
         
        super.drawHRIText(canvas, text, textSize, barcodeWidth, margin);
    }
    
    private native byte nativeGetCheckDigitCode128(byte[] code);
}
