/*
 * Holds app-wide constants: build flags, asset paths, config file keys, activity result keys and
 * request codes, message and rotation codes, a GUID pattern and a radian-to-degree factor. Apart
 * from the static block that derives RELEASE, it holds only values.
 */
package com.gartetec.mxpmobile.Util;

import java.util.regex.Pattern;

public final class Constants
{

    // Compilation settings
    public static boolean DEBUG;
    /**
     * Set once from DEBUG by the static block when the class initializes; assigning DEBUG later
     * does not update it.
     */
    public static boolean RELEASE;

    // Runtime settings
    public static final String RUNTIME_DATA_DIR_ASSET = "runtime_data";
    public static final String RUNTIME_VERSION = "runtime_version";
    public static String HTTP_DATA_FILE = "file:///android_asset/httpd/index.html";

    // MXPMobile Config
    public static final String INI_SEPARATOR = "=";
    public static final String DEVICE_ID_KEY = "DEVICE_ID";

    // Fingerprint
    public static final String ACTIVITY_RESULT_FINGERPRINT = "ACTIVITY_RESULT_AUTHENTICATION";
    public static final String ACTIVITY_RESULT_FINGERPRINT_MESSAGE = "ACTIVITY_RESULT_AUTHENTICATION_MESSAGE";

    public static final String ACTIVITY_RESULT_DEVICE = "ACTIVITY_RESULT_DEVICE";

    // Activities requests
    public static final int ACTIVITY_REQUEST_DEVICE = 1;
    public static final int ACTIVITY_REQUEST_FINGERPRINT = 2;
    public static final int ACTIVITY_REQUEST_CREDIT_CARD = 3;
    public static final int ACTIVITY_REQUEST_ENABLE_BT = 4;
    public static final int ACTIVITY_REQUEST_SCAN_BT_PRINTER = 5;
    public static final int ACTIVITY_REQUEST_SPEECH_RECOGNITION = 6;
    public static final int ACTIVITY_REQUEST_CHOOSE_FILE = 7;
    public static final int ACTIVITY_REQUEST_INI_FILE = 8;

    public static final String START_INI_FILE = "MXPMobile.txt";


    /**
     * Accepts the canonical 8-4-4-4-12 hex UUID form with version digit 1 to 5 and variant digit
     * 8, 9, a or b, in either case; for example 123e4567-e89b-42d3-a456-426614174000 matches.
     */
    public static Pattern guidMatcher = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);

    static
    {
        RELEASE = !DEBUG;
    }

    // Message types
    public static final int MESSAGE_CHAT = 1;
    public static final int MESSAGE_POST_TOAST = 2;

    // Sensor handling
    public static final int ROTATION_SENSOR_DELAY = 1000000;

    // Rotation
    public static final int ROTATION_0 = 1;
    public static final int ROTATION_90 = 2;
    public static final int ROTATION_180 = 3;
    public static final int ROTATION_270 = 4;

    /**
     * Degrees per radian, about 57.2958.
     */
    public static final double FROM_RADS_TO_DEGS = 180 / Math.PI;

}
