/*
 * Draws a text object. The constructor reads font size, a point value clamped to 4..100, italic,
 * bold, alignment, line break mode and typeface, each with a default. drawContent splits the
 * content into lines and picks a sizing strategy by line break mode. Each strategy starts from
 * getTextPaint, settles a text size and hands the rows to drawTextLines, which clips, rotates,
 * aligns and draws them. getTextBounds and getTextWidth both reserve room for italic skew and fake
 * bold, so measuring and drawing use the same allowances.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ObjectDataString extends ObjectData {

    /**
     * Converts a point size to pixels together with getResolution in getTextPaint.
     */
    private final static int PointPerInch = 72;
    /**
     * The skew applied for italic. Its magnitude, 0.25, is also the share of line height reserved
     * for the slant.
     */
    private final static float ItalicTextSkew = -0.25f;
    /**
     * Matches \n, \r\n or \r. String.split drops trailing empty strings, so "A\r\nB\n" yields just
     * ["A", "B"].
     */
    private final static String NewLineExpression = "\n|\r\n|\r";

    private FontSize mFontSize;
    private Float mFontPointValue;
    private boolean mIsItalic;
    private boolean mIsBold;
    private TextAlignment mTextAlignment;
    private Typeface mTypeface;
    protected LineBreakMode mLineBreakMode;

    public ObjectDataString(Map<String, Object> item, Map<String, Object> data) {

        super(item, data);

        mFontSize = Utils.getEnumValue(FontSize.class,
                (String) item.get("LWFontSize"));
        if (mFontSize == null) {
            mFontSize = FontSize.Large;
        } else if (mFontSize == FontSize.Point) {
            if (item.get("LWFontPointValue") != null) {
                // The entry must be stored as a Float; any other type makes this cast throw
                // ClassCastException.
                mFontPointValue = (Float) item.get("LWFontPointValue");
                // Clamps the value, e.g. 2 becomes 4 and 120 becomes 100. Point with no value at
                // all falls back to Large below.
                if (mFontPointValue < 4.0f) {
                    mFontPointValue = 4.0f;
                } else if (mFontPointValue > 100.0f) {
                    mFontPointValue = 100.0f;
                }
            } else {
                mFontSize = FontSize.Large;
            }
        }

        Boolean italic = (Boolean) item.get("LWFontItalic");
        if (italic != null) {
            mIsItalic = italic;
        }

        Boolean bold = (Boolean) item.get("LWFontBold");
        if (bold != null) {
            mIsBold = bold;
        }

        mTextAlignment = Utils.getEnumValue(TextAlignment.class,
                (String) item.get("LWTextAlignment"));
        if (mTextAlignment == null) {
            mTextAlignment = TextAlignment.Left;
        }

        mLineBreakMode = Utils.getEnumValue(LineBreakMode.class,
                (String) item.get("LWLineBreakMode"));
        if (mLineBreakMode == null) {
            mLineBreakMode = LineBreakMode.Reduction;
        }

        // A fixed point size never goes through the shrink loop of drawReductionText, because
        // Reduction is replaced by Clip here.
        if (mFontSize == FontSize.Point && mLineBreakMode == LineBreakMode.Reduction) {
            mLineBreakMode = LineBreakMode.Clip;
        }

        TypeFace typeFaceName = Utils.getEnumValue(TypeFace.class,
                (String) item.get("LWTypeFace"));
        if (typeFaceName == null) typeFaceName = TypeFace.DEFAULT;


        switch(typeFaceName) {
            case DEFAULT:
                mTypeface = Typeface.DEFAULT;
                break;
            case DEFAULTBOLD:
                mTypeface = Typeface.DEFAULT_BOLD;
                break;
            case MONOSPACE:
                mTypeface = Typeface.MONOSPACE;
                break;
            case SANSSERIF:
                mTypeface = Typeface.SANS_SERIF;
                break;
            case SERIF:
                mTypeface = Typeface.SERIF;
                break;
        }
    }

    /**
     * @see ObjectData#drawContent(Canvas)
     */
    @Override
    public void drawContent(Canvas canvas) {

        super.drawContent(canvas);

        RectF contentBounds = getContentBounds();

        // Bounds narrower or lower than the one-pixel minimum text size draw nothing.
        if (contentBounds.width() < getMinTextSize() ||
                contentBounds.height() < getMinTextSize()) return;

        String textValue = getStringContent();
        if (textValue == null) return;

        List<String> stringLines = Arrays.asList(textValue.split(NewLineExpression));

        // Clip and Stretch draw the same way; Stretch differs only in determineContentSize, which
        // widens the content to fit the text.
        switch (mLineBreakMode) {
            case Clip:
                drawSimpleText(canvas, stringLines);
                break;
            case Paragraph:
                drawParagraphText(canvas, stringLines);
                break;
            case Reduction:
                drawReductionText(canvas, stringLines);
                break;
            case Stretch:
                drawSimpleText(canvas, stringLines);
                break;
        }
    }

    protected final TextAlignment getTextAlignment() {
        return mTextAlignment;
    }

    protected final LineBreakMode getLineBreakMode() {
        return mLineBreakMode;
    }

    protected void setLineBreakMode(LineBreakMode mode) {
        mLineBreakMode = mode;
    }

    @Override
    protected RectF getContentBounds() {
        RectF contentBounds = getBounds();
        float boxPaddings = getBorderArea(getTapeWidth());

        // Apply box padding, limited to the corresponding bounds size
        float horizontalPadding = Math.min(boxPaddings, contentBounds.width());
        float verticalPadding = Math.min(boxPaddings, contentBounds.height());
        contentBounds.inset(horizontalPadding / 2.0f, verticalPadding / 2.0f);

        return contentBounds;
    }

    @Override
    protected SizeF determineContentSize() {
        SizeF textSize = getContentSize();

        // Widens the content to the widest line at the per-line text size that drawSimpleText
        // uses. Twice the padding plus the italic and bold allowances are added. The width never
        // drops below the stored content width.
        if (mLineBreakMode == LineBreakMode.Stretch) {
            String textValue = getStringContent();

            if (textValue != null) {
                Paint textPaint = getTextPaint();
                String[] stringLines = textValue.split(NewLineExpression);

                textPaint.setTextSize(Math.max(textPaint.getTextSize() / stringLines.length, getMinTextSize()));

                float boxPaddings = getBorderArea(getTapeWidth());
                float lineHeight = textPaint.descent() - textPaint.ascent();
                float textSkewOffset = lineHeight * getSkewOffsetRate();
                float boldEffect = 2.0f * lineHeight * getBoldOffsetRate();

                for (String line : stringLines) {
                    float lineWidth = textPaint.measureText(line) + (2 * boxPaddings) + textSkewOffset + boldEffect;
                    textSize.width = Math.max(textSize.width, lineWidth);
                }
            }
        }

        return textSize;
    }

    protected Paint getTextPaint() {
        float boxPaddings = getBorderArea(getTapeWidth());
        // Large keeps the full padded height. Medium divides it by the square root of 2 and Small
        // by 2, so 60 becomes about 42.4 or 30.
        float textHeight = getContentSize().height - boxPaddings * 2.0f;

        switch (mFontSize) {
            case Medium:
                textHeight /= 1.4142135f;
                break;
            case Small:
                textHeight /= 2.0f;
                break;
            case Point:
                if (mFontPointValue != null) {
                    // Points become pixels: 12 pt at a resolution of 360 gives 12 * 1.3333334 *
                    // 360 / 72 = 80.
                    textHeight = mFontPointValue * 1.3333334f * (float) getResolution() / (float) PointPerInch;
                }
                break;
        }

        // A non-positive height falls back to the one-pixel minimum. Otherwise the height is
        // shrunk so the font's full line height fits in it.
        textHeight = (textHeight > 0) ? getTextSize(textHeight, mIsBold, mTypeface) : getMinTextSize();

        Paint paint = new Paint();
        paint.setTextSize(textHeight);
        paint.setTextSkewX(mIsItalic ? ItalicTextSkew : 0);
        paint.setFakeBoldText(mIsBold);
        paint.setTypeface(mTypeface);

        return paint;
    }

    /**
     * Lowers the size in 2.5% steps until descent minus ascent is no more than startValue. For a
     * font whose line height is 1.17 times its size, a start of 100 takes seven steps and ends
     * near 83.8.
     */
    private float getTextSize(float startValue, boolean fakeBold, Typeface typeFace) {
        Paint textPaint = new Paint();
        textPaint.setFakeBoldText(fakeBold);
        textPaint.setTypeface(typeFace);
        float textHeight = startValue;

        textPaint.setTextSize(textHeight);
        float lineHeight = textPaint.descent() - textPaint.ascent();

        while (lineHeight > startValue) {
            textHeight = textHeight * 0.975f;
            textPaint.setTextSize(textHeight);
            lineHeight = textPaint.descent() - textPaint.ascent();
        }

        return textHeight;
    }

    private void drawSimpleText(Canvas canvas, List<String> stringLines) {
        Paint textPaint = getTextPaint();

        // Shares the height evenly between lines, e.g. 3 lines at 60 give 20, never below 1.
        // Nothing is fitted to the width; overflow is clipped in drawTextLines.
        textPaint.setTextSize(Math.max(textPaint.getTextSize() / stringLines.size(), getMinTextSize()));

        drawTextLines(canvas, stringLines, textPaint);
    }

    private void drawParagraphText(Canvas canvas, List<String> stringLines) {
        Paint textPaint = getTextPaint();
        float textHeight = textPaint.getTextSize();

        // Starts at the per-line share and shrinks in 2.5% steps while the wrapped rows are taller
        // than the bounds. The bounds are measured once, before the loop, at the starting size.
        textHeight = textHeight / (float)stringLines.size();
        textPaint.setTextSize(textHeight);

        float totalLineHeight = getParagraphTextHeight(stringLines, textPaint);

        RectF textBounds = getTextBounds(textPaint);
        float minTextSize = getMinTextSize();
        while (totalLineHeight > textBounds.height() && textHeight >= minTextSize) {
            textHeight = textHeight * 0.975f;
            textPaint.setTextSize(textHeight);
            totalLineHeight = getParagraphTextHeight(stringLines, textPaint);
        }
        // The loop can step just below the minimum before stopping, so the size is raised back to
        // 1 here.
        textPaint.setTextSize(Math.max(textHeight, minTextSize));
        List<String> wrapStringLines = splitParagraphText(stringLines, textPaint);

        drawTextLines(canvas, wrapStringLines, textPaint);
    }

    private void drawReductionText(Canvas canvas, List<String> stringLines) {
        Paint textPaint = getTextPaint();
        float textHeight = textPaint.getTextSize();

        // Like the paragraph case, but without wrapping. Shrinking continues while the line count
        // times the size is too tall or the widest line is too wide.
        textHeight = textHeight / (float)stringLines.size();
        textPaint.setTextSize(textHeight);

        SizeF textSize = getReductionTextSize(stringLines, textPaint);
        float minTextSize = getMinTextSize();
        RectF textBounds = getTextBounds(textPaint);

        while ((textSize.height > textBounds.height() ||
                textSize.width > textBounds.width()) &&
                textHeight >= minTextSize) {
            textHeight = textHeight * 0.975f;
            textPaint.setTextSize(textHeight);
            textSize = getReductionTextSize(stringLines, textPaint);
        }
        textPaint.setTextSize(Math.max(textHeight, minTextSize));

        drawTextLines(canvas, stringLines, textPaint);
    }

    private float getParagraphTextHeight(List<String> stringLines, Paint textPaint) {
        RectF textBounds = getTextBounds(textPaint);
        float totalLineHeight = 0.0f;

        for (String line : stringLines) {
            // Each pass of breakText counts one wrapped row of the text size, so a line needing
            // three rows adds three text sizes. A row holds at least one character, even when it
            // is wider than the bounds.
            int index = Math.max(textPaint.breakText(line, true, textBounds.width(), null), 1);
            totalLineHeight += textPaint.getTextSize();

            while (index < line.length()) {
                line = line.substring(index);
                index = Math.max(textPaint.breakText(line, true, textBounds.width(), null), 1);
                totalLineHeight += textPaint.getTextSize();
            }
        }

        return totalLineHeight;
    }

    private List<String> splitParagraphText(List<String> stringLines, Paint textPaint)
    {
        // Cuts each line into rows that fit the text bounds width. With three characters per row,
        // "abcdefgh" becomes "abc", "def", "gh".
        List<String> wrapStringLines = new ArrayList<String>();
        RectF textBounds = getTextBounds(textPaint);

        for (String line: stringLines)
        {
            String remainingText = line;
            int numberOfChars = Math.max(textPaint.breakText(remainingText, true, textBounds.width(), null), 1);
            // Empty lines add no rows here, although getParagraphTextHeight counts one row for
            // them. As there, a row holds at least one character.
            while (remainingText.length() > 0)
            {
                wrapStringLines.add(remainingText.substring(0, numberOfChars));

                remainingText = remainingText.substring(numberOfChars);
                numberOfChars = Math.max(textPaint.breakText(remainingText, true, textBounds.width(), null), 1);
            }
        }

        return wrapStringLines;
    }

    protected void drawTextLines(Canvas canvas, List<String> stringLines, Paint textPaint) {
        RectF textBounds = getTextBounds(textPaint);

        canvas.save();
        canvas.clipRect(getContentBounds());

        // Row pitch is the bounds height shared between rows but at least the text size. Height 90
        // with 3 rows gives 30, and taller rows spill past the clip.
        float availableLineHeight = Math.max(textBounds.height() / stringLines.size(), textPaint.getTextSize());
        // Ascent is negative, so this is the baseline-to-glyph-middle offset. Ascent -20 and
        // descent 6 give -7, and the first baseline falls at top + 15 + 7.
        float textLineHeight = ( textPaint.ascent() + textPaint.descent()) / 2.0f;
        float textRow = textBounds.top + (availableLineHeight / 2.0f) - textLineHeight;

        float maxTapeLength = getMaxTapeLength();
        // Only the degree of this size is used here.
        SizeF size = determineContentSize();

        // rotate the text
        if(size.degree != 0)
        {
            float rotation = size.degree;
            // The clip was set before the rotation, so it stays in unrotated coordinates while the
            // text turns about the centre of the text bounds.
            canvas.rotate(rotation, (textBounds.right + textBounds.left) / 2, (textBounds.top + textBounds.bottom) / 2);
        }

        for (String line : stringLines) {
            float startPosition = 0;
            // Left alignment starts at the bounds' left edge. Center and Right offset by the width
            // from getTextWidth, which includes the italic and bold allowances.
            if (mTextAlignment == TextAlignment.Center) {
                startPosition = (textBounds.width() - getTextWidth(line, textPaint)) / 2;
            } else if (mTextAlignment == TextAlignment.Right) {
                startPosition = textBounds.width() - getTextWidth(line, textPaint);
            }

            // Draw one character beyond what fits into the maximum tape length
            int count = textPaint.breakText(line, true, maxTapeLength, null);
            // If 10 of a 15-character line fit the tape length, 11 are drawn; a line that fits
            // entirely is drawn whole.
            if (count + 1 <= line.length()) count++;
            canvas.drawText(line, 0, count, textBounds.left + startPosition, textRow, textPaint);
            textRow += availableLineHeight;
        }
        canvas.restore();
    }

    protected RectF getTextBounds(Paint textPaint) {
        RectF textBounds = getContentBounds();

        if (textPaint != null) {
            // in case of italic shrink the available width
            float italicOffsetRate = getSkewOffsetRate();
            // With ascent -20 and descent 6, italic moves the left edge in by 1.5 and the right
            // edge in by 5.
            textBounds.left += (textPaint.descent() * italicOffsetRate);
            textBounds.right -= (-textPaint.ascent() * italicOffsetRate);

            // in case of bold text we shrink the width available
            float boldOffsetRate = getBoldOffsetRate();
            float boldSize = textPaint.descent() - textPaint.ascent();
            // Bold trims each side by 4% of the line height, about 1.04 for a line height of 26.
            textBounds.inset(boldSize * boldOffsetRate, 0);
        }

        return textBounds;
    }

    private SizeF getReductionTextSize(List<String> stringLines, Paint textPaint) {
        SizeF result = new SizeF();

        result.height = (textPaint.getTextSize() * stringLines.size());

        for (String line : stringLines) {
            float lineWidth = getTextWidth(line, textPaint);
            result.width = Math.max(result.width, lineWidth);
        }

        return result;
    }

    protected float getTextWidth(String text, Paint textPaint) {
        // italic and bold text need extra width
        float textHeight = textPaint.descent() - textPaint.ascent();
        float italicHeightOffset = getSkewOffsetRate() * textHeight;

        float boldWidthOffset = getBoldOffsetRate() * textHeight;

        return textPaint.measureText(text) + italicHeightOffset + boldWidthOffset;

    }

    private float getSkewOffsetRate() {
        float skewRate = Math.abs(ItalicTextSkew);
        if (!mIsItalic) skewRate = 0;
        return skewRate;
    }

    protected float getBoldOffsetRate() {
        float boldOffset = 0.04f;
        if (!mIsBold) boldOffset  = 0;
        return boldOffset;
    }

    /**
     * One pixel is the floor for every text size computed in this class.
     */
    private float getMinTextSize() {
        return 1.0f;
    }

}
