/*
 * Turns a byte code string into a black-and-white barcode Bitmap. A caller first calls
 * setParameters, which validates input through the subclass's checkParameters, adds any check
 * digit, and derives module width and text size from the resolution. It then fetches packed bar
 * bits from native code. makeImage paints those bits as filled rectangles, one module per bit, and
 * optionally the human-readable text beneath them. Subclasses supply the type, validation and
 * check-digit rules, and may override the native calls, margins and text drawing. makeImage
 * returns null while no bar data is held, as before any successful setParameters.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public abstract class BarcodeGenerator
{
    protected abstract LWPrintBarcode.Type getType();
    protected abstract boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isHRI, boolean useCheckDigit, int height, int resolution);

    protected abstract byte [] fillCheckDigit(byte[] original, boolean useCheckDigit);

    protected byte getCheckDigit(byte[] code, int type) {
        return nativeGetCheckDigit(code, type);
    }
    protected native byte nativeGetCheckDigit(byte[] code, int type);
    private native byte[] nativeGetBarcodeData(byte[] code, int type, int ratio_code, boolean useCheckDigit);

    protected byte[] getBarcodeData(byte[] code, int type, int ratio_code, boolean useCheckDigit){
        return nativeGetBarcodeData(code, type, ratio_code, useCheckDigit);
    }

    private byte [] mBarcodeData;
    protected int mBarcodeWidth;
    private int mBarcodeSize;
    private float mWidthRatio;
    protected int mHeight;
    protected int mResolution;
    private String mHRIText;
    private boolean mShowHRI;
    private float mTextSize;
    
    static {
        // Runs once when the class loads, so the native methods are bound before any instance can
        // call them.
        System.loadLibrary("LWPrint");
    }

    /**
     * Returns false without touching any field when checkParameters rejects the input, so earlier
     * state stays in place.
     */
    public final boolean setParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean showHRI, boolean useCheckDigit, int height, int resolution) {
    	if(checkParameters(code, width, ratio, showHRI, useCheckDigit, height, resolution) == false) {
    		return false;
    	}
    	
        byte[] code_with_check_digit = fillCheckDigit(code, useCheckDigit);
        mHRIText = new String(code_with_check_digit);
        mHeight = height;
        mShowHRI = showHRI;
        mResolution = resolution;
        // Module width in pixels starts at one pixel per 400 dpi. For example, at 360 dpi this is
        // 0.9, Standard makes it 1.35 and Large 1.8. Small fixes it at 1.0 whatever the
        // resolution.
        mWidthRatio = (float)mResolution/(float)400; //ratio of thickness = 1
        if(width == LWPrintBarcode.Width.Standard) {
            mWidthRatio *= 1.5;
            mTextSize = (float)mHeight * 0.2f;
        } else if(width == LWPrintBarcode.Width.Large) {
            mWidthRatio *= 2.0;
            mTextSize = (float)mHeight * 0.2f;
        } else if(width == LWPrintBarcode.Width.Small) {
            mWidthRatio = 1.0f;
            mTextSize = (float)mHeight * 0.15f;
        }

        //HRI font size limit
        float fontPt = mTextSize / mResolution * 72;
        // Caps the text at 12 points, which is one sixth of an inch. For example, height 400 at
        // 360 dpi gives Standard text of 80 px, which is 16 pt, so it is cut to 60 px.
        if( fontPt > 12 ) {
            mTextSize = 1.0f/6.0f * mResolution;
        }

        // mBarcodeWidth and mResolution must be set before getBarcodeData, because an override may
        // read them to choose its encoding.
        mBarcodeWidth = getWidthIndex(width);
        int ratio_code = getRatioIndex(ratio);
        int type_code = getTypeIndex(getType());
        mBarcodeData = getBarcodeData(code_with_check_digit, type_code, ratio_code, useCheckDigit);
        // one module per bit of the bar data
        mBarcodeSize = mBarcodeData == null ? 0 : mBarcodeData.length * 8;

        return true;
    }

    public final Bitmap makeImage() {
        if ( mBarcodeData == null ){
            return null;
        }
        
        float barcodeWidth = (mBarcodeSize * mWidthRatio);

        // The quiet zone is based on four modules. getLeftMargin widens it to ten times that, or a
        // tenth of the resolution, whichever is larger.
        float margin = mWidthRatio * 4;
        float left = getLeftMargin(margin);
        float right = getRightMargin(margin);
        
        float marginWithBarcodeWidth = left + barcodeWidth + right;
        
        // Rounds the total width to the nearest whole pixel. The bars themselves are drawn at
        // fractional positions.
        int imageWidth = (int)(marginWithBarcodeWidth + 0.5);
        int imageHeight = mHeight;
        Bitmap image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(image);
        
        {
            canvas.drawColor(Color.WHITE);
            
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setDither(true);
            
            // one extra step past the last bit flushes a trailing bar
            int count = 0;
            for(int i = 0; i < mBarcodeSize + 1; i++) {
                int index = i/8;
                int shift = i % 8;
                // Bits are read from the most significant bit of each byte first.
                int onOff = 128 >> shift;
                byte data = 0;
                if(i != mBarcodeSize) {
                    data = (byte)(  mBarcodeData[index] & onOff );
                }
                
                if( data == 0 ) {
                    if( count != 0 ) {
                        // A run of set bits that ends at i started at i - count. For example, bits
                        // 0110 end a run at i=3 with count 2, giving x = left + 1 module and a
                        // width of 2 modules.
                        float x = left + (i - count) * mWidthRatio;
                        RectF rect = new RectF(  x, 0,  x + mWidthRatio * count, imageHeight);
                        canvas.drawRect( rect, paint);
                        count = 0;
                    }
                } else {
                    count++;
                }
            }
        }
        
        if( mShowHRI) {
            drawHRIText(canvas, mHRIText, mTextSize, barcodeWidth, margin);
        }
        
        return image;
    }

    /**
     * Returns the position of the type in the enum's declaration order, which is passed to native
     * code as the type code.
     */
    protected final int  getTypeIndex(LWPrintBarcode.Type type)
    {
        List<LWPrintBarcode.Type> list = Arrays.asList(LWPrintBarcode.Type.values());
        return list.indexOf(type);
    }
    
    /**
     * Maps Small to 1, Large to 2 and any other ratio to 0.
     */
    protected final int  getRatioIndex(LWPrintBarcode.Ratio ratio)
    {
        int index;
        switch (ratio) {
            case Small:
                index = 1;
                break;
            case Large:
                index = 2;
                break;
            default:
                index = 0;
                break;
        }
        return index;
    }

    /**
     * Maps Small to 0, Standard to 1, and Large or any other width to 2's neighbour 1, keeping the
     * order Small < Standard < Large.
     */
    protected final int  getWidthIndex(LWPrintBarcode.Width width)
    {
        int index;
        switch (width) {
            case Small:
                index = 0;
                break;
            case Large:
                index = 2;
                break;
            case Standard:
            default:
                index = 1;
                break;
        }
        return index;
    }
    
    /**
     * Clears the band to white first, so bars under the text are hidden. It then splits the band
     * into one equal cell per character and centres each character in its cell. The baseline sits
     * a descent above the bottom, so descenders stay inside the band. Empty text draws only the
     * background.
     */
    protected final void drawTextAtEqualSpaces(Canvas canvas, String text, float textSize, RectF rect) {
        Paint paintBackground = new Paint();
        paintBackground.setColor(Color.WHITE);
        canvas.drawRect(rect, paintBackground);
        
        Paint paintFont = new Paint();
        paintFont.setTextSize(textSize);
        paintFont.setTextAlign(Paint.Align.CENTER);
        
        int len = text.length();
        float step = rect.width() / len;
        for(int i = 0; i < len; i++) {
            float x = rect.left + i * step;
            canvas.drawText(text.substring(i, i + 1), x + step/2.0f, rect.bottom - paintFont.descent(), paintFont);
        }
    }
    
    protected final float getTextSize() {
        return mTextSize;
    }
    
    /**
     * ascent is negative, so this sum is the full line height for the given size.
     */
    protected final float getActualTextHeight(float textSize){
        Paint paintFont = new Paint();
        paintFont.setTextSize(textSize);

        return paintFont.descent() - paintFont.ascent();

    }
    
    protected float getLeftMargin(float marginFullWithBarcode) {
        // mResolution / 10 is integer division, so at 365 dpi this floor is 36 px.
        return Math.max(marginFullWithBarcode * 10.0f, mResolution / 10);
    }
    protected float getRightMargin(float marginFullWithBarcode) {
        return getLeftMargin(marginFullWithBarcode);
    }
    
    /**
     * Places the text band at the bottom of the image, level with the bar area between the
     * margins, so it covers the lower part of the bars.
     */
    protected void drawHRIText(Canvas canvas, String text, float textSize, float barcodeWidth, float margin) {
        float left = getLeftMargin(margin);
        float height = getActualTextHeight(textSize);
        RectF rect = new RectF(left, mHeight - height, left + barcodeWidth, mHeight);
        drawTextAtEqualSpaces(canvas, text, textSize, rect);
    }
    
    /**
     * Decodes the code as UTF-8 and fails on the first character not found in characters.
     */
    protected boolean checkCompositionOfCode(byte[] code, String characters) {
        try {
            String data = new String(code, "UTF-8");
            for(int i = 0; i < data.length(); i++) {
                if( characters.indexOf(data.codePointAt(i)) == -1) {
                    return false;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
        
    }
}
