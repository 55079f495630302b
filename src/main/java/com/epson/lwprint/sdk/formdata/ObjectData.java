package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

/**
 * Content data model (abstract class)<br/>
 * Class for content data model
 *
 */
public abstract class ObjectData {

    /**
     * Content type enumeration:
     */
    public enum ContentType {

        /**
         * Base
         */
        Base,

        /**
         * Frame
         */
        Frame,

        /**
         * Text
         */
        String,

        /**
         * Vertical character string
         */
        VerticalString,

        /**
         * Image
         */
        Image,

        /**
         * 2D barcode (QR code)
         */
        QRCode,

        /**
         * 1D barcode
         */
        Barcode;
    };

    /**
     * Margin type enumeration:
     */
    public enum Margins {

        /**
         * Default
         */
        Standard,

        /**
         * Minimum margin
         */
        Minimum,

        /**
         * Large margin
         */
        Large,

        /**
         * Margin numeric value (MM)
         */
        NumberMM,

        /**
         * Margin numeric value (inch)
         */
        NumberInch

    };

    /**
     * Layout direction type
     */
    public enum LayoutDirection {

        /**
         * Horizontal
         */
        Horizontal,

        /**
         * Vertical
         */
        Vertical
    };

    /**
     * Frame Size Mode
     */
    public enum FrameSizeMode {

        /**
         * MM
         */
        MM,

        /**
         * Inch
         */
        Inch,

        /**
         * Percent
         */
        Percent
    };

    /**
     * Border type enumeration:
     */
    public enum BorderType {

        /**
         * Border none
         */
        None,

        /**
         * Square type
         */
        Square,

        /**
         * Rounded type (Unsupported at present)
         */
        Round,

        /**
         * Left/Right type
         */
        LeftRight,

        /**
         * Top/Bottom type
         */
        TopBottom,

        /**
         * Top type
         */
        Top,

        /**
         * Bottom type
         */
        Bottom,

        /**
         * Left type
         */
        Left,

        /**
         * Right type
         */
        Right
    }

    /**
     * Line style type
     */
    public enum LineStyle {

        /**
         * Solid line
         */
        Solid,

        /**
         * Dotted line
         */
        Dotted
    }

    /**
     * Frame line thickness type
     */
    public enum LineThickness {

        /**
         * Bold
         */
        Bold,

        /**
         * Standard
         */
        Standard,

        /**
         * Thin
         */
        Thin
    }


    /**
     * Content rotation type
     */
    public enum Content {

        /**
         * Rotate 0 ° （No rotation）
         */
        Rotate0,

        /**
         * Rotate 90°
         */
        Rotate90,

        /**
         * Rotate 180°
         */
        Rotate180,

        /**
         * Rotate 270°
         */
        Rotate270,

        /**
         * Rotate any angle
         */
        RotateDegree
    }

    // ///////////////////////////////////////////////// Font settings

    /**
     * Typeface type
     */
    public enum TypeFace {

        /**
         * Default
         */
        DEFAULT, DEFAULTBOLD, MONOSPACE, SANSSERIF, SERIF
    }

    /**
     * Font size type
     */
    public enum FontSize {
        /**
         * Large
         */
        Large,
        /**
         * Medium
         */
        Medium,
        /**
         * Small
         */
        Small,
        /**
         * Point designation
         */
        Point
    }

    // /////////////////////////////////////////// Text Object Property

    /**
     * Text alignment type
     */
    public enum TextAlignment {
        /**
         * Left aligned
         */
        Left,
        /**
         * Center
         */
        Center,
        /**
         * Right justified
         */
        Right
    }

    /**
     * Text wrap type
     */
    public enum LineBreakMode {
        /**
         * Crop off sentence outside
         */
        Clip,
        /**
         * Stretch or compress sentence so it can fit inside
         */
        Stretch,

        /**
         * Reduce sentence size so it can fit inside
         */
        Reduction,

        /**
         * Run new sentence as new paragraph
         */
        Paragraph
    }

    // ///////////////////////////////////////////////// Image

