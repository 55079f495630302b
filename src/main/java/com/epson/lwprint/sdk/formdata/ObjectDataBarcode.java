/*
 * Reads this object's barcode settings from its configuration map and draws the bound string's
 * UTF-8 bytes as a bitmap that LWPrintBarcode builds. A type is kept only if its name matches a
 * BarcodeType constant. Missing booleans keep their field values: text shown, no check digit, no
 * stretch. Drawing clips to the content bounds and rotates the bitmap about its target center by
 * the degree that determineContentSize reports.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Class for content data model of 1D barcodes ({@link ObjectData.ContentType#Barcode})<br>
 * The bound string is drawn as the barcode {@link LWPrintBarcode} makes, at the content's height,
 * centered, or stretched over the content with "LWBarcodeStretch". Without a barcode type
 * nothing is drawn; the ratio and width default to Medium and Standard.
 */
public class ObjectDataBarcode extends ObjectData {

    private BarcodeType mBarcodeType;
    private BarcodeRatio mRatio;
    private BarcodeWidth mWidth;
    private boolean mCheckDigit;
    private boolean mShowText = true;
    private boolean mStretch;

    public ObjectDataBarcode(Map<String, Object> configuration, Map<String, Object> parameters) {
        super(configuration, parameters);

        // A missing or misspelled type name leaves mBarcodeType null, and drawContent then stops
        // right after super.drawContent.
        mBarcodeType = Utils.getEnumValue(BarcodeType.class, (String) configuration.get(Consts.BarcodeType));

        mRatio = Utils.getEnumValue(BarcodeRatio.class, (String) configuration.get(Consts.BarcodeRatio));
        if (mRatio == null) {
            mRatio = BarcodeRatio.Medium;
        }
        mWidth = Utils.getEnumValue(BarcodeWidth.class, (String) configuration.get(Consts.BarcodeWidth));
        if (mWidth == null) {
            mWidth = BarcodeWidth.Standard;
        }

        Boolean checkDigit = (Boolean) configuration.get(Consts.BarcodeCheckDigit);
        if (checkDigit != null) {
            mCheckDigit = checkDigit;
        }
        Boolean showText = (Boolean) configuration.get(Consts.BarcodeShowText);
        if (showText != null) {
            mShowText = showText;
        }
        Boolean stretch = (Boolean) configuration.get(Consts.BarcodeStretch);
        if (stretch != null) {
            mStretch = stretch;
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);

        String value = getStringContent();
        if (value == null || mBarcodeType == null) {
            return;
        }

        RectF contentBounds = getContentBounds();
        // Width and ratio cross over by constant name, so every BarcodeWidth and BarcodeRatio name
        // must also exist in LWPrintBarcode's enums, or valueOf throws IllegalArgumentException.
        // The bitmap is requested at the content height, truncated to whole pixels.
        Bitmap code = LWPrintBarcode.makeCode(value.getBytes(StandardCharsets.UTF_8), getLWPrintBarcodeType(),
                LWPrintBarcode.Width.valueOf(mWidth.name()), LWPrintBarcode.Ratio.valueOf(mRatio.name()),
                mShowText, mCheckDigit, (int) contentBounds.height(), getResolution());
        if (code == null) {
            return;
        }

        // The clip keeps a bitmap wider than the content inside its bounds, and the restore at the
        // end undoes both the clip and the rotation.
        canvas.save();
        canvas.clipRect(contentBounds);

        RectF dstRect = contentBounds;
        if (!mStretch) {
            // The bitmap is centered horizontally at its own size. Content 200 wide with a
            // 150-wide code gives left = contentLeft + 25. A 260-wide code gives contentLeft − 30,
            // and the clip cuts it equally on both sides.
            float left = contentBounds.left + (contentBounds.width() - code.getWidth()) / 2;
            dstRect = new RectF(left, contentBounds.top, left + code.getWidth(), contentBounds.top + code.getHeight());
        }
        SizeF size = determineContentSize();
        if (size.degree != 0) {
            canvas.rotate(size.degree, dstRect.centerX(), dstRect.centerY());
        }
        Paint paint = new Paint();
        // keep the bars sharp
        paint.setAntiAlias(false);
        canvas.drawBitmap(code, null, dstRect, paint);

        canvas.restore();
    }

    @Override
    protected SizeF determineContentSize() {
        return getContentSize();
    }

    /**
     * EAN-13 and EAN-8 are the JAN-13 and JAN-8 symbols.
     */
    private LWPrintBarcode.Type getLWPrintBarcodeType() {
        switch (mBarcodeType) {
            case EAN13:
                return LWPrintBarcode.Type.JAN13;
            case EAN8:
                return LWPrintBarcode.Type.JAN8;
            default:
                return LWPrintBarcode.Type.valueOf(mBarcodeType.name());
        }
    }
}
