package com.epson.lwprint.sdk;

/**
 * Error codes obtainable from a printer
 *
 */
public final class LWPrintConnectionStatus {
	
	/**
	 * No Error
	 */
	public final static int NoError 			= 0;
	/**
	 * Connection Failed
	 */
	public final static int ConnectionFailed 	= -1;
	/**
	 * Disconnected
	 */
	public final static int Disconnected 		= -2;
	/**
	 * Device is Busy
	 */
	public final static int DeviceBusy			= -3;
	/**
	 * Out Of Memory
	 */
	public final static int OutOfMemory			= -4;
	/**
	 * Device Error
	 */
	public final static int DeviceError			= -5;
	/**
	 * Communication Error
	 */
	public final static int CommunicationError	= -6;

	/**
	 * Other device is using the device
	 */
	public final static int OtherUsing			= -1000;

	//  constructor
	private LWPrintConnectionStatus() {
	} 
	
}