    /**
     * Image alignment type
     */
    public enum ImageAlignment {
        /**
         * Left aligned
         */
        Left,
        /**
         * Center
         */
        Center,

        /**
         * Right justified
         */
        Right
    }

    /**
     * Binarization method enumeration
     */
    public enum BinarizationMode {
        /**
         * Threshold
         */
        Threshold,

        /**
         * Dither
         */
        Dither,

        /**
         * Halftone
         */
        Halftone
    }

    // ///////////////////////////////////////////////// Barcode

    /**
     * Barcode type enumeration
     */
    public enum BarcodeType {
        /**
         * JAN13
         */
        JAN13,

        /**
         * JAN8
         */
        JAN8,

        /**
         * EAN13
         */
        EAN13,

        /**
         * EAN8
         */
        EAN8,

        /**
         * CODABAR
         */
        NW7,

        /**
         * ITF
         */
        ITF,

        /**
         * UPC-A
         */
        UPCA,

        /**
         * UPC-E
         */
        UPCE,

        /**
         * CODE39
         */
        CODE39,

        /**
         * CODE128
         */
        CODE128
    }

    /**
     * Barcode length enumeration
     */
    public enum BarcodeRatio {
        /**
         * Small
         */
        Small,

        /**
         * Medium
         */
        Medium,

        /**
         * Large
         */
        Large
    }

    /**
     * Barcode width enumeration
     */
    public enum BarcodeWidth {
        /**
         * Small
         */
        Small,

        /**
         * Standard
         */
        Standard,

        /**
         * Large
         */
        Large
    }

    // ///////////////////////////////////////////////// QRCode

    /**
     * QR correct quality enumeration
     */
    public enum QRCorrectQualityType {
        /**
         * Low (7%)
         */
        Low,

        /**
         * Medium (15%)
         */
        Middle,

        /**
         * Quality (25%)
         */
        Quality,

        /**
         * High (30%)
         */
        High
    }

    /**
     * QR encode data type enumeration
     */
    public enum QREncodeType {
        /**
         * Shift-JIS
         */
        ShiftJIS,

        /**
         * Windows-1252
         */
        Windows1252,

        /**
         * UTF-8
         */
        UTF8
    }

    /**
     * Draw area type
     */
    public enum DrawAreaType {
        /**
         * Usual area
         */
        Normal,

        /**
         * Extended area
         */
        Expand
    }
    
    
    /**
     * Content property definition class
     * 
     */
    public final class Consts {
        public static final String ContentID = "LWContentID";
        public static final String FrameSizeMode = "LWFrameSizeMode";
        public static final String ContentWidth = "LWContentWidth";
        public static final String ContentHeight = "LWContentHeight";
        public static final String ContentType = "LWContentType";
        public static final String Frames = "LWFrames";
        public static final String LayoutDirection = "LWLayoutDirection";
        public static final String ContentRotate = "LWContentRotate";
        public static final String ContentRotateDegreeValue = "LWContentRotateDegreeValue";
        public static final String BorderType = "LWBorderType";
        public static final String LineStyle = "LWLineStyle";
        public static final String LineThickness = "LWLineThickness";
        public static final String LengthMM = "LWLengthMM";
        public static final String LengthInch = "LWLengthInch";
        public static final String TapeLengthAuto = "LWTapeLengthAuto";
        public static final String Margins = "LWMargins";
        public static final String MarginsValue = "LWMarginsValue";
        public static final String TypeFace = "LWTypeFace";
        public static final String FontSize = "LWFontSize";
        public static final String FontPointValue = "LWFontPointValue";
        public static final String FontBold = "LWFontBold";
        public static final String FontItalic = "LWFontItalic";
        public static final String TextAlignment = "LWTextAlignment";
        public static final String LineBreakMode = "LWLineBreakMode";
        public static final String ImageAlignment = "LWImageAlignment";
        public static final String BinarizationMode = "LWBinarizationMode";
        public static final String BinarizationThreshold = "LWBinarizationThreshold";
        public static final String QRCodeSize = "LWQRCodeSize";
        public static final String QRCorrectQualityType = "LWQRCorrectQualityType";
        public static final String QREncodeType = "LWQREncodeType";
        public static final String QRCodeSizeStandard = "LWQRCodeSizeStandard";
        public static final String QRCodeSizeLarge = "LWQRCodeSizeLarge";
        public static final String BarcodeType = "LWBarcodeType";
        public static final String BarcodeRatio = "LWBarcodeRatio";
        public static final String BarcodeCheckDigit = "LWBarcodeCheckDigit";
        public static final String BarcodeWidth = "LWBarcodeWidth";
        public static final String BarcodeShowText = "LWBarcodeShowText";
        public static final String BarcodeStretch = "LWBarcodeStretch";
        public static final String Font = "LWFont";
        public static final String ObjectParameterResolution = "ObjectParameterResolution";
        public static final String ObjectParameterTapeWidth = "ObjectParameterTapeWidth";
        public static final String ObjectParameterModelNumber = "ObjectParameterModelNumber";
        public static final String ObjectParameterShowFrame = "ObjectParameterShowFrame";
        public static final String ObjectParameterSizeMode = "ObjectParameterSizeMode";
        public static final String ObjectParameterBaseWidth = "ObjectParameterBaseWidth";
        public static final String ObjectParameterBaseHeight = "ObjectParameterBaseHeight";
        public static final String ObjectParameterMaxX = "ObjectParameterMaxX";
        public static final String ObjectParameterTapeLengthAuto = "ObjectParameterTapeLengthAuto";

