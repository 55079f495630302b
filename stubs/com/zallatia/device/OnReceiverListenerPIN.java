// Stand-in for the card-reader SDK's (com.zallatia.device) PIN pad listener: a run plays the PIN
// pad by calling pinpadData with the data it made.
package com.zallatia.device;

public interface OnReceiverListenerPIN {
	void pinpadData(byte[] data);
}
