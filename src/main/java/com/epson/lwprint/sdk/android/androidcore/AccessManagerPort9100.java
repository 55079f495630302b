package com.epson.lwprint.sdk.android.androidcore;

/**
 * Access manager for printers on the network (port 9100).
 */
public class AccessManagerPort9100 extends AccessManager {

    public AccessManagerPort9100(DeviceConnection conn) {
        // This adds nothing to AccessManager, so port 9100 access behaves like the base class.
        super(conn);
    }
}
