// Stand-in for the card-reader SDK's (com.zallatia.device) EMV transaction data, as the listener's
// emvTransactionData receives it; tag maps are keyed by the tag in hex, cardType 1 is contactless.
package com.zallatia.device;

import java.util.HashMap;
import java.util.Map;

public class IDTEMVData {
	public int result;
	public int cardType;
	public IDTMSRData msr_cardData;
	public Map<String, byte[]> unencryptedTags = new HashMap<>();
	public Map<String, byte[]> maskedTags = new HashMap<>();
	public Map<String, byte[]> encryptedTags = new HashMap<>();
}
