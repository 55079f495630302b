package com.pritanex.preferences;

/**
 * Contains all preference keys for proxcard-specific settings.
 * 
 *
 */
public class PritanexProxcardPreferences {
	/**
	 * Scanning timeout value in milliseconds.<br/>
	 * If no card is detected the after the value is set, scanning will be aborted and corresponding result event returned<br/>
	 * If value is zero, no timeout applies<br/>
	 * <br/>
	 * Defaults to <b>5000</b>
	 */
	public static final String scanTimeoutInt = "PritanexProxcardPreferences.scanTimeoutInt 5000";
	
	/**
	 * Enables single beep confirmation on IDmate devices<br/>
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String beepOnScanBool = "PritanexProxcardPreferences.beepOnScanBool true";
	
	/**
	 * Enables vibrate on scan confirmation on IDmate devices<br/>
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String vibrateOnScanBool = "PritanexProxcardPreferences.vibrateOnScanBool true";
	
	/**
	 *  Enables reading of iClass CSN instead of the default HID<br/>
	 *	<br/>
	 *	Defaults to <b>FALSE</b>
	 */
	public static final String x002_scaniClassCSNBool = "PritanexProxcardPreferences.x002_scaniClassCSNBool false";

	/**
	 * Enables Gallagher 125kHz LF scanning during scanning, if it detects a proximity card it will return that even if an iClass/Prox card is also in the field<br/>
	 * <br/>
	 * Defaults to <b>FALSE</b>
	 */
	public static final String x002GA_scanGallagherLFBool = "PritanexProxcardPreferences.x002GA_scanGallagherLFBool false";
	
	
	/**
	 * Region code to be used <br/>
	 * <b>0</b> = reserved for future use <br/>
	 * <b>1</b> = North America <br/>
	 * <b>33</b> = New Zealand <br/>
	 *	<br/>
	 *	Defaults to <b>1</b>
	 */
	public static final String regionCodeInt = "PritanexProxcardPreferences.RegionCodeInt 1";
		
	/**
	 *  Enables mirroring role when antenna is powered to improve read range
	 *	<br/>
	 *	Defaults to <b>FALSE</b>
	 */
	public static final String x008_performanceModeBool = "PritanexProxcardPreferences.x008_performanceModeBool false";

	/**
	 *  Enables tuning of transfer power delivered to antenna.
	 *	Should only be used after consulting support
     *	<br/>
	 *	Reduce this value to reduce radio emission strength
	 *	<br/>
	 *	Defaults to <b>75</b>
	 */
	public static final String  x008_transferPowerInt = "PritanexProxcardPreferences.x008_transferPowerInt 75";

	/**
	 * Enables reading of the programmed ID from iClass cards<br/>
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String iClass_readProgrammedIDBool = "PritanexProxcardPreferences.iClass_readProgrammedIDBool true";
	/**
	 * Hides non standard technologies from the user and only show ISO compliant materials.<br/>
	 * <br/>
	 * Defaults to <b>FALSE</b>
	 */
	public static final String iClassSE_forceProcessMedia = "PritanexProxcardPreferences.iClassSE_forceProcessMediaBool false";

	/**
	 * Reads iClass cards with Mifare support on supported devices<br/>
	 * <br/>
	 * Defaults to <b>FALSE</b>
	 */
	public static final String iClassSE_forceScanMifare = "PritanexProxcardPreferences.iClassSE_forceScanMifareBool false";

	/**
	 *  Enables remove leading zero option for EM4x05 tags types
	 *	<br/>
	 *	Defaults to <b>TRUE</b>
	 */
	public static final String EM4x05_removeLeadingZeroBool = "PritanexProxcardPreferences.EM4x05_removeLeadingZeroBool true";

	/**
	 * decode the HID PROX card tags type using the Standard 26bit HID Corporate1000 format
	 * the card data is unusual because it has leading zeros added to the facility code
	 * this option populates a separate variable in the returned card object, with facility code
	 * and card id and also Corp 1000 card number
	 * This returned number can then be used when printing cards and is more likely to match with the number printed
	 * on the HID card.<br/>
	 * <br/>
	 * Defaults to <b>FALSE</b>
	 */
	public static final String hid_decodeCorporate1000Bool = "PritanexProxcardPreferences.hid_decodeCorporate1000Bool false";

	/**
	 * decode the HID PROX card tags type using the HID H10302 format<br/>
	 * <br/>
	 * Defaults to <b>FALSE</b>
	 */
	public static final String hid_decodeH10302Bool = "PritanexProxcardPreferences.hid_decodeH10302Bool false";

	/**
	 * if enabled the raw PROX CSN is returned.<br/>
	 * <br/>
	 * Note this does not apply to iClass cards
	 * Defaults to <b>FALSE</b>
	 */

	public static final String hid_returnRawBool = "PritanexProxcardPreferences.hid_returnRawBool false";

}
