/*
 * Uses its parent's TCP port-9100 connection unchanged and adds lookups of the "Serial Number" and
 * "Device Status" entries in a Wi-Fi Direct device map, yielding null for a null map.
 */
package com.epson.lwprint.sdk.android.androidcore;

import java.util.Map;

public class DeviceConnectionWifiDirect extends DeviceConnectionPort9100TCP {

    public DeviceConnectionWifiDirect(Map<String,String> printerInfoMap) {
        super(printerInfoMap);
    }

    public String getDeviceAddress(Map<String,String> p2pDeviceInfo) {
        return p2pDeviceInfo != null ? p2pDeviceInfo.get("Serial Number") : null;
    }

    public String getDeviceStatus(Map<String,String> p2pDeviceInfo) {
        return p2pDeviceInfo != null ? p2pDeviceInfo.get("Device Status") : null;
    }

}
