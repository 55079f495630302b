package com.epson.lwprint.sdk;

import android.content.Context;
import android.util.Log;

import com.epson.lwprint.sdk.android.androidcore.PrintController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The LWPrint class manages the print operation from Android device to label printers.
 * 
 */
public class LWPrint {

	private final String TAG = this.getClass().getSimpleName();		// for debug

    static {
        System.loadLibrary("LWPrint");
    }
    private static native String getModelNameFromJNI();

    /**
     * Field to hold a reference to the PrintController class.<br>
     * The PrintController class manages the I/F between the LWPrint class and the drawing class.
     */
    PrintController _printController;

    /**
     * Field to hold a reference to the {@link LWPrintCallback} for operating this class.
     */
    LWPrintCallback listener = null;

    /**
     * Field to hold a reference to the {@link LWPrintDataProvider} for using at LWPrintFormDraw.
     */
    private LWPrintDataProvider provider = null;
    
    /**
     * Field to hold a reference to the Context for this class to use
     */
    Context context;
    
   
    /**
     * a map to hold printer information
     */
    Map<String,String> _printerInfo;
    
    /**
     * Store a map of retrieved status
     */
    Map<String,Integer> mapPrinterStatus = null;
    
    private boolean _cancelRequest = false;

    /**
     * Constructor. only for this class internal purpose.
     */
    private LWPrint() {
        // create drawing controller.
        _printController = new PrintController();
        // set caller 
     	 _printController.setCaller(this);
     	 
        Log.i("LW-Print SDK Ver." + LWPrintProductInformation.getVersion(),
                "Copyright(C) Sample Devices Inc. 2013-2018. All rights reserved.");
    }
    /**
     * Constructor for instantiating the class
     */
    public LWPrint(Context context) {
    	
    	this();  
    	this.context = context;
    }
    
    
    public static final  String getVersion() {
    	return LWPrintProductInformation.getVersion();
    }
    
    /**
     * Get reference to a context instance
     * @return Context reference
     */
    public  Context getContext() {
    	return context;
    }
    
    /**
     * Gets the reference to a print callback instance
     * @return returns the class that implements the LWPrintCallback interface
     */
    public LWPrintCallback getCallback() {
    	return listener;
    }
    
    /**
     * Sets the callback instance to be used by the class to communicate with the calling
     * activity using the LWPrintCallback Interface.
     * @param callback the class that implements the LWPrintCallback interface received
     *        from the caller.
     */
    public void setCallback(LWPrintCallback callback) {
    	listener = callback;
    }
    
    /**
     * obtains a progress of printing.
     * @return ratio of a print progress
     */
    public float getProgressOfPrint() {
    	return _printController.getProgressOfPrint();
    }

    /**
     * obtain page number that currently printing.
     * @return page number that currently printing.
     */
    public int getPageNumberOfPrinting() {

    	// Status, device information and page number reads are synchronized on this instance and
    	// are serialized with each other; progress reads are not.
    	synchronized (this) {
    		return _printController.getPageNumberOfPrinting();
    	}
    }
    
    /**
     * Returns the printer information being used by this class.
     * @return Map of printer information
     */
    public Map<String,String> getPrinterInformation() {
    	return _printerInfo;
    }
    
    /**
     * sets printer information to be used by this class
     * @param printerInfo the information for printer.
     */
    public void setPrinterInformation(Map<String,String> printerInfo) {
    	_printController.setPrinterInformation(printerInfo);
    	// The stored map is whatever the controller returns after setting, not the argument
    	// itself.
    	_printerInfo = _printController.getPrinterInformation();
    	if (_printerInfo != null) {
    		LWPrintLogger.d(TAG, "setPrinterInformation: " + _printerInfo.toString());
    	}
    }
    
