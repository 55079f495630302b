package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains information relating to a detected Proxcard from a Pritanex.
 *
 */
public class PritanexProxcardDataType implements Parcelable {

	/**
	 * Contains the unique id of the proxcard.
	 */
	public byte[] uid = new byte[]{};
	
	/**
	 * Contains the type of the proxcard.
	 */
	public int type = PritanexProxcard.TYPE.UNKNOWN;
	
	/**
	 * Contains the extra proxcard data received.
	 */
	public byte[] extraData = new byte[]{};
	
	public PritanexProxcardDataType() {
	}

	public PritanexProxcardDataType(Parcel in) {
		// The read order must mirror writeToParcel exactly: length, bytes, type, length, bytes.
		uid = new byte[in.readInt()];
		in.readByteArray(uid);
		type = in.readInt();
		extraData = new byte[in.readInt()];
		in.readByteArray(extraData);
	}
	
	/**
	 * extraData keeps its empty default here, so writeToParcel never meets a null there unless a
	 * setter stores one.
	 */
	public PritanexProxcardDataType(byte[] _uid, int _type) {
		uid = _uid;
		type = _type;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A null uid or extraData, possible through the constructor or setters, makes these length
		// reads throw.
		out.writeInt(uid.length);
		out.writeByteArray(uid);
		out.writeInt(type);
		out.writeInt(extraData.length);
		out.writeByteArray(extraData);
	}

	/**
	 * Public, so the Android framework finds it by reflection when it unparcels this type.
	 */
	public static final Parcelable.Creator<PritanexProxcardDataType> CREATOR = new Parcelable.Creator<PritanexProxcardDataType>() {
		public PritanexProxcardDataType createFromParcel(Parcel in) {
			return new PritanexProxcardDataType(in);
		}

		public PritanexProxcardDataType[] newArray(int size) {
			return new PritanexProxcardDataType[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Gets the unique id of the proxcard.
	 * @return Unique id stored in a byte data field
	 */
	public byte[] getUID() {
		return uid;
	}
	
	/**
	 * Gets the Proxcard type
	 * @return Type of proxcard
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Gets a string representation of the type of proxcard
	 * @return String representation of proxcard type
	 */
	public String getTypeString () {
		return PritanexProxcard.TYPE.getString(type);
	}

	public void setUID(byte[] _uid) {
		
		uid = _uid;
	}
	
	public void setType(int proxcardType) {
	
		type = proxcardType;
	}

	public void setExtraData(byte[] _extraData) {

		extraData = _extraData;
	}
	
	/**
	 * Gets the extra data stored on the proxcard if any.
	 * @return extra data
	 */
	public byte[] getExtraData() {
		return extraData;
	}
}
