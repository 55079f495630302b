package com.gartetec.mxpmobile.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gartetec.mxpmobile.Util.Helper;

/**
 * Drawn over the camera preview: a frame (the barcode/face target, dimming what lies outside it, or the
 * detected MRZ region), the recognizer's processed image inside that frame, and the passport outline
 * with its MRZ band. Setters may be called from any thread; redraw() posts the drawing.
 */
public class Overlay extends View {

    // A TD3 passport page is 125 x 88 mm; its MRZ zone is the bottom 23.2 mm, given some slack here.
    private static final double PASSPORT_RATIO = 125.0 / 88.0;
    /**
     * Part of the outline's width covered by the MRZ band: the right side, or the left side when
     * rotated.
     */
    private static final double MRZ_BAND = 0.35;
    /**
     * Space kept free on each side of the outline, as a fraction of the view's width and height.
     */
    private static final double PASSPORT_MARGIN = 0.05;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint bandPaint = new Paint();

    /**
     * Volatile because the setters may run on any thread while onDraw reads these on the UI
     * thread.
     */
    private volatile Helper.Rectangle rectangle = null;
    private volatile boolean dimOutside = false;
    private volatile Bitmap bitmap = null;
    private volatile boolean passport = false;
    private volatile boolean passportRotated = false;

    public Overlay(Context context) {super(context);init();}
    public Overlay(Context context, AttributeSet attrs) {super(context, attrs);init();}
    public Overlay(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);init();}

    private void init() {
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        maskPaint.setColor(Color.argb(128, 0, 0, 0));
        bandPaint.setColor(Color.argb(64, 255, 255, 255));
    }

    public void reset() {
        rectangle = null;
        dimOutside = false;
        bitmap = null;
        passport = false;
        redraw();
    }

    /** The frame in screen pixels (null: none); dimOutside darkens everything around it. */
    public void setRectangle(Helper.Rectangle rectangle, boolean dimOutside) {
        // Nothing changes on screen until redraw() is called.
        this.rectangle = rectangle;
        this.dimOutside = dimOutside;
    }

    /** Drawn stretched into the frame set by setRectangle. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The passport outline; rotated puts the MRZ band on the left instead of the right. */
    public void drawPassport(boolean draw, boolean rotated) {
        passport = draw;
        passportRotated = rotated;
    }

    public void redraw() {
        postInvalidate();
    }

    /**
     * The fraction of the frame's width, from the MRZ side, in which PassportOCR looks for the MRZ:
     * up to the inner edge of the drawn band. 1 (everywhere) when no outline is drawn.
     */
    public double getMRZDetectionArea() {
        RectF outline = passportOutline();
        if (outline == null)
            return 1;
        double band = outline.width() * MRZ_BAND;
        double fromEdge = passportRotated ? outline.left : getWidth() - outline.right;
        // Example: a 1000 px wide view gives an outline 900 px wide from 50 to 950, and a band of
        // 315 px. That gives (50 + 315) / 1000 = 0.365.
        return Math.min(1.0, (fromEdge + band) / getWidth());
    }

    private RectF passportOutline() {
        int width = getWidth(), height = getHeight();
        // Before layout the size is 0. Returning null here also keeps getMRZDetectionArea from
        // dividing by a zero width.
        if (!passport || width == 0 || height == 0)
            return null;
        // The page stands upright on the portrait screen: its long side runs down the screen.
        double w = width * (1 - 2 * PASSPORT_MARGIN);
        // Example: a 1000 px width gives w = 900 and h ≈ 1278, which fits if the height is at
        // least about 1420.
        double h = w * PASSPORT_RATIO;
        // On a short screen the height limits the outline, and the width is derived from it so the
        // page ratio still holds.
        if (h > height * (1 - 2 * PASSPORT_MARGIN)) {
            h = height * (1 - 2 * PASSPORT_MARGIN);
            w = h / PASSPORT_RATIO;
        }
        float left = (float) ((width - w) / 2), top = (float) ((height - h) / 2);
        return new RectF(left, top, left + (float) w, top + (float) h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF outline = passportOutline();
        if (outline != null) {
            float band = (float) (outline.width() * MRZ_BAND);
            RectF mrz = passportRotated
                    ? new RectF(outline.left, outline.top, outline.left + band, outline.bottom)
                    : new RectF(outline.right - band, outline.top, outline.right, outline.bottom);
            canvas.drawRect(mrz, bandPaint);
            canvas.drawRoundRect(outline, 16, 16, framePaint);
        }

        // Read once into a local, so a setter running during the draw cannot turn it null between
        // the check and the use.
        Helper.Rectangle r = rectangle;
        if (r == null)
            return;
        RectF frame = new RectF((float) r.position.x, (float) r.position.y,
                (float) (r.position.x + r.size.width), (float) (r.position.y + r.size.height));

        if (dimOutside) {
            Path mask = new Path();
            // With even-odd filling, the area inside both rectangles (the frame) stays unpainted,
            // so only the outside darkens.
            mask.setFillType(Path.FillType.EVEN_ODD);
            mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mask.addRect(frame, Path.Direction.CW);
            canvas.drawPath(mask, maskPaint);
        }

        Bitmap b = bitmap;
        if (b != null)
            canvas.drawBitmap(b, null, frame, null);

        canvas.drawRect(frame, framePaint);
    }
}