    /**
     * perform print.
     * @param dataProvider the instance for LWPrintDataProvider.
     * @param jobParameters information for print job.
     */
    public void doPrint(LWPrintDataProvider dataProvider, Map<String,Object> jobParameters) {
        int tapeWidth;

    	// if under printing, can't use this method.
    	if (jobParameters == null) return;		// error
        // A job already running makes this return silently, so the callback, data provider and
        // draw callback of the running job stay as they were.
        if (_printController.isPrinting()) {
        	return;		// error
        }

        // The provider is replaced only after both early returns, so a rejected call leaves the
        // previous job's provider in place.
        provider = dataProvider;

        // create print output class.
        LWPrintFormDraw formDraw = new LWPrintFormDraw(provider);

        // check tape width.
        tapeWidth = 0;
        // A tape width of any type other than Integer, such as a Long or a String, is ignored and
        // leaves the width at 0, which the range check below then replaces.
        if (jobParameters.containsKey("ParameterKeyTapeWidth")) {
	        Object obj = jobParameters.get("ParameterKeyTapeWidth");
	        if (obj instanceof Integer) {
	        	tapeWidth = (Integer)obj;
	        }
        }
        formDraw.setTapeWidth(tapeWidth);
        // out of the valid range, use the default tape width
    	if (formDraw.getTapeWidth() < 1 ||
    		formDraw.getTapeWidth() > 7) {
    		// Any width outside 1 to 7, including the 0 used when the key is absent, becomes 5
    		// before drawing starts.
    		formDraw.setTapeWidth(5);
    	}
    	
    	// set print resolution
    	formDraw.setResolution(getResolution());
    	// set device model number
    	formDraw.setModelNumber(getModelNumber());

        // The draw callback and delegate are set before doPrint because the controller reads them
        // during the job; the delegate is the callback current at this call.
        _printController.setDrawCallback(formDraw);

        _printController.setDelegate(listener);
        _printController.doPrint(jobParameters);
    }

    /**
     * perform tape-feed and cut.<br>
     * this method perform to feed and cut the tape length
     * you specified.
     * @param length length to be feed and cut, the minimum value is depend on the printer model.
     */
    public void doTapeFeed(int length) {
    	// Each controller call first refreshes the delegate, so a callback changed with
    	// setCallback takes effect on the next operation.
    	_printController.setDelegate(listener);
        _printController.doTapeFeed(length);
    }

    /**
     * perform to resume print operation on pause state.<br>
     * if you want to resume the print operation on pause state printing,
     * call this method after you recover the printer state.
     */
    public void resumeOfPrint() {
    	_printController.setDelegate(listener);
        _printController.resumeOfPrint();

    }

    /**
     * cancel print operation.
     */
    public void cancelPrint() {
    	_printController.setDelegate(listener);
        _printController.cancelPrint();
    }

    /**
     * get printer status.
     * @return Map of status contents
     */
    public Map<String,Integer> fetchPrinterStatus() {
    	synchronized (this) {
    		return _printController.fetchPrinterStatus();
    		
    	}

    }
    
    /**
     * Get the device information of the printer.
     * @return Map of device information
     */
    public Map<String,String> getDeviceInformation() {
    	synchronized (this) {
    		return _printController.getDeviceInformation();
    		
    	}

    }

    /**
     * Convenient method, get a tape width from status information.<br>
     * <br>
     * if there is no Status information of tape width,
     * return TapeWidth0 value as a default tape width.
     * @param statusInfo  status information record.
     * @return  tape width.
     */
    public int getTapeWidthFromStatus(Map<String,Integer> statusInfo)  {
    	int tw;
    	
    	if (statusInfo != null &&
    		statusInfo.containsKey("StatusKeyTapeWidth") &&
    		statusInfo.get("StatusKeyTapeWidth") != null) {
    		tw = statusInfo.get("StatusKeyTapeWidth").intValue();
    	} else {
    		// A null map, a missing key or a null value gives -2, which the range check turns into
    		// 0; valid results lie from -1 to 11.
    		tw = -2;
    	}
    	// Values below -1 or above 11 are reported as 0, the default width.
    	if (tw < -1 ||
    		tw > 11) {
    		tw = 0;
    	}
        LWPrintLogger.d(TAG, "getTapeWidthFromStatus(): " + tw);
    	return tw;
    }

