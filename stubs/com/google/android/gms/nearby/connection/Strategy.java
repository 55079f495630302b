// Stand-in for Nearby Connections' Strategy: advertisers are only found by discoverers of the same
// strategy. Parcelable for the in-tree parcel readers (zzb, zzk).
package com.google.android.gms.nearby.connection;

import android.os.Parcel;
import android.os.Parcelable;

public final class Strategy implements Parcelable {
    /**
     * Only P2P_CLUSTER is defined here. The real class also offers P2P_STAR and
     * P2P_POINT_TO_POINT.
     */
    public static final Strategy P2P_CLUSTER = new Strategy("P2P_CLUSTER");

    public static final Parcelable.Creator<Strategy> CREATOR = new Parcelable.Creator<Strategy>() {
        @Override
        public Strategy createFromParcel(Parcel in) {
            return new Strategy(in.readString());
        }

        @Override
        public Strategy[] newArray(int size) {
            return new Strategy[size];
        }
    };

    private final String name;

    private Strategy(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Strategy && ((Strategy) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
