/*
 * Carries per-session card communication state (ATR, timing values, protocol, block sizes,
 * sequence bits and a CRC flag) across the process boundary as a Parcelable. writeToParcel and
 * readFromParcel must list the fields in exactly the same order, and CREATOR builds a new session
 * and fills it with readFromParcel. The fields are package-private, so only code in this package
 * can change them between calls.
 */
package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class containing the smartcard session data, should be provided to all smartcard methods.
 */
public final class PritanexSmartcardSession implements Parcelable{
	/**
	 * Starts as an empty array rather than null, so getATR() on a fresh session returns a
	 * zero-length copy.
	 */
	byte[] ATR = new byte[0];
	int firmwareBitDelay = 605;
	int firmwareExtraGuardTime = 0;
	int firmwareWaitingTime = 91;
	int firmwareSelectedCard = 0;

	int Fi = 372;
	int Di = 1;

	int protocol = 0;
	
	int IFSC = 32;
	int IFSD = 32;
	
	int ifdNS = 0;
	int iccNS = 0;
	boolean useCRC;

    PritanexSmartcardSession(){}

    /**
     * The reads mirror writeToParcel field for field; note that iccNS comes before ifdNS in both
     * methods.
     */
    void readFromParcel(Parcel in){
		
		ATR = in.createByteArray();
		firmwareBitDelay = in.readInt();
		firmwareExtraGuardTime = in.readInt();
		firmwareWaitingTime = in.readInt();
		firmwareSelectedCard = in.readInt();
		protocol = in.readInt();
		iccNS = in.readInt();
		ifdNS = in.readInt();
		IFSC = in.readInt();
		IFSD = in.readInt();
		// Any stored value other than 1 reads back as false.
		useCRC = in.readInt() == 1;
		Fi = in.readInt();
		Di = in.readInt();
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeByteArray(ATR);
		out.writeInt(firmwareBitDelay);
		out.writeInt(firmwareExtraGuardTime);
		out.writeInt(firmwareWaitingTime);
		out.writeInt(firmwareSelectedCard);
		out.writeInt(protocol);
		out.writeInt(iccNS);
		out.writeInt(ifdNS);
		out.writeInt(IFSC);
		out.writeInt(IFSD);
		out.writeInt(useCRC ? 1 : 0);
		out.writeInt(Fi);
		out.writeInt(Di);
	}
	
	public static final Parcelable.Creator<PritanexSmartcardSession> CREATOR = new Parcelable.Creator<PritanexSmartcardSession>(){

		@Override
		public PritanexSmartcardSession[] newArray(int size) {
			return new PritanexSmartcardSession[size];
		}

		@Override
		public PritanexSmartcardSession createFromParcel(Parcel in) {
			PritanexSmartcardSession s = new PritanexSmartcardSession();
			s.readFromParcel(in);
			return s;
		}
	};
	/**
	 * The ATR that was retrieved during the startSession
	 * @return a copy of the ATR bytes
	 */
	public byte[] getATR(){
			// Returns a clone, so callers cannot change the session's own ATR array.
			return ATR.clone();
	}
	
	void incrementIccSequenceNumber(){
		// Flips the bit between 0 and 1: 0 becomes 1, and 1 or any other nonzero value becomes 0.
		if(iccNS==0){
			iccNS = 1;
		} else {
			iccNS = 0;
		}
	}

	/**
	 * Same toggle as incrementIccSequenceNumber, applied to ifdNS.
	 */
	void incrementIfdSequenceNumber(){
		if(ifdNS==0){
			ifdNS = 1;
		} else {
			ifdNS = 0;
		}
	}
	
}