    /**
     * Convenient method, get a tape type from status information.<br>
     * <br>
     * @param statusInfo  status information record.
     * @return  tape type.
     */
    public int getTapeKindFromStatus(Map<String,Integer> statusInfo) {

    	int tapeKind = 0;
    	int tapeKindInfo;
    	
      	if (statusInfo != null &&
      		statusInfo.containsKey("TR") &&
      		statusInfo.get("TR") != null) {
      		tapeKindInfo = statusInfo.get("TR").intValue();
    	} else {
    		tapeKindInfo = 0;
    	}
    	// Only a raw value of 0 is copied; every other value also yields 0, so this method always
    	// returns 0.
    	if (tapeKindInfo == 0) {
    		tapeKind = tapeKindInfo;
    	}
    	LWPrintLogger.d(TAG, "getTapeKindFromStatus(): " + tapeKind);
    	return tapeKind;
    }
    
    /**
     * Convenient method, Obtains a device error from printer. 
     * @param statusInfo
     * @return integer indicating error
     */
    public int getDeviceErrorFromStatus(Map<String,Integer> statusInfo) {
        // The controller is asked twice, once for the log text and once for the result, so the two
        // calls can disagree if the status changes in between.
        LWPrintLogger.d(TAG, "getDeviceErrorFromStatus(): " + _printController.getDeviceErrorFromStatus(statusInfo));
    	return   _printController.getDeviceErrorFromStatus(statusInfo);

    }
    
    /**
     * Gets the kind of tapes that the connected printer supports
     * @return list of integers with each integer equal to a supported type
     */
    public List<Integer> getKindOfTape() {
    	
    	LWPrintProductInformation productInfo = new LWPrintProductInformation();
    	// get the type of model for the currently used printer
    	String currentModel = "";
    	Map<String,String> currentModelInfo = null;
    	
    	if (_printerInfo != null && 
    		_printerInfo.containsKey("usbmdl") &&
    		_printerInfo.get("usbmdl") != null) {
    		currentModel = _printerInfo.get("usbmdl"); 
    	}
    	currentModelInfo = productInfo.getInformation(currentModel);
    	
    	String allowedKinds = null;
    	if (currentModelInfo != null) {
    		allowedKinds = currentModelInfo.get("Kind of Tape");
    	}
    	
    	//  create list for return value
    	List<Integer> tapeList = new ArrayList<Integer>();
    	if (allowedKinds != null) {
    		// Items are split on bare commas with no trimming, so an entry like " 2" fails to
    		// parse and is skipped; an unknown model gives an empty list, never null.
    		String[] strItems = allowedKinds.split(",");
    		for (int loop = 0; loop < strItems.length; loop++) {
    			try {
    				int aKind = Integer.parseInt(strItems[loop]);
    				tapeList.add(aKind);
    			} catch (NumberFormatException nfe) {
    				// some scan failure
    			}
    		}
    	}
    	
    	return tapeList;
    }
    

    /**
     * Get device model name
     * @return name of device model
     */
    public String getModelName() {
    	String modelName = null;
    	
    	if (_printerInfo != null) {
    		modelName = _printerInfo.get("usbmdl");
    	}

    	return modelName;    	
    }
    
    /**
     * Get print resolution of the device model
     * @return integer indicating the resolution.
     */
	public int getResolution() {
    	LWPrintProductInformation productInfo = new LWPrintProductInformation();
    	// 360 is used when the model is unknown, has no "Resolution" entry, or that entry is not
    	// an integer.
    	final int DefaultResolution = 360;
    	int resolution = DefaultResolution;
    	
    	String currentModel = "";
    	Map<String,String> currentModelInfo = null;
       	String strResolution = null;
       	
       	if (_printerInfo != null && 
        	_printerInfo.containsKey("usbmdl") &&
        	_printerInfo.get("usbmdl") != null) 
       	{
        	currentModel = _printerInfo.get("usbmdl"); 
        }
       	currentModelInfo = productInfo.getInformation(currentModel);
       	
       	if (currentModelInfo != null) {
       		strResolution  = currentModelInfo.get("Resolution");
       	}
       	
       	try {
       		if (strResolution != null) {
       			resolution = Integer.parseInt(strResolution);
       		}
		} catch (NumberFormatException e) {
			resolution = DefaultResolution;
		}

    	LWPrintLogger.d(TAG, "getResolution(): " + resolution);
       	
		return resolution;
	}

