/*
 * Rebuilds an AdvertisingOptions from a SafeParcel-encoded Parcel. Each local starts at a default,
 * and a loop reads tagged fields until the object's end offset, overwriting the matching local.
 * The collected values then go to the constructor in id order. Ids absent from the parcel keep
 * their default, so a writer that sends fewer fields still yields a complete object. The
 * Parcelable machinery calls createFromParcel or newArray on this creator, and no state is kept
 * between calls.
 */
package com.google.android.gms.nearby.connection;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

// Reads AdvertisingOptions from a SafeParcel; each variable holds the parcel field of the same id
public final class zzb implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // Reads the object header and returns the absolute data position where this object's
        // fields stop; the loop below must not read past it.
        int end = SafeParcelReader.validateObjectHeader(in);
        Strategy strategy = null;
        // Defaults apply only when an id is missing, and they differ per field: most flags default
        // to true, while field7, field12 to field14, field20 and enableInLowPowerMode default to
        // false. The ints and the long start at 0, and the arrays, the Strategy and the uuid stay
        // null.
        boolean connectionTypeBle = true;
        boolean field3 = true;
        boolean field4 = true;
        boolean field5 = true;
        byte[] field6 = null;
        boolean field7 = false;
        ParcelUuid uuid = null;
        boolean field9 = true;
        boolean field10 = true;
        boolean field11 = true;
        boolean field12 = false;
        boolean field13 = false;
        boolean field14 = false;
        int field15 = 0;
        int field16 = 0;
        byte[] field17 = null;
        long timeoutMillis = 0L;
        zzv[] field19 = null;
        boolean field20 = false;
        boolean autoUpgradeBandwidth = true;
        boolean enableInLowPowerMode = false;
        boolean supportBleUuidScanning = true;
        int[] field24 = null;
        int[] field25 = null;
        boolean reliableMessagesSupported = true;
        int field27 = 0;
        byte[] field28 = null;
        boolean field29 = true;
        // Each pass consumes one complete field, so for a well-formed parcel the loop stops
        // exactly at end; if an id repeats, the later value replaces the earlier one.
        while (in.dataPosition() < end) {
            // The header packs the field id together with the field's size, and the typed read
            // calls below use it to know how many bytes to consume.
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    strategy = SafeParcelReader.createParcelable(in, header, Strategy.CREATOR);
                    break;
                case 2:
                    connectionTypeBle = SafeParcelReader.readBoolean(in, header);
                    break;
                case 3:
                    field3 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.createByteArray(in, header);
                    break;
                case 7:
                    field7 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 8:
                    uuid = SafeParcelReader.createParcelable(in, header, ParcelUuid.CREATOR);
                    break;
                case 9:
                    field9 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 10:
                    field10 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 11:
                    field11 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 12:
                    field12 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 13:
                    field13 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 14:
                    field14 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 15:
                    field15 = SafeParcelReader.readInt(in, header);
                    break;
                case 16:
                    field16 = SafeParcelReader.readInt(in, header);
                    break;
                case 17:
                    field17 = SafeParcelReader.createByteArray(in, header);
                    break;
                case 18:
                    // Example: a parcel holding only id 18 with value 5000 leaves every other
                    // local at its default, so the result has timeoutMillis 5000,
                    // connectionTypeBle true and field7 false.
                    timeoutMillis = SafeParcelReader.readLong(in, header);
                    break;
                case 19:
                    field19 = SafeParcelReader.createTypedArray(in, header, zzv.CREATOR);
                    break;
                case 20:
                    field20 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 21:
                    autoUpgradeBandwidth = SafeParcelReader.readBoolean(in, header);
                    break;
                case 22:
                    enableInLowPowerMode = SafeParcelReader.readBoolean(in, header);
                    break;
                case 23:
                    supportBleUuidScanning = SafeParcelReader.readBoolean(in, header);
                    break;
                case 24:
                    field24 = SafeParcelReader.createIntArray(in, header);
                    break;
                case 25:
                    field25 = SafeParcelReader.createIntArray(in, header);
                    break;
                case 26:
                    reliableMessagesSupported = SafeParcelReader.readBoolean(in, header);
                    break;
                case 27:
                    field27 = SafeParcelReader.readInt(in, header);
                    break;
                case 28:
                    field28 = SafeParcelReader.createByteArray(in, header);
                    break;
                case 29:
                    field29 = SafeParcelReader.readBoolean(in, header);
                    break;
                default:
                    // Ids this reader does not handle are stepped over using the size in their
                    // header, so extra fields from a newer writer do not break parsing.
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Throws if the position does not land exactly on end, which catches a field whose
        // declared size disagreed with what was read.
        SafeParcelReader.ensureAtEnd(in, end);
        // Argument order must follow field ids 1 through 29; swapping two booleans of the same
        // type would still compile but silently exchange their values.
        return new AdvertisingOptions(strategy, connectionTypeBle, field3, field4, field5, field6, field7, uuid, field9, field10, field11, field12, field13, field14, field15, field16, field17, timeoutMillis, field19, field20, autoUpgradeBandwidth, enableInLowPowerMode, supportBleUuidScanning, field24, field25, reliableMessagesSupported, field27, field28, field29);
    }

    @Override
    public final Object[] newArray(int size) {
        // Supplies a typed array of the requested length with null slots, as Parcel needs when
        // reading arrays of this type.
        return new AdvertisingOptions[size];
    }
}