        private Consts() {
            ;
        }
    }//class Consts
    
    
    protected class SizeF {
        public float width  = 0;
        public float height = 0;
        public int degree  = 0;

        public SizeF() {
        }

        public SizeF(SizeF original) {
            width = original.width;
            height = original.height;
            degree = original.degree;
        }
    }

    protected DrawAreaType drawAreaType;

    /**
     * Definition of whether this object tree is based on Frame with empty BorderType 
     * and one content is placed.
     */
    protected boolean isSingleContent;

    private Content mContent;
    private int mResolution;
    private String mContentID;
    private FrameSizeMode mFrameSizeMode;
    protected SizeF mContentSize;
    private SizeF mDeterminedSize;
    private RectF mBounds;
    private int mCurrentPage;
    private float mMaxX;
    private BorderType mBorderType;
    protected LineThickness mLineThickness;
    private LineStyle mLineStyle;
    private int mModelNumber;
    private LWPrintDataProvider mDataProvider;
	protected int mTapeWidth;
	private boolean mShowFrame = true;

    /**
     * Initialization method for object data
     *
     * @param configuration
     *            Set the setting information to generate the object.
     * @param parameters
     *            Set the system information other than the configuration.
     */
    public ObjectData(final Map<String, Object> configuration, final Map<String, Object> parameters) {

		// These three parameters are unboxed to int, so a missing key throws NullPointerException.
		// A value of the wrong type throws ClassCastException.
		mResolution = (Integer) parameters.get(Consts.ObjectParameterResolution);
		mTapeWidth = (Integer) parameters.get(Consts.ObjectParameterTapeWidth);
		mModelNumber = (Integer) parameters.get(Consts.ObjectParameterModelNumber);

		Boolean isShowFrame = (Boolean) parameters.get(Consts.ObjectParameterShowFrame);
		if (isShowFrame != null) {
			mShowFrame = isShowFrame;
		}

        mContentID = (String) configuration.get(Consts.ContentID);

		// A size mode passed in the parameters takes precedence over the configuration. If neither
		// gives a usable value, the mode defaults to MM.
		FrameSizeMode fsMode = (FrameSizeMode) parameters.get(Consts.ObjectParameterSizeMode);
		if (fsMode != null) {
			mFrameSizeMode = fsMode;
		} else {
			mFrameSizeMode = Utils.getEnumValue(FrameSizeMode.class, (String) configuration.get(Consts.FrameSizeMode));
			if (mFrameSizeMode == null) {
				mFrameSizeMode = FrameSizeMode.MM;
			}
		}

		mBorderType = Utils.getEnumValue(BorderType.class, (String) configuration.get(Consts.BorderType));
        if(mBorderType == null) mBorderType = BorderType.None;
		// A frame with no border may draw into the extended area. Any visible border keeps drawing
		// in the normal area.
		if((mBorderType == BorderType.None)){
	        drawAreaType = DrawAreaType.Expand;

		} else {
	        drawAreaType = DrawAreaType.Normal;
		}
        isSingleContent = false;
		mLineStyle = Utils.getEnumValue(LineStyle.class, (String) configuration.get(Consts.LineStyle));
		if(mLineStyle == null) mLineStyle = LineStyle.Solid;
		mLineThickness = Utils.getEnumValue(LineThickness.class, (String) configuration.get(Consts.LineThickness));
		if(mLineThickness == null) mLineThickness = LineThickness.Standard;

        // Size
        // A side that is not specified falls back to the base size given in the parameters
        mContentSize = new SizeF();
        Float contentWidthValue = (Float) configuration.get(Consts.ContentWidth);
        Float baseWidth = (Float) parameters.get(Consts.ObjectParameterBaseWidth);
		// A missing base size counts as 0, so in Percent mode that side also resolves to 0.
		if (baseWidth == null)
			baseWidth = 0f;

		if (contentWidthValue == null)
			mContentSize.width = baseWidth;
		else
			mContentSize.width = calcDeviceUnit(contentWidthValue, baseWidth);

        Float contentHeightValue = (Float) configuration.get(Consts.ContentHeight);
        Float baseHeight = (Float) parameters.get(Consts.ObjectParameterBaseHeight);
		if (baseHeight == null)
			baseHeight = 0f;
		if (contentHeightValue == null)
			mContentSize.height = baseHeight;
		else
			mContentSize.height = calcDeviceUnit(contentHeightValue, baseHeight);

        // Content rotation
        String contentRotate = (String) configuration.get(Consts.ContentRotate);
        // The arbitrary angle is only used when the rotation is RotateDegree. It is truncated to
        // an int, and anything outside 0 to 359 falls back to 0.
        Float rotateDegreeValue = (Float) configuration.get(Consts.ContentRotateDegreeValue);
        int rotateDegree = 0;

		if (rotateDegreeValue != null) {
			rotateDegree = rotateDegreeValue.intValue();
        }

        mContent = Utils.getEnumValue(Content.class, contentRotate);
        if(mContent == null) mContent = Content.Rotate0;

        switch (mContent) {
        case Rotate0:
        	mContentSize.degree = 0;
        	break;
        case Rotate90:
        	mContentSize.degree = 90;
        	break;
        case Rotate180:
        	mContentSize.degree = 180;
        	break;
        case Rotate270:
        	mContentSize.degree = 270;
        	break;
        case RotateDegree:
			if ((rotateDegree >= 0) && (rotateDegree < 360)) {
        		mContentSize.degree = rotateDegree;
        	} else {
	        	mContentSize.degree = 0;
			}
			break;
        default:
        	mContentSize.degree = 0;
        	break;
        }
    }



