package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;
import java.util.Map;

/**
 * Class for content data model of vertical text ({@link ObjectData.ContentType#VerticalString})<br>
 * Characters run from top to bottom, and the lines stand as columns from right to left. The text
 * alignment places a column at the top, middle or bottom.
 */
public class ObjectDataVerticalString extends ObjectDataString {

    public ObjectDataVerticalString(Map<String, Object> item, Map<String, Object> data) {
        super(item, data);

        // Stretch widens lines along the tape, which runs across vertical lines: they are clipped
        if (getLineBreakMode() == LineBreakMode.Stretch) {
            setLineBreakMode(LineBreakMode.Clip);
        }
    }

    /**
     * Columns run along the content's height and stand side by side across its width, so the
     * bounds the text is measured against are those of the content turned a quarter.
     */
    @Override
    protected RectF getTextBounds(Paint textPaint) {
        RectF bounds = getContentBounds();
        // A 40 x 100 content gives text bounds 100 wide and 40 high from the same top-left corner.
        return new RectF(bounds.left, bounds.top, bounds.left + bounds.height(), bounds.top + bounds.width());
    }

    /**
     * @return the length of the column: one line height per character
     */
    @Override
    protected float getTextWidth(String text, Paint textPaint) {
        // Counts code points, so a surrogate pair takes one cell: "AB" with a line height of 12
        // gives 24.
        return text.codePointCount(0, text.length()) * (textPaint.descent() - textPaint.ascent());
    }

    @Override
    protected void drawTextLines(Canvas canvas, List<String> stringLines, Paint textPaint) {
        RectF bounds = getContentBounds();

        canvas.save();
        canvas.clipRect(bounds);

        SizeF size = determineContentSize();
        if (size.degree != 0) {
            canvas.rotate(size.degree, bounds.centerX(), bounds.centerY());
        }

        float charHeight = textPaint.descent() - textPaint.ascent();
        // Columns share the width evenly but are never narrower than the text size; with too many
        // lines the leftmost columns fall outside the clip.
        float columnWidth = Math.max(bounds.width() / stringLines.size(), textPaint.getTextSize());
        float x = bounds.right - columnWidth / 2.0f;
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (String line : stringLines) {
            float y = bounds.top;
            float length = getTextWidth(line, textPaint);
            if (getTextAlignment() == TextAlignment.Center) {
                // Example: in a 100-high area a column of 3 characters of 12 each starts at top +
                // 32.
                y += (bounds.height() - length) / 2.0f;
            } else if (getTextAlignment() == TextAlignment.Right) {
                y += bounds.height() - length;
            }
            for (int i = 0; i < line.length(); ) {
                int next = line.offsetByCodePoints(i, 1);
                // One code point at a time so a surrogate pair is never split; the baseline is y
                // minus ascent, which puts the glyph's top at y.
                canvas.drawText(line, i, next, x, y - textPaint.ascent(), textPaint);
                y += charHeight;
                i = next;
            }
            x -= columnWidth;
        }
        canvas.restore();
    }
}
