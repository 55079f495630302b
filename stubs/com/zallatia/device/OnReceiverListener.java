// Stand-in for the card-reader SDK's (com.zallatia.device) event listener: the reader's link state,
// prompts and card data. A run plays the reader by calling these on the listener the app registers.
package com.zallatia.device;

public interface OnReceiverListener {
	void deviceConnected();
	void deviceDisconnected();
	void timeout(int errorCode);
	void msgBatteryLow();
	void msgToConnectDevice();
	void msgAudioVolumeAjustFailed();
	void lcdDisplay(int mode, String[] lines, int timeout);
	void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId);
	void ICCNotifyInfo(byte[] data, String message);
	void LoadXMLConfigFailureInfo(int index, String message);
	void autoConfigProgress(int progress);
	void autoConfigCompleted(StructConfigParameters profile);
	void ctlsEvent(byte event, byte scheme, byte data);
	void dataInOutMonitor(byte[] data, boolean isIncoming);
	void msgRKICompleted(String message);
	void emvTransactionData(IDTEMVData emvData);
	void swipeMSRData(IDTMSRData cardData);
}
