// Stand-in for a Nearby internal parcelable named only by the in-tree AdvertisingOptions reader
// (zzb); it carries no fields here.
package com.google.android.gms.nearby.connection;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzv implements Parcelable {
    public static final Parcelable.Creator<zzv> CREATOR = new Parcelable.Creator<zzv>() {
        @Override
        public zzv createFromParcel(Parcel in) {
            return new zzv();
        }

        @Override
        public zzv[] newArray(int size) {
            return new zzv[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
