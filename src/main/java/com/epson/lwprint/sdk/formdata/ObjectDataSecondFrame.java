/*
 * Draws a frame whose border is laid over its children. The constructor reads the automatic tape
 * length flag and marks a lone child as single content, which changes how that child computes its
 * border area. drawContent lets the superclass draw first, then blanks all four edges with white
 * before stroking the edges selected by the border type. determineContentSize merges the
 * children's size with the box size, keeping the children's width only when the tape length is
 * automatic.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Map;

public class ObjectDataSecondFrame extends ObjectDataFrame {

    /**
     * When true, determineContentSize keeps the width measured from the children instead of the
     * fixed box width.
     */
    private boolean mTapeLengthAuto = false;

    public ObjectDataSecondFrame(Map<String, Object> item,
                                 Map<String, Object> dataBindings,
                                 ObjectDataFactory factory)  {
        super(item, dataBindings, factory);

        Boolean tapeLengthAuto = (Boolean) item.get("LWTapeLengthAuto");
        if (tapeLengthAuto != null) {
            mTapeLengthAuto = tapeLengthAuto;
        }

        // a single child that is not a frame is marked as single content
        if (1 == mChildren.size()) {
            ObjectData childObject = mChildren.get(0);
            Class<?> objectClass = childObject.getClass();
            // The check compares exact classes, so only a plain ObjectDataFrame is left unmarked.
            // A lone child of any subclass, this one included, is still flagged.
            if (!objectClass.equals(ObjectDataFrame.class)) {
                childObject.isSingleContent = true;
            }
        }
    }

    /**
     * @see ObjectData#drawContent(Canvas)
     */
    @Override
    public void drawContent(Canvas canvas) {

        // The superclass draws the children first, so the white pass and the border below end up
        // on top of them.
        super.drawContent(canvas);

        BorderType borderType = getBorderType();
        if (borderType == BorderType.None) {
            return;
        }

        RectF bounds = getBounds();
        // A zero-width or zero-height frame draws no border at all.
        if (bounds.width() == 0 || bounds.height() == 0) {
            return;
        }

        float strokeWidth = getBorderWidth(getLineThickness(), getTapeWidth());

        Paint paint = new Paint();
        if (getLineStyle() == LineStyle.Dotted) {
            // Dash and gap scale with the frame height: at 100 high the dash is 100 * 5 * 0.02 =
            // 10 and the gap is 20.
            float[] intervals = {bounds.height() * 5.0f * 0.02f, bounds.height() * 5.0f * 0.04f};
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        }
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // A square cap extends each line by half the stroke past its ends, so separately drawn
        // edges close fully at the corners.
        paint.setStrokeCap(Paint.Cap.SQUARE);

        // The white pass below covers all four edges whatever the border type. A Top-only or Round
        // border therefore still blanks the children's content under the other edges.
        Paint background = new Paint();
        background.setStrokeWidth(strokeWidth);
        background.setColor(Color.WHITE);
        background.setStyle(Paint.Style.FILL);
        background.setStrokeCap(Paint.Cap.SQUARE);

        // draw white lines to get lines above existent content
        canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, background);
        canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, background);
        canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, background);
        canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, background);

        // draw real border lines
        switch (borderType)
        {
            case Square:
                canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
                canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
                canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);
                canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
                break;
            case LeftRight:
                canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
                canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
                break;
            case TopBottom:
                canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);
                canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
                break;
            case Top:
                canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);
                break;
            case Bottom:
                canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
                break;
            case Left:
                canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
                break;
            case Right:
                canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
                break;
            case Round:
                // rounding radius derived from the bounds height
                float roundRadius = bounds.height() * 0.1f;
                // A frame 80 high gets corners of radius 8.
                canvas.drawRoundRect(bounds, roundRadius, roundRadius, paint);
                break;
            // Border types not listed here leave only the white lines; None has already returned
            // above.
            default:
                break;
        }
    }

    @Override
    protected SizeF determineContentSize() {
        // Compute size of children
        SizeF size = super.determineContentSize();

        // Apply the box size
        SizeF boxSize = getContentSize();
        // Children measuring 300 x 40 in a 200 x 50 box give 200 x 50. With the automatic tape
        // length they give 300 x 50.
        if(!mTapeLengthAuto)
            size.width = boxSize.width;
        size.height = Math.max(size.height, boxSize.height);

        return size;
    }

    @Override
    protected boolean adjustsBoundsOfLastChild() {
        return false;
    }
}
