// Stand-in for Nearby Connections' AdvertisingOptions; only the strategy matters on the in-process
// medium. The long constructor is the one the in-tree parcel reader (zzb) calls.
package com.google.android.gms.nearby.connection;

import android.os.ParcelUuid;

public final class AdvertisingOptions {
    private final Strategy strategy;

    private AdvertisingOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public AdvertisingOptions(Strategy strategy, boolean f2, boolean f3, boolean f4, boolean f5, byte[] f6, boolean f7,
            ParcelUuid f8, boolean f9, boolean f10, boolean f11, boolean f12, boolean f13, boolean f14, int f15, int f16,
            byte[] f17, long f18, zzv[] f19, boolean f20, boolean f21, boolean f22, boolean f23, int[] f24, int[] f25,
            boolean f26, int f27, byte[] f28, boolean f29) {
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
