/*
 * Draws a QR code object of a form. The constructor reads the error-correction quality, the text
 * encoding and the size option from the item map, and falls back to Middle, UTF8 and the standard
 * size when an entry is absent. drawContent encodes the string content with the chosen charset and
 * asks LWPrintQRCode for a bitmap sized to the shorter side of the content bounds. It then centres
 * the bitmap in those bounds and rotates it when the content size carries a right-angle degree.
 * getBorderArea decides how far the content keeps from, or reaches past, the border.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.lwprint.sdk.LWPrintQRCode;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ObjectDataQRCode extends ObjectData {

    private QREncodeType mEncodeType;
    private QRCorrectQualityType mQualityType;
    private String mQRCodeSize;

    public ObjectDataQRCode(Map<String, Object> item, Map<String, Object> data) {

        super(item, data);

        mQualityType = Utils.getEnumValue(QRCorrectQualityType.class,
                (String) item.get("LWQRCorrectQualityType"));
        if (mQualityType == null) {
            mQualityType = QRCorrectQualityType.Middle;
        }

        mEncodeType = Utils.getEnumValue(QREncodeType.class,
                (String) item.get("LWQREncodeType"));
        if (mEncodeType == null) {
            mEncodeType = QREncodeType.UTF8;
        }

        // Any value other than "LWQRCodeSizeLarge" is treated as the standard size when
        // drawContent passes the last flag to makeCodePrivate.
        mQRCodeSize = (String) item.get("LWQRCodeSize");
        if (mQRCodeSize == null) {
            mQRCodeSize = "LWQRCodeSizeStandard";
        }
    }

    @Override
    public void drawContent(Canvas canvas) {

        super.drawContent(canvas);

        // Paired with the restore at the end, so the rotation applied before drawBitmap does not
        // carry over to later drawing on the same canvas.
        canvas.save();

        RectF contentBounds = getContentBounds();

        String charsetName = null;

        switch (mEncodeType) {
            case ShiftJIS:
                charsetName = "Shift_JIS";
                break;
            case Windows1252:
                charsetName = "Windows-1252";
                break;
            case UTF8:
                charsetName = "UTF-8";
                break;
            default:
        }

        String value = getStringContent();

        if (value != null) {

            try {
                byte[] valueByte = value.getBytes(charsetName);

                // String.getBytes replaces characters the charset cannot hold, so the bytes would
                // no longer decode to the same text. The code is drawn only when the round trip
                // returns the original string; otherwise nothing is drawn.
                if (TextUtils.equals(value, new String(valueByte, charsetName))) {

                    // The size is the shorter side truncated to int, e.g. 120.7 x 80.2 bounds give
                    // 80. The quality is mapped by enum name, so a QRCorrectQualityType name with
                    // no DataCorrectQuality match makes valueOf throw IllegalArgumentException.
                    Bitmap bitmapCode = LWPrintQRCode.makeCodePrivate(
                            valueByte,
                            (int) Math.min(contentBounds.width(), contentBounds.height()),
                            LWPrintQRCode.DataCorrectQuality.valueOf(mQualityType.name()),
                            true, !mQRCodeSize.equals("LWQRCodeSizeLarge")
                    );

                    if (bitmapCode != null) {
                        final int w = bitmapCode.getWidth();
                        final int h = bitmapCode.getHeight();
                        Rect srcRect = new Rect(0, 0, w, h);
                        // Centres the bitmap in the bounds: with left 10, width 100 and bitmap
                        // width 80, l = 10 + (100 - 80) / 2 = 20.
                        float l = contentBounds.left + (contentBounds.width() - w) / 2;
                        float t = contentBounds.top + (contentBounds.height() - h) / 2;
                        RectF dstRect = new RectF(l, t, l + w, t + h);
                        Paint paint = new Paint();
                        // set rotation
                        SizeF contentSize = determineContentSize();
                        // Only nonzero multiples of 90 degrees are applied. The turn is about the
                        // bitmap centre, so a square code stays inside the same square.
                        if (contentSize.degree != 0 && (contentSize.degree % 90 == 0)) {
                            canvas.rotate(contentSize.degree,
                            (dstRect.right + dstRect.left) / 2,
                            (dstRect.top + dstRect.bottom) / 2);
                        }
                        canvas.drawBitmap(bitmapCode, srcRect, dstRect, paint);
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                // An unknown charset is only logged, and no code is drawn for this object.
                e.printStackTrace();
            }
        }

        canvas.restore();
    }

    @Override
    protected SizeF determineContentSize() {
        return getContentSize();
    }

    @Override
    protected float getBorderArea(int tapeWidth) {
        // Bold border width is the starting value; for Expand it is halved, or for a single
        // content negated as well, so the content bounds grow instead of shrinking.
        float borderArea = getBorderWidth(LineThickness.Bold, tapeWidth);

        // A single expanded content extends past the border instead of being padded
        if (drawAreaType == DrawAreaType.Expand) {
            if (isSingleContent) {
                // For a bold border of 10, tape width 1 gives -10 / 2.5 = -4 and any other tape
                // width gives -5. Several expanded contents get +5 instead.
                borderArea = (1 == tapeWidth) ? borderArea / 2.5f : borderArea / 2.0f;
                borderArea = -borderArea;
            } else {
                borderArea = borderArea / 2.0f;
            }
        }

        return borderArea;
    }
}
