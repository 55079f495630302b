package com.pritanex;

public interface PritanexMRTDProgressListener {
	/**
	 * Receives the value passed to PritanexMRTD.progressUpdate, forwarded unchanged.
	 */
	void progressUpdate(int percentage);
}
