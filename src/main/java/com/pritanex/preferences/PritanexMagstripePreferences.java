package com.pritanex.preferences;

/**
 * Contains all preference keys for magstripe-specific settings.
 * 
 */
public class PritanexMagstripePreferences {
	/**
	 * Enables single beep confirmation on IDmate IM300 devices<br/>
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String beepOnScanBool = "PritanexMagstripePreferences.beepOnScanBool true";

	/**
	 * Enables vibrate on scan confirmation on IDmate IM300 devices<br/>
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String vibrateOnScanBool = "PritanexMagstripePreferences.vibrateOnScanBool true";

	/**
	 *	Flag to enable non ISO data parsing mode<br/>
	 *	<br/>
	 *	Defaults to <b>FALSE</b>
	 */
	public static final String nonISOmodeEnableBool = "PritanexMagstripePreferences.nonISOmodeEnableBool false";
}
