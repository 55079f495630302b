// Stand-in for Nearby Connections' ConnectionOptions, with the constructor the in-tree parcel
// reader (zzk) calls; only the strategy is kept.
package com.google.android.gms.nearby.connection;

public final class ConnectionOptions {
    private final Strategy strategy;

    public ConnectionOptions(boolean f1, boolean f2, boolean f3, boolean f4, boolean f5, boolean f6, boolean f7,
            boolean f8, byte[] f9, boolean f10, boolean f11, boolean f12, int f13, int f14, int[] f15, int[] f16,
            byte[] f17, Strategy strategy) {
        this.strategy = strategy;
    }

    Strategy getStrategy() {
        return strategy;
    }
}