    /**
     * Half cutting is supported
     * @return supported is true, not supported is false
     */
    public boolean isSupportHalfCut() {
    	LWPrintProductInformation productInfo = new LWPrintProductInformation();
    	boolean isSupport  = false;
    	String usbmdl = "";
    	Map<String,String> currentModelInfo = null;
    	String halfcutinfo = null;
    	
    	if (_printerInfo != null && 
        	_printerInfo.containsKey("usbmdl") &&
        	_printerInfo.get("usbmdl") != null) 
        {
        	usbmdl = _printerInfo.get("usbmdl"); 
        }
    	currentModelInfo = productInfo.getInformation(usbmdl);

    	if (currentModelInfo != null) {
    		halfcutinfo = currentModelInfo.get("Halfcut");
    		// Only the text "YES", in any letter case, counts as support; a missing model or entry
    		// means false.
    		if ((halfcutinfo != null) && 
    			("YES".equalsIgnoreCase(halfcutinfo))) {
    			isSupport = true;
    		}
    	}
    	
    	LWPrintLogger.d(TAG, "isSupportHalfCut(): " + isSupport);
    	
    	return isSupport;
    }
    

    /**
     * Printing at low speed is supported
     * @return supported is true, not supported is false
     */
	public boolean isPrintSpeedSupport() {
		LWPrintProductInformation productInfo = new LWPrintProductInformation();
    	boolean isSupport  = false;
    	String usbmdl = "";
    	Map<String,String> currentModelInfo = null;
    	String lowspeedinfo = null;
    	
    	if (_printerInfo != null && 
        	_printerInfo.containsKey("usbmdl") &&
        	_printerInfo.get("usbmdl") != null) 
        {
        	usbmdl = _printerInfo.get("usbmdl"); 
        }
    	currentModelInfo = productInfo.getInformation(usbmdl);

    	if (currentModelInfo != null) {
    		lowspeedinfo = currentModelInfo.get("LowSpeed");
    		if ((lowspeedinfo != null) && 
    			("YES".equalsIgnoreCase(lowspeedinfo))) {
    			isSupport = true;
    		}
    	}
    	LWPrintLogger.d(TAG, "isPrintSpeedSupport(): " + isSupport);
    	
    	return isSupport;
	}
	
	private int getModelNumber() {
    	LWPrintProductInformation productInfo = new LWPrintProductInformation();
    	// Unknown models and unparsable "Model Number" entries fall back to the LW-1000P number,
    	// 1000.
    	final int DefaultNumber = LWPrintModelNumber.ModelNumberLW1000P;
    	int number = DefaultNumber;
    	String modelName = "";
    	Map<String,String> modelInfo = null;
    	String strNumber = null;
    	
    	if (_printerInfo != null && 
        	_printerInfo.containsKey("usbmdl") &&
        	_printerInfo.get("usbmdl") != null) 
        {
    		modelName = _printerInfo.get("usbmdl"); 
        }
    	modelInfo = productInfo.getInformation(modelName);
    	if (modelInfo != null) {
     		strNumber  = modelInfo.get("Model Number");
    	}
    	
    	try {
    		if (strNumber != null) {
    			number = Integer.parseInt(strNumber);
    		}
		} catch (NumberFormatException e) {
			number = DefaultNumber;
		}

       	LWPrintLogger.d(TAG, "getModelNumber(): " + number);
       	
		return number;
	}
	

}
