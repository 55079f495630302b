package com.pritanex;

/**
 * Listener for Passport events, such as passport scans
 */
public interface PritanexPassportListener {

	/**
	 * Triggered when a passport has been scanned
	 * @param _passportData the data in the passport 0000-raw passport datat string, 1111-ascii text passport string
	 */
	void passportReadEvent(String _passportData);

}
