package com.pritanex;

/**
 * Implementations receive captured images through PritanexIris.addEventListener.
 */
public interface PritanexIrisListener {
	/**
	 * this is the callback for the eventually obtained iris image 
	 * @param data
	 * @param imageType
	 * @param width
	 * @param height
	 */
	void imageDataEvent(byte[] data, int imageType, int width, int height);
}
