/*
 * Holds a user ID and an opaque byte blob and carries them across the service boundary as a
 * Parcelable.
 */
package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for database user records.
 * 
 */
public class PritanexFingerprintUserRecord implements Parcelable
{
	private String userID;
	private byte[] userData;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the Parcel constructor, which reads the string first and then
		// the byte array.
		out.writeString(userID);
		out.writeByteArray(userData);
	}

	public static final Parcelable.Creator<PritanexFingerprintUserRecord> CREATOR = new Parcelable.Creator<PritanexFingerprintUserRecord>()
	{
		@Override
		public PritanexFingerprintUserRecord[] newArray(int size)
		{
			return new PritanexFingerprintUserRecord[size];
		}

		@Override
		public PritanexFingerprintUserRecord createFromParcel(Parcel in)
		{
			return new PritanexFingerprintUserRecord(in);
		}
	};

	public PritanexFingerprintUserRecord(Parcel in)
	{
		userID = in.readString();
		userData = in.createByteArray();
	}

	public PritanexFingerprintUserRecord(String id, byte[] userDataBlob)
	{
		userID = id;
		userData = userDataBlob;
	}

	public String getDatabaseUserID()
	{
		return userID;
	}

	public byte[] getUserData()
	{
		// Returns the stored array itself, so a caller's changes alter this record.
		return userData;
	}

	public void setDatabaseUserID(String userID)
	{
		this.userID = userID;
	}

	public void setUserData(byte[] userData)
	{
		this.userData = userData;
	}

}
