/*
 * Builds the outermost frame of a tape form. It converts the length and margin settings into dots
 * at the model's resolution, gives an inner second frame the space left inside the margins and
 * border, and then sizes itself from that frame's content. setPage must run before drawing: it
 * paginates the inner frame, fixes this frame's bounds and, through setBounds, places the inner
 * frame. Drawing paints the inner content and then whites out both margin strips.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.HashMap;
import java.util.Map;

/**
 * Top frame of a form.<br>
 * Its height is the printable area of the tape, and its width is either the given tape length
 *    or, in tape length auto mode, the size of its content plus margins and border.<br>
 * This object holds a second frame that becomes its content, placed inside the margins and border.
 */
public class ObjectDataTopFrame extends ObjectData {
    private ObjectDataSecondFrame mSecondFrame;
    private Margins mMargins;
    private float mMarginsValue;
    private boolean mTapeLengthAuto = false;
    private float mLength = 0.0f;
    private float mPrintableArea;

    public ObjectDataTopFrame(Map<String, Object> classInfo, Map<String, Object> parameters, LWPrintDataProvider dataProvider) {
        super(classInfo, parameters);
        int resolution = this.getResolution();

        Boolean lengthAuto = (Boolean)classInfo.get("LWTapeLengthAuto");
        if (lengthAuto != null) {
            this.mTapeLengthAuto = lengthAuto.booleanValue();
        }
        Float lengthInch = (Float)classInfo.get("LWLengthInch");
        Float lengthMM = (Float)classInfo.get("LWLengthMM");
        // If both an inch and a millimetre length are given, the millimetre value is assigned
        // second and wins. For example, 100 mm at a resolution of 360 gives 100 / 25.4 * 360 ≈
        // 1417.3 dots.
        if (lengthInch != null) {
            this.mLength = lengthInch.floatValue() * resolution;
        }
        if (lengthMM != null) {
            this.mLength = lengthMM.floatValue() / 25.4f * resolution;
        }

        // The printable area is the usable tape height in dots; it becomes this frame's height.
        this.mPrintableArea = LWPrintProductInformation.getPrintableSize(this.getTapeWidth(), resolution, this.getModelNumber());

        this.mMargins = Utils.getEnumValue(Margins.class, (String)classInfo.get("LWMargins"));
        if (this.mMargins == null) {
            this.mMargins = Margins.Standard;
        }
        Float marginsValue = (Float)classInfo.get("LWMarginsValue");
        if (marginsValue == null) {
            marginsValue = 0.0f;
        }
        // The three presets equal 1 mm, 10 mm and 21 mm expressed in inches, then scaled to dots.
        float min = 0.03937008f * resolution;
        float standard = 0.39370078f * resolution;
        float max = 0.8267717f * resolution;
        switch (this.mMargins) {
            default:
                this.mMarginsValue = standard; break;
            case Minimum:
                this.mMarginsValue = min; break;
            case Large:
                this.mMarginsValue = max; break;
            case NumberInch:
                this.mMarginsValue = marginsValue * resolution; break;
            case NumberMM:
                this.mMarginsValue = (marginsValue / 25.4f) * resolution; break;
        }
        // A custom margin outside the Minimum..Large range, such as 30 mm, falls back to the
        // standard 10 mm.
        if (this.mMarginsValue < min || max < this.mMarginsValue) {
            this.mMarginsValue = standard;
        }
        // The length is kept at least one margin wide. The content width below can still come out
        // negative, and that case is clamped to 0.
        if (this.mLength < this.mMarginsValue) {
            this.mLength = this.mMarginsValue;
        }

        Map<String, Object> param = new HashMap<String, Object>();
        if (parameters != null) {
            param.putAll(parameters);
        }
        float borderArea = getBorderArea(this.getTapeWidth());
        // The width handed to the content is the length minus a margin on each side and the
        // border.
        float paramWidth = this.mLength - this.mMarginsValue * 2 - borderArea;
        param.put("ObjectParameterBaseWidth", (paramWidth < 0) ? 0.0f : paramWidth);
        float paramHeight = this.mPrintableArea - borderArea;
        param.put("ObjectParameterBaseHeight", (paramHeight < 0) ? 0.0f : paramHeight);
        param.put("ObjectParameterSizeMode", this.getFrameSizeMode());
        param.put("ObjectParameterShowFrame", true);

        ObjectDataFactory factory = new ObjectDataFactory(dataProvider);
        this.mSecondFrame = new ObjectDataSecondFrame(classInfo, param, factory);
        // The inner frame inherits this frame's draw area type.
        this.mSecondFrame.setParentDrawAreaType(this.drawAreaType);
    }

    public RectF getCurrentBounds() {
        return this.getBounds();
    }

    public float getMarginsValue() {
        return this.mMarginsValue;
    }

    @Override
    public void setPage(int page) {
        this.mSecondFrame.setPage(page);
        super.setPage(page);

        // The bounds are derived from the determined content size, so the inner frame must be
        // paginated first for its size to be current.
        SizeF size = this.getDeterminedContentSize();
        setBounds(new RectF(0, 0, size.width, size.height));
    }

    @Override
    protected SizeF determineContentSize() {
        SizeF size = this.mSecondFrame.getDeterminedContentSize();
        SizeF output = new SizeF();
        output.height = this.mPrintableArea;
        if (this.mTapeLengthAuto) {
            // In auto mode the tape grows to fit the content. For example, with 10 mm margins at a
            // resolution of 360 (141.7 dots each), no border and 500 dots of content, the width is
            // 783.4. In both modes the result is capped at the maximum tape length.
            output.width = this.mMarginsValue * 2 + getBorderArea(this.getTapeWidth()) + size.width;
        } else {
            output.width = this.mLength;
        }
        output.width = Math.min(output.width, this.getMaxTapeLength());
        return output;
    }

    @Override
    protected void setBounds(RectF frame) {
        super.setBounds(frame);

        float border = getBorderArea(this.getTapeWidth());

        // The inner frame is shifted by half the border plus the left margin, and its height is
        // one dot less than its content height.
        float minX = border / 2 + this.mMarginsValue;
        float minY = border / 2;
        SizeF size = this.mSecondFrame.getDeterminedContentSize();
        RectF newBounds = new RectF(minX, minY, minX + size.width, minY + size.height - 1);
        this.mSecondFrame.setBounds(newBounds);
    }

    @Override
    public void drawContent(Canvas canvas) {
        // super is not called.
        // The content is drawn first, then the margins are masked in white.
        if (this.mSecondFrame != null) {
            this.mSecondFrame.drawContent(canvas);
        }

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        RectF r = this.getBounds();
        // Content that overflows into the left and right margins is hidden by painting those
        // strips white.
        canvas.drawRect(new RectF(0.0f, 0.0f, this.mMarginsValue, r.height()), p);
        canvas.drawRect(new RectF(r.width() - this.mMarginsValue, 0.0f, r.width(), r.height()), p);
    }
}