    /**
     * Draw all data
     *
     * @param canvas
     *            Canvas for drawing
     */
	public void drawContent(Canvas canvas) {

		// No frame is drawn when frames are hidden, when the border is None, or when it is Round,
		// which is unsupported.
		if ((!mShowFrame) || (mBorderType == BorderType.None) || (mBorderType == BorderType.Round))
			return;

        // Frame
		RectF bounds = mBounds;
        // Drawing is skipped for an empty area. mBounds must be set through setBounds before this
        // runs, or it is null here.
        if ((bounds.width() == 0) || (bounds.height() == 0)) {
        	return;
        }
        
		float lineWidth = getBorderWidth(mLineThickness, mTapeWidth);

		Paint paint = new Paint();
		paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The square cap extends each line end by half the stroke width, so the corners of
        // adjacent sides meet fully.
        paint.setStrokeCap(Paint.Cap.SQUARE);
        
		// This white fill paint is prepared here but none of the drawing paths below use it.
		Paint clearPaint = new Paint();
		clearPaint.setStrokeWidth(lineWidth);
		clearPaint.setColor(Color.WHITE);
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setStrokeCap(Paint.Cap.SQUARE);
		

        switch (mBorderType) {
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
		default:
			break;
        }

    }

    /**
     * Set meaured value
     *
     * @param bounds
     *            Content drawing area
     */
    protected void setBounds(final RectF bounds) {
        // The bounds are copied in, so later changes to the caller's rectangle do not move this
        // content.
        mBounds = new RectF(bounds);
    }

