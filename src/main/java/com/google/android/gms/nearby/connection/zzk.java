/*
 * Rebuilds a ConnectionOptions from a SafeParcel-encoded Parcel, using the same loop as the
 * advertising-options creator. Locals start at defaults, tagged fields with ids 1 to 18 overwrite
 * them until the object's end offset, and the results feed the constructor in id order. Unknown
 * ids are skipped and missing ones keep their defaults, so writers that send more or fewer fields
 * still parse.
 */
package com.google.android.gms.nearby.connection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Holds no state, so one instance can serve any number of parcels.
 */
public final class zzk implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // End offset of this object's fields; every read below stops there.
        int end = SafeParcelReader.validateObjectHeader(in);
        // Among the flags, only dangerousMode and defaultPcp default to false. The two retry
        // counts start at 0, and the arrays and the Strategy start at null; the object receives
        // these values whenever the parcel omits their ids.
        boolean dangerousMode = false;
        boolean enableBluetooth = true;
        boolean enableBle = true;
        boolean enableWebRtc = true;
        boolean enableWifiHotspot = true;
        boolean enableWifiLan = true;
        boolean useStableEndpointId = true;
        boolean allow5GhzWifi = true;
        byte[] deviceInfo = null;
        boolean defaultPcp = false;
        boolean supportL2capConnections = true;
        boolean autoUpgradeBandwidth = true;
        int maxAdvertisingRetries = 0;
        int maxDiscoveryRetries = 0;
        int[] allowedWebRtcWifiFrequencies = null;
        int[] allowedWifiLanFrequencies = null;
        byte[] wifiLanBandwidthInfos = null;
        Strategy strategy = null;
        // A repeated id overwrites its earlier value; the loop relies on each read consuming
        // exactly the size given in its header.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    dangerousMode = SafeParcelReader.readBoolean(in, header);
                    break;
                case 2:
                    enableBluetooth = SafeParcelReader.readBoolean(in, header);
                    break;
                case 3:
                    enableBle = SafeParcelReader.readBoolean(in, header);
                    break;
                case 4:
                    enableWebRtc = SafeParcelReader.readBoolean(in, header);
                    break;
                case 5:
                    enableWifiHotspot = SafeParcelReader.readBoolean(in, header);
                    break;
                case 6:
                    enableWifiLan = SafeParcelReader.readBoolean(in, header);
                    break;
                case 7:
                    useStableEndpointId = SafeParcelReader.readBoolean(in, header);
                    break;
                case 8:
                    allow5GhzWifi = SafeParcelReader.readBoolean(in, header);
                    break;
                case 9:
                    deviceInfo = SafeParcelReader.createByteArray(in, header);
                    break;
                case 10:
                    defaultPcp = SafeParcelReader.readBoolean(in, header);
                    break;
                case 11:
                    supportL2capConnections = SafeParcelReader.readBoolean(in, header);
                    break;
                case 12:
                    autoUpgradeBandwidth = SafeParcelReader.readBoolean(in, header);
                    break;
                case 13:
                    // Example: a parcel carrying only id 13 with value 3 gives
                    // maxAdvertisingRetries 3, maxDiscoveryRetries 0, enableBluetooth true and a
                    // null strategy.
                    maxAdvertisingRetries = SafeParcelReader.readInt(in, header);
                    break;
                case 14:
                    maxDiscoveryRetries = SafeParcelReader.readInt(in, header);
                    break;
                case 15:
                    allowedWebRtcWifiFrequencies = SafeParcelReader.createIntArray(in, header);
                    break;
                case 16:
                    allowedWifiLanFrequencies = SafeParcelReader.createIntArray(in, header);
                    break;
                case 17:
                    wifiLanBandwidthInfos = SafeParcelReader.createByteArray(in, header);
                    break;
                case 18:
                    // Strategy is the last id here, unlike the advertising options where it is id
                    // 1, so it becomes the constructor's final argument.
                    strategy = SafeParcelReader.createParcelable(in, header, Strategy.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Fails if reading did not stop exactly at end, as happens when a declared field size was
        // wrong.
        SafeParcelReader.ensureAtEnd(in, end);
        return new ConnectionOptions(dangerousMode, enableBluetooth, enableBle, enableWebRtc, enableWifiHotspot, enableWifiLan, useStableEndpointId, allow5GhzWifi, deviceInfo, defaultPcp, supportL2capConnections, autoUpgradeBandwidth, maxAdvertisingRetries, maxDiscoveryRetries, allowedWebRtcWifiFrequencies, allowedWifiLanFrequencies, wifiLanBandwidthInfos, strategy);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array with null slots, used for Parcel's array reads.
        return new ConnectionOptions[size];
    }
}
