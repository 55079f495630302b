package com.epson.lwprint.sdk;

import android.graphics.Canvas;

import com.epson.lwprint.sdk.formdata.ObjectDataTopFrame;
import com.epson.lwprint.sdk.formdata.PlistParser;

import java.util.HashMap;
import java.util.Map;

/**
 * This class performs drawing of the form data supplied by an
 * {@link LWPrintDataProvider}.
 */
public class LWPrintFormDraw extends LWPrintDraw {
	
	private LWPrintDataProvider mDataProvider;
	
	private ObjectDataTopFrame mTopFrame;
	
	private int mResolution;
	private int mTapeWidth;
	private int mModelNumber;

    // page currently set on the top frame, -1 before the first page
    private int mCurrentPage = -1;

	/**
	 * Constructor 
	 * @param dataProvider provider to feed the printing class with the print data
	 */
	public LWPrintFormDraw(LWPrintDataProvider dataProvider) {
		
		mDataProvider = dataProvider;
		
		// create frame data
		mTopFrame = null;
		
	}
    /**
     * Gets the resolution data used during printing for the corresponding model
     * @return Resolution used by the current model
     */
	public int getResolution() {
		return mResolution;
	}

    /**
     * Sets the resolution to use
     * @param resolution 
     */
	public void setResolution(int resolution) {
		mResolution = resolution;
	}

    /**
     * Gets the tape width used
     * @return numeric value of the width of the tape used.
     */
	public int getTapeWidth() {
		return mTapeWidth;
	}

	/**
	 * Sets the tape width used
	 * @param tapeWidth tape width value 
	 */
	public void setTapeWidth(int tapeWidth) {
		mTapeWidth = tapeWidth;
	}

	/**
	 * Gets the model number (integer) of the connected printer
	 * @return model number
	 */
	public int getModelNumber() {
		return mModelNumber;
	}

	/**
	 * Sets the model number of the connected printer
	 * @param modelNumber integer value of the model 
	 */
	public void setModelNumber(int modelNumber) {
		mModelNumber = modelNumber;
	}

	@Override
	public void beginJob() {
		if (mDataProvider != null) {
			mDataProvider.startOfPrint();
		}
        // Reset to -1 so the first drawContent never matches a page left from an earlier job.
        mCurrentPage = -1;
	}

	@Override
	public void endJob() {
		if (mDataProvider != null) {
			mDataProvider.endOfPrint();
		}
	}

	@Override
	public void beginPage(int pageNumber) {
		Object formData;

		if (mDataProvider == null) {
			// error!
			return;
		}
		
		// startPage is called before parsing, so the provider sees startPage even for a page whose
		// form data later fails to parse.
		mDataProvider.startPage();
		
		// parse object-tree from the form data of current page.
		formData = PlistParser.parse(mDataProvider.getFormDataForPage(pageNumber), false);
		// On a parse failure mTopFrame stays null, so the content size queries return 0 and
		// drawContent draws nothing for this page.
		if (formData == null) {
			// parse error.
			LWPrintLogger.d("Print SDK error!", "InputStream of the form data is incorrect.");
			return;
		}
		if (formData instanceof Map<?, ?> == false) {
			// incorrect data format. root dictionary-object required.
			LWPrintLogger.d("Print SDK error!", "the root object of the form data is not \"Map\".");
			return;
		}
		
		// create TopFrame instance.
		// definition of class-instance for frame.
		Map<String,Object> sdkParameters = new HashMap<String,Object>();
		
		// store values of resolution tapewidth, model number
		sdkParameters.put("ObjectParameterResolution", mResolution);
		sdkParameters.put("ObjectParameterTapeWidth", mTapeWidth);
		sdkParameters.put("ObjectParameterModelNumber", mModelNumber);
		
		// create ObjectDataTopFrame to be used for performing drawing
		mTopFrame = new ObjectDataTopFrame((Map<String,Object>) formData, sdkParameters, mDataProvider);

		// store current page-number.
		mCurrentPage = pageNumber;
		mTopFrame.setPage(mCurrentPage);

		
	}

	@Override
	public void endPage() {
		if (mDataProvider != null) {
			mDataProvider.endPage();
		}
		// The frame is dropped after each page; size queries made between pages return 0.
		mTopFrame = null;
	}

	@Override
	public int getNumberOfPages() {
		if (mDataProvider != null) {
			return mDataProvider.getNumberOfPages();
		}
		return 0;
	}

	@Override
	public int getContentWidthForPage(int pageNumber) {
		int contentWidth = 0;
		if (mTopFrame != null) {
			// Each size query moves the frame to the requested page but does not update
			// mCurrentPage, so the next drawContent compares against a page the frame may no
			// longer show.
			mTopFrame.setPage(pageNumber);
			contentWidth = (int)(mTopFrame.getCurrentBounds().width());
		}
		
		return contentWidth;
	}

	@Override
	public int getContentHeightForPage(int pageNumber) {
		int contentHeight = 0;
		if (mTopFrame != null) {
			mTopFrame.setPage(pageNumber);
			contentHeight = (int)(mTopFrame.getCurrentBounds().height());
		}
		
		return contentHeight;
	}
	
	@Override
	public int getContentMarginForPage(int pageNumber) {
		int marginValue = 0;
		if (mTopFrame != null) {
			mTopFrame.setPage(pageNumber);
			marginValue = (int)(mTopFrame.getMarginsValue());
		}
		
		return marginValue;
	}

	@Override
	public void drawContent(Canvas canvas, int pageNumber) {
		
		if (mTopFrame == null) {
			return;
		}

		// move to the page which specified by parameter value "pageNumber".
		if (pageNumber != mCurrentPage) {
			mTopFrame.setPage(pageNumber);
			mCurrentPage = pageNumber;
		}

		// content drawing.
		mTopFrame.drawContent(canvas);
		
	}

}
