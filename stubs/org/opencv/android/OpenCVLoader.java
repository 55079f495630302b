// Stands in for OpenCV's Android loader (its aar is Android-only): loads org.openpnp's OpenCV natives
// for this JVM's platform.
package org.opencv.android;

public class OpenCVLoader {
    /** True when the OpenCV natives are loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
