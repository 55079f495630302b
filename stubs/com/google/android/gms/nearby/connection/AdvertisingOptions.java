// Stand-in for Nearby Connections' AdvertisingOptions; only the strategy matters on the in-process
// medium. The long constructor is the one the in-tree parcel reader (zzb) calls.
package com.google.android.gms.nearby.connection;

import android.os.ParcelUuid;

public final class AdvertisingOptions {
    private final Strategy strategy;

    private AdvertisingOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public AdvertisingOptions(Strategy strategy, boolean connectionTypeBle, boolean field3, boolean field4, boolean field5,
            byte[] field6, boolean field7, ParcelUuid uuid, boolean field9, boolean field10, boolean field11, boolean field12,
            boolean field13, boolean field14, int field15, int field16, byte[] field17, long timeoutMillis, zzv[] field19,
            boolean field20, boolean autoUpgradeBandwidth, boolean enableInLowPowerMode, boolean supportBleUuidScanning,
            int[] field24, int[] field25, boolean reliableMessagesSupported, int field27, byte[] field28, boolean field29) {
        // Every argument but the strategy is dropped, unlike the real AdvertisingOptions, which
        // keeps settings such as low-power mode.
        this(strategy);
    }

    Strategy getStrategy() {
        return strategy;
    }

    public static final class Builder {
        private Strategy strategy;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions(strategy);
        }
    }
}