    /**
     * Set page
     *
     * @param page
     *            0-origin page number
     */
    public void setPage(final int page) {
        mCurrentPage = page;

        // Recalculate the content size for the new page
        mDeterminedSize = determineContentSize();
    }

    /**
     * Set data provider
     *
     * @param dataProvider
     *            Data provider
     */
    public final void setDataProvider(final LWPrintDataProvider dataProvider) {
    	mDataProvider = dataProvider;
    }

    /**
     * Obtain content ID
     *
     * @return Content ID
     */
    protected final String getContentID() {
        return mContentID;
    }

    /**
     * Obtain bounds
     *
     * @return Content drawing area
     */
    protected final RectF getBounds() {
        // Returns a copy so callers may inset or offset it freely.
        return new RectF(mBounds);
    }

    /**
     * Obtain frame size mode
     *
     * @return Frame size mode
     */
    protected final FrameSizeMode getFrameSizeMode() {
        return mFrameSizeMode;
    }

    /**
     * Obtain frame border type
     *
     * @return Frame border type
     */
    protected final BorderType getBorderType() {
        return mBorderType;
    }

    /**
     * Obtain line style
     *
     * @return Line style
     */
    protected final LineStyle getLineStyle() {
        return mLineStyle;
    }

    /**
     * Obtain line thickness
     *
     * @return Line thickness
     */
    protected final LineThickness getLineThickness() {
        return mLineThickness;
    }

    /**
     * Obtain content rotation
     *
     * @return Content rotation
     */
    protected final Content getContentRotate() {
        return mContent;
    }

    /**
     * Obtain tape width
     *
     * @return Tape width
     */
    protected final int getTapeWidth() {
		return mTapeWidth;
    }

    /**
     * Obtain print resolution
     * @return resolution (dpi)
     */
    protected final int getResolution() {
		return mResolution;
    }
    /**
     * Obtain content size
     *
     * @return Content size
     */
    protected final SizeF getContentSize() {
        // Returns a copy so callers cannot change the stored size.
        return new SizeF(mContentSize);
    }

    /**
     * Obtain determine content size
     *
     * @return Determine content size
     */
    protected final SizeF getDeterminedContentSize() {
        return new SizeF(mDeterminedSize);
    }

    /**
     * Determine content size method
     *
     * @return Determine content size
     */
    protected abstract SizeF determineContentSize();

    /**
     * Determine to show frame or not method
     *
     * @return If true is returned, display the frame
     */
    protected final boolean shouldShowFrame(){
		return mShowFrame;
    }

    /**
     * Obtain maximum x of content
     *
     * @return Maximum x
     */
    protected float getMaxX() {
        return mMaxX;
    }
    
    /**
     * Obtain printer model number
	 * @return Printer model number
     */
	protected final int getModelNumber()
	{
		return mModelNumber;
	}

    /**
     * Obtain string content
     *
     * @return Text content
     */
    protected final String getStringContent() {

        String stringContent = null;
		if (mDataProvider != null) {
			// Content is looked up by content ID and the current page. It is null when no provider
			// is set.
			stringContent = mDataProvider.getStringContentData(getContentID(), getPage());
        }

        return stringContent;
    }

    /**
     * Obtain Bitmap content
     *
     * @return Image content
     */
    protected final Bitmap getBitmapContent() {
        Bitmap bitmapContent = null;
		if (mDataProvider != null) {
			bitmapContent = mDataProvider.getBitmapContentData(getContentID(), getPage());
        }
        return bitmapContent;
    }

    /**
     * Obtain currently displayed page
     *
     * @return 0-origin page number
     */
    protected final int getPage() {
        return mCurrentPage;
    }

