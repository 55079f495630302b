package com.pritanex.preferences;

/**
 * Contains all preference keys for fingerprint-specific settings.
 * 
 */
public class PritanexFingerprintPreferences {
	/**
	 * Number of milliseconds where an fingerprint enroll is determined to have
	 * timed-out.<br/>
	 * <br/>
	 * If value is zero, or omitted entirely, then no timeout applies.<br/>
	 * <br/>
	 * Defaults to <b>0</b>
	 */
	public static final String enrollTimeoutInt = "PritanexFingerprintPreferences.enrollTimeoutInt 0";

	/**
	 * Number of milliseconds where an fingerprint identify is determined to have
	 * timed-out.<br/>
	 * <br/>
	 * If value is zero, or omitted entirely, then no timeout applies.<br/>
	 * <br/>
	 * Defaults to <b>0</b>
	 */
	public static final String identifyTimeoutInt = "PritanexFingerprintPreferences.identifyTimeoutInt 0";

	/**
	 * Minimum score (0-100) required to pass the fingerprint image<br/>
	 * <br/>
	 * Defaults to <b>20</b>
	 */
	public static final String qualityThresholdInt = "PritanexFingerprintPreferences.qualityThresholdInt 20";

	/**
	 * Number of milliseconds where an fingerprint verify is determined to have
	 * timed-out.<br/>
	 * <br/>
	 * If value is zero, or omitted entirely, then no timeout applies.<br/>
	 * <br/>
	 * Defaults to <b>0</b>
	 */
	public static final String verifyTimeoutInt = "PritanexFingerprintPreferences.verifyTimeoutInt 0";

	/**
	 * Compression level for fingerprint image storage. Uses WSQ encoding.<br/>
	 * <br/>
	 * Valid values from 5:99. 12 is a good compromise.<br/>
	 * <br/>
	 * Defaults to <b>12</b>
	 */
	public static final String wsqCompressionLevelInt = "PritanexFingerprintPreferences.wsqCompressionLevelInt 12";
}
