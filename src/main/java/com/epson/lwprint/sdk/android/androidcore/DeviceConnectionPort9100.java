package com.epson.lwprint.sdk.android.androidcore;

import java.util.Map;

/**
 * Connection to a printer's port 9100 on the network; the TCP and UDP connections extend it.
 */
public class DeviceConnectionPort9100 extends DeviceConnection {

    public DeviceConnectionPort9100(Map<String, String> printerInfoMap) {
        // printerInfoMap is passed to DeviceConnection as given.
        super(printerInfoMap);
    }
}