    /**
     * Convert configuration unit to device unit
     *
     * @param value
     *            Value stored in configuration
     * @param baseSize
     *            Base size when the frame size mode is percent
     * @return Value in device unit
     */
	private final float calcDeviceUnit(final float value, final float baseSize) {

        float rValue = value;

		// MM values are converted to inches and then to dots. For example, 25.4 mm at 180 dpi
		// gives 180 dots.
		if (mFrameSizeMode == FrameSizeMode.MM) {
			rValue = rValue / 25.4f;
			rValue = rValue * mResolution;
		} else if (mFrameSizeMode == FrameSizeMode.Inch) {
			rValue = rValue * mResolution;
		} else if (mFrameSizeMode == FrameSizeMode.Percent) {
			// In Percent mode a zero base always yields 0, and a zero value means 100 percent of
			// the base. For example, 50 percent of a 200-dot base gives 100 dots.
			if (baseSize == 0) {
				rValue = 0;
			} else if (rValue == 0) {
				rValue = baseSize;
			} else {
				rValue = rValue * (baseSize / 100);
			}
        }
        // If the frame size mode were null, the value would be returned unconverted. The
        // constructor always sets a mode, so this does not happen after construction.
        return rValue;
    }

	protected final float getBorderWidth(LineThickness lineThickness, int tapeWidth) {

		// Base stroke width is one thirty-eighth of the printable size for this tape, never below
		// 2 dots. For example, 380 printable dots give 10; Bold multiplies by 1.4142135 and rounds
		// to 14, Thin divides and rounds to 7, Standard rounds to 10.
		float lineWidth = Math.max(LWPrintProductInformation.getPrintableSize(tapeWidth, mResolution, mModelNumber) / 38.0f, 2.0f);

        // Any thickness other than Thin, Bold or Standard would keep the unrounded base width,
        // because no case here rounds it.
        switch (lineThickness) {
        case Thin:
        	lineWidth /= 1.4142135f;
        	lineWidth = Math.round(lineWidth);
			break;
		case Bold:
			lineWidth *= 1.4142135f;
			lineWidth = Math.round(lineWidth);
			break;
		case Standard:
			lineWidth = Math.round(lineWidth);
			break;
        }

		return lineWidth;
	}

	protected float getBorderArea(int tapeWidth) {

		// The reserved border space is always sized from Bold, whatever the actual thickness, so
		// content placement does not change when the thickness setting changes.
		float space = getBorderWidth(LineThickness.Bold, tapeWidth);
		// In an Expand area only half the stroke is reserved. A single borderless content gets a
		// negative value, so the content bounds grow outward by half a bold stroke instead of
		// shrinking.
		if (drawAreaType == DrawAreaType.Expand){
			if (isSingleContent) {
				space = -space/2;
				
			} else {
				space = space/2;
				
			}
		}
		return space;
	}

	protected void setParentDrawAreaType(DrawAreaType parentDrawAreaType){
		// Only an Expand area ever adopts the parent's type. A Normal area stays Normal even under
		// an Expand parent.
		if (parentDrawAreaType != drawAreaType){
			if (drawAreaType != DrawAreaType.Normal) {
				drawAreaType = parentDrawAreaType;
				
			}
			
		}

    }

	/**
     * Obtain maximum length that tape can use on the current printer
     *
     * @return maximum (unit: dot)
     */
	protected final float getMaxTapeLength()
	{
		//Unit: inch -> dot
		return (float)39.37008 * getResolution();
	}
    
    /**
     * Obtain minimum length that tape can use on the current printer
     *
     * @return minimum (unit: dot)
     */
	protected final float getMinTapeLength()
	{
		//Unit: inch -> dot
		return (float)0.39370078 * getResolution();
	}

	protected RectF getContentBounds() {

		RectF contentBounds = getBounds();
		float boundsPadding = getBorderArea(getTapeWidth());
		// Each inset is capped at the current width or height so a large padding cannot invert the
		// rectangle. Negative padding passes through the cap unchanged and enlarges the bounds.
		contentBounds.inset(Math.min(boundsPadding, contentBounds.width()), Math.min(boundsPadding, contentBounds.height()));

		return contentBounds;
	}
}//class ObjectData
