package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.util.Map;

/**
 * Class for content data model of image data type ({@link ObjectData.ContentType#Image})
 *
 */
public class ObjectDataImage extends ObjectData {

	private ObjectData.BinarizationMode mBinarizationMode = ObjectData.BinarizationMode.Threshold;
	private ObjectData.ImageAlignment mAlignment = ObjectData.ImageAlignment.Left;
    private int mThreshold = 128;

	/**
	 * Initialization method for an object of this model
	 * 
	 * @param configuration
	 *            Set the setting information to generate the object.
	 * @param parameters
	 *            Set the system information other than the configuration.
	 */
	public ObjectDataImage(Map<String, Object> configuration, Map<String, Object> parameters) {
		super(configuration, parameters);

    	//Set binarization mode
		String binarizationMode = (String) configuration.get(Consts.BinarizationMode);
		if (binarizationMode != null) {
			// An unrecognised name may leave the mode null, and the switch in drawContent would
			// then throw.
			mBinarizationMode = Utils.getEnumValue(ObjectData.BinarizationMode.class, binarizationMode);
		}

		// The threshold is only read in Threshold mode. It is truncated to an int and defaults to
		// 128.
		if (mBinarizationMode == ObjectData.BinarizationMode.Threshold) {
			Float thresholdValue = (Float) configuration.get(Consts.BinarizationThreshold);
			if (thresholdValue != null) {
				mThreshold = thresholdValue.intValue();
			}

		}

    	//Set image alignment
		String imageAlignment = (String) configuration.get(Consts.ImageAlignment);
		if (imageAlignment != null) {
			mAlignment = Utils.getEnumValue(ObjectData.ImageAlignment.class, imageAlignment);
		}
    }

    /**
     * Drawing method for image content data type
     * 
     * @see ObjectData#drawContent(Canvas)
     */
	@Override
	public void drawContent(Canvas canvas) {
		// The frame is drawn first and outside the clip, so the border is not cut off by the
		// content bounds.
		super.drawContent(canvas);

		// Saving here pairs with the restore at the end, which undoes both the clip and any
		// rotation.
		canvas.save();

		RectF contentBounds = getContentBounds();
		// draw area
		canvas.clipRect(contentBounds);

		//Consider the margin
		float margin = getBounds().height() * 0.05f;
        
		// Apply margins
        contentBounds.inset(margin, margin);

        Bitmap bitmapContent = getBitmapContent();

        if (bitmapContent != null) {

        	//image for matrix (conversion)
        	Matrix matrix = new Matrix();
        	
        	//size of image
    		RectF bitmapRect = new RectF(0, 0, bitmapContent.getWidth(), bitmapContent.getHeight());
    		
    		//Calculator of image size
    		matrix.setRectToRect(bitmapRect, contentBounds, Matrix.ScaleToFit.CENTER);
    		//Convert size (map the image rectangle to obtain the scaled size)
    		matrix.mapRect(bitmapRect);
    		// The size is rounded to the nearest whole dot. For example, 99.6 by 50.4 becomes 100
    		// by 50.
    		int dstWidth = (int)(bitmapRect.width() + 0.5f);
    		int dstHeight = (int)(bitmapRect.height() + 0.5f);
    		
    		//Binary bitmap (buffer)
    		Bitmap binaryBitmap = null;

    		switch (mBinarizationMode) {
    		case Dither:
    			binaryBitmap = LWPrintBitmapBinarizer.convertByDither(bitmapContent, dstWidth, dstHeight, Color.BLACK);
    			break;
    		case Halftone:
    			binaryBitmap = LWPrintBitmapBinarizer.convertByScreen(bitmapContent, dstWidth, dstHeight, Color.BLACK);
    			break;
    		case Threshold:
    			binaryBitmap = LWPrintBitmapBinarizer.convertByThreshold(bitmapContent, dstWidth, dstHeight, Color.BLACK, mThreshold);
    			break;
    		}
    		
    		if(binaryBitmap != null){
    	        RectF dstRectF = new RectF();
    			dstRectF.left = contentBounds.left;
    			// The image is centered vertically. Its horizontal position starts at the left
    			// edge and is then shifted according to the alignment.
    			dstRectF.top = contentBounds.top + (contentBounds.height() - binaryBitmap.getHeight()) / 2;
    			dstRectF.right = dstRectF.left + binaryBitmap.getWidth();
    			dstRectF.bottom = dstRectF.top + binaryBitmap.getHeight();

	        switch(mAlignment) {
	        	case Center:
	                dstRectF.offset((contentBounds.width() - binaryBitmap.getWidth())  / 2, 0);
	        		break;
	        	case Right:
	        		dstRectF.offset(contentBounds.width() - binaryBitmap.getWidth(), 0);
	        		break;
						default:
							break;
	        	}
	 
				Rect srcRect = new Rect(0, 0, binaryBitmap.getWidth(), binaryBitmap.getHeight());
	 
	        Paint paint = new Paint();
	        // Anti-aliasing is turned off so the binarized pixels stay purely black or white.
	        paint.setAntiAlias(false);
	 
	        SizeF sizeInfo = determineContentSize();

			// The image is rotated about its own center, after the clip was set, so a rotated
			// image is still clipped to the content bounds.
			if (sizeInfo.degree != 0) {
	            float pivotX = (dstRectF.right + dstRectF.left) / 2;
	            float pivotY = (dstRectF.top + dstRectF.bottom) / 2;
				canvas.rotate(sizeInfo.degree, pivotX, pivotY);
			}
			
	        canvas.drawBitmap(binaryBitmap, srcRect, dstRectF, paint);
	        
    		}
        }
        
        canvas.restore();
	}

	/**
     * Method for identifying content data size
     * 
     * @see ObjectData#determineContentSize()
     */
	@Override
	protected SizeF determineContentSize() {

    	return getContentSize();
    }

}//class ObjectDataImage
