package com.pritanex.preferences;

/**
 * Contains all persisted preferences for all device-based Pritanex SDK
 * functionality.
 * 
 */

public class PritanexPreferences {

	/**
	 * No autooff - used just before extended battery mode starts<br/>
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String noExtendedBatteryWarningBool = "PritanexPreferences.noExtendedBatteryWarningBool true";
	/**
	 * Warning timer<br/>
	 * The time between warning if auto-off is active
	 * 
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String extendedBatteryWarningBool = "PritanexPreferences.extendedBatteryWarningBool true";
	
	/**
	 * Enable extended battery mode, used to recalculate the logOffAtPercent into reallife terms<br/>
	 * <b>0</b> = normal mode<br/>
	 * <b>1</b> = extended battery<br/>
	 * <b>2</b> = extended battery only do BT<br/>
	 * <b>3</b> = extended battery no beep<br/>
	 * <b>4</b> = extended battery warning every 5 sec
	 * 
	 * <br/>
	 * Defaults to <b>0</b>
	 */
	public static final String extendedBatteryModeInt = "PritanexPreferences.extendedBatteryModeInt 0";
	
	/**
	 * Time between warnings if extendedBattery is enabled. Used together with the extended battery warning
	 * <br/>
	 * Defaults to <b>60</b> - note that due to timing in Android it might get interupted - around 5 sec inaccuracy can happen if the application is doing work
	 */
	@Deprecated
	public static final String extendedBatteryTimerIntervalInt = "PritanexPreferences.extendedBatteryTimerIntervalInt 60";

	/**
	 * No warning before the warning timer starts 
	 * <br/>
	 * Defaults to <b>80</b>
	 */
	public static final String noExtendedBatteryWarningThresholdInt = "PritanexPreferences.noExtendedBatteryWarningThresholdInt 80";
	
	/**
	 * Warning level between 0-100 if warning is active. <br/> 
	 * <br/>
	 * Defaults to <b>20%</b>
	 */
	public static final String extendedBatteryWarningThresholdInt = "PritanexPreferences.extendedBatteryWarningThresholdInt 20";
	
	/**
	 * Auto-power off time in seconds<br/>
	 * <b>0</b> = never automatically switch off<br/>
	 * Any other value will be number of seconds with no activity prior to auto-power off<br/>
	 * <br/>
	 * Defaults to <b>300</b>
	 */
	public static final String autoPowerOffTimeInt = "PritanexPreferences.autoPowerOffTimeInt 300";
	
	/**
	 * Low battery cutoff in percentage<br/>
	 * <b>0</b> = never automatically switch off<br/>
	 * Any other value will shut down the application in percentage of battery left<br/>
	 * <br/>
	 * Defaults to <b>0</b>
	 */
	public static final String lowBatteryCutoffPercentInt = "PritanexPreferences.lowBatteryCutoffPercentInt 0";
}
