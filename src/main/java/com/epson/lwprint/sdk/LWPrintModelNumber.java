package com.epson.lwprint.sdk;

/**
 * Models supported by the LWPrint SDK
 *
 */
public final class LWPrintModelNumber {

	/** LW-1000P model number. */
	public final static int ModelNumberLW1000P 		= 1000;
	/** LW-600P model number. */
	public final static int ModelNumberLW600P 		= 1001;
	
	/** OK-1000P model number. */
	public final static int ModelNumberOK1000P 		= 1100;
	/** OK-600P model number. */
	public final static int ModelNumberOK600P 		= 1101;
	
	/** LW-PX800 model number. */
	public final static int ModelNumberLWPX800 		= 1200;
	/** LW-PX400 model number. */
	public final static int ModelNumberLWPX400 		= 1201;

	/** LW-C410 model number. */
	public final static int ModelNumberLWC410 		= 1300;

	/** LW-Z710 model number. */
	public final static int ModelNumberLWZ710 		= 1400;
	
    //  constructor
	private LWPrintModelNumber() {
	} 



}
