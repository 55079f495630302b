// Stand-in for the card-reader SDK's (com.zallatia.device) card-swipe / contactless data, as the
// listener's swipeMSRData receives it; tag maps are keyed by the tag in hex.
package com.zallatia.device;

import java.util.HashMap;
import java.util.Map;

public class IDTMSRData {
	public int result;
	public boolean isCTLS;
	public String track1;
	public String track2;
	public byte[] KSN;
	public byte[] encTrack2;
	public Map<String, byte[]> unencryptedTags = new HashMap<>();
	public Map<String, byte[]> maskedTags = new HashMap<>();
	public Map<String, byte[]> encryptedTags = new HashMap<>();
}
