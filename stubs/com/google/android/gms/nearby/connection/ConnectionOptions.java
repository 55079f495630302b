// Stand-in for Nearby Connections' ConnectionOptions, with the constructor the in-tree parcel
// reader (zzk) calls; only the strategy is kept.
package com.google.android.gms.nearby.connection;

public final class ConnectionOptions {
    private final Strategy strategy;

    public ConnectionOptions(boolean dangerousMode, boolean enableBluetooth, boolean enableBle, boolean enableWebRtc,
            boolean enableWifiHotspot, boolean enableWifiLan, boolean useStableEndpointId, boolean allow5GhzWifi,
            byte[] deviceInfo, boolean defaultPcp, boolean supportL2capConnections, boolean autoUpgradeBandwidth,
            int maxAdvertisingRetries, int maxDiscoveryRetries, int[] allowedWebRtcWifiFrequencies,
            int[] allowedWifiLanFrequencies, byte[] wifiLanBandwidthInfos, Strategy strategy) {
        this.strategy = strategy;
    }

    Strategy getStrategy() {
        return strategy;
    }
}
