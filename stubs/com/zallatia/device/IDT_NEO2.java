// Stand-in for the card-reader SDK's (com.zallatia.device) NEO2 reader (VP3600): the device core
// pinned to the NEO2 type, plus its EMV, PIN and transaction commands.
package com.zallatia.device;

import android.content.Context;

public class IDT_NEO2 extends IDT_Device {
	private static boolean autoAuthenticate = true;

	private OnReceiverListenerPIN pinListener;
	private int neoGen;

	public IDT_NEO2(OnReceiverListener listener, OnReceiverListenerPIN pinListener, Context context) {
		super(listener, context);
		this.pinListener = pinListener;
		device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2);
	}

	public static void emv_setAutoAuthenticateTransaction(boolean auto) {
		autoAuthenticate = auto;
	}

	public void device_setNEOGen(int gen) {
		neoGen = gen;
	}

	public String device_getResponseCodeString(int returnCode) {
		return ErrorCodeInfo.getErrorCodeDescription(returnCode);
	}

	@Override
	public void release() {
		super.release();
		pinListener = null;
	}

	public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags) { return command(); }
	public int device_cancelTransaction() { return command(); }
	public int emv_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean forceOnline) { return command(); }
	public int emv_setTransactionParameters(double amount, double amtOther, int type, int timeout, byte[] tags) { return command(); }
	public int emv_authenticateTransaction(byte[] tags) { return command(); }
	public int emv_completeTransaction(boolean isUnableToGoOnline, byte[] authResponseCode, byte[] iAuthData, byte[] issuerScripts, byte[] tags) { return command(); }
	public int emv_lcdControlResponse(byte mode, byte data) { return command(); }
	public int pin_displayMessageGetEncryptedPIN(byte keyType, String message, byte maxLength, byte minLength, String prompt, ResDataStruct response) { return command(); }
	public int pin_cancelPINEntry() { return command(); }
}
