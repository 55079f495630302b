package com.pritanex;

/**
 * Callbacks are fanned out by PritanexFingerprint to every registered listener. The ints are the
 * values from its nested constant classes.
 */
public interface PritanexFingerprintListener
{

	/**
	 * User message events are used to give the user information about the current status of the command.
	 * @param messageType The user message type index
	 * @param quality value
	 * @param percentDone value
	 * @param userRecord The user record associated with the message
	 */
	void userMessageEvent(int messageType, int quality, int percentDone, PritanexFingerprintUserRecord userRecord);

	/**
	 * Template data events are used to return a compressed or uncompressed fingerprint template (feature vector).
	 * @param templateData Byte array containing the fingerprint template data.
	 * @param templateType Template type index
	 */
	void templateDataEvent(byte[] templateData, int templateType);

	/**
	 * Image data events are used to return an image of a fingerprint.
	 * @param imageData Byte array containing the fingerprint image data.
	 * @param imageType Image type index
	 * @param numRows Number of pixel rows
	 * @param numColumns Number of pixel columns 
	 * 
	 */
	void imageDataEvent(byte[] imageData, int imageType, int numRows, int numColumns);

}
