package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/** 
 * Represents a returned APDU from a smart card. Data contains the returned data from the card, and SW1 / SW2 contain the returned two byte status code.
**/

public final class PritanexResponseAPDU implements Parcelable
{
	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here must match the Parcel constructor exactly: data array first, then SW1,
		// then SW2. Reordering either side corrupts every parcelled response.
		dest.writeByteArray(data);
		dest.writeInt(SW1);
		dest.writeInt(SW2);
	}

	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	public static final Parcelable.Creator<PritanexResponseAPDU> CREATOR = new Creator<PritanexResponseAPDU>()
	{
		 public PritanexResponseAPDU[] newArray(int size)
		 {
			 return new PritanexResponseAPDU[size];
		 }

		 public PritanexResponseAPDU createFromParcel(Parcel source)
		 {
			 return new PritanexResponseAPDU(source);
		 }
	};

	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	private PritanexResponseAPDU(Parcel in)
	{
		// createByteArray reads the length prefix written by writeByteArray, so data comes back as
		// a fresh array of the same size.
		data = in.createByteArray();
		SW1 = in.readInt();
		SW2 = in.readInt();
	}

	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	PritanexResponseAPDU()
	{
		// An empty array rather than null keeps getData, getAPDU and toString from failing on a
		// default instance.
		this.data = new byte[0];
		this.SW1 = 0;
		this.SW2 = 0;
	}

	/**
	 * Constructs a response APDU object
	 * @param data the contents of the data to send
	 * @param sw1 the first byte of the status word value
	 * @param sw2 the second byte of the status word value
	 */
	public PritanexResponseAPDU(byte[] data, int sw1, int sw2)
	{ 
		// The array is stored without copying, so later changes by the caller show through getAPDU
		// and toString.
		this.data = data;
		// Masking keeps SW1 and SW2 in 0..255, so a byte passed as -112 (0x90 sign-extended) is
		// stored as 144. isSuccessful and getAPDUStatus compare against unsigned values and rely
		// on this.
		this.SW1 = sw1 & 0xFF;
		this.SW2 = sw2 & 0xFF; 
	}
	
	/**
	 * Constructs a response APDU object using a data stream
	 * @param stream the contents of the stream to send
	 */
	public PritanexResponseAPDU(byte[] stream)
	{ 
		// The last two bytes are always the status word. A 2-byte stream gives empty data, and
		// anything shorter is rejected.
		if(stream.length < 2) 
		{
			throw new IllegalArgumentException("stream must be >= 2 bytes long");
		}
		
		// For example, a 5-byte stream gives 3 data bytes, with SW1 and SW2 taken from indexes 3
		// and 4.
		data = new byte[stream.length - 2];
		System.arraycopy(stream, 0, data, 0, data.length);
		SW1 = Util.unsigned(stream[stream.length - 2]);
		SW2 = Util.unsigned(stream[stream.length - 1]);
	}

	private final byte[] data;

	/**
	 * @return The response APDU SW1
	 */
	public int getSW1() { return SW1; }
	private final int SW1;

	/**
	 * @return The response APDU SW2
	 */
	public int getSW2() { return SW2; }
	private final int SW2;

	/**
	 * @return The response APDU data
	 */
	public byte[] getData()
	{
		// The caller gets a copy, so changing the returned array leaves this response unchanged.
		return data.clone();
	}
	
	/**
	 * @return The complete response APDU
	 */
	public byte[] getAPDU()
	{
		// This rebuilds the same layout the stream constructor parses: data followed by SW1 and
		// SW2.
		java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
		outputStream.write(data, 0, data.length);
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, which is why the 0..255
		// range is enough here.
		outputStream.write(SW1);
		outputStream.write(SW2);
		return outputStream.toByteArray();
	}
	
	/**
	 * @return True if status word indicates success
	 */
	public boolean isSuccessful()
	{
		// Only 0x9000 counts as success. 0x9F, which getAPDUStatus reports as success with data
		// pending, returns false here.
		return SW1 == 0x90 && SW2 == 0x00;
	}
	
	/**
	 * @return A string representation of the APDU and it's data in the form:
	 *         "APDU_DATA_HERE SW1SW2"
	 */
	public String toString()
	{
		// The casts back to byte are lossless because SW1 and SW2 are held in 0..255.
		return PritanexUtil.getHexString(data)+" " + PritanexUtil.getHexString((byte)SW1, (byte)SW2);
	}

	
	/**
	 * @return A String representation of the SW1SW2
	 */
	public String getAPDUStatus()
	{
		// SW1 picks the status class and SW2 refines it. Inner switches that end in a default
		// always return, so control never falls through into the next outer case.
		switch(SW1)
		{
		case 0x62:
			switch(SW2)
			{
			case 0x00:	return "card returned no information given error";
			case 0x81:	return "card returned corrupted data";
			case 0x82:	return "card returned end of file before end of read";
			case 0x83:	return "card returned invalid DF";
			case 0x84:	return "card returned selected file is not valid, file descriptor error";
			default:	return "encountered card error in response: "+PritanexUtil.getHexString(data)+PritanexUtil.getHexString((byte)SW1)+PritanexUtil.getHexString((byte)SW2);
			}
		case 0x63:
			switch(SW2)
			{
			case 0x00:	return "card returned authentication failed, invalid secret code or forbidden value.";	
			case 0x81:	return "card returned file full from last write.";
			default:	return "encountered card error in response: "+PritanexUtil.getHexString(data)+PritanexUtil.getHexString((byte)SW1)+PritanexUtil.getHexString((byte)SW2);
			}
			
		case 0x65:	return "card returned memory failure.";
			
		// For 0x67, only SW2 0x00 gets the length message; every other SW2 is reported as a P3
		// error.
		case 0x67:	if(SW2 == 0x00) return "card returned incorrect length or address range error"; return "card returned error, incorrect parameter P3 (ISO code)";
		case 0x68:
			switch(SW2)
			{
			case 0x00:	return "The request function is not supported by the card";
			case 0x81:	return "card returned logical channel not supported";
			case 0x82:	return "card returned secure messaging not supported";
			default:	return "encountered card error in response: "+PritanexUtil.getHexString(data)+PritanexUtil.getHexString((byte)SW1)+PritanexUtil.getHexString((byte)SW2);
			}
		case 0x69:
			switch(SW2)
			{
			case 0x00:	return "card returned no successful transaction executed during session";
			case 0x81:	return "card returned unable to select indicated file, command not compatible with file organisation";
			case 0x82:	return "card returned access conditions not fulfilled";
			case 0x83:	return "card returned secret code locked";
			case 0x84:	return "card returned reference data invalidated";
			case 0x85:	return "card returned no currently selected EF, no command to monitor/no transaction manager file";
			case 0x86:	return "card returned command not allowed (No current EF)";
			case 0x87:	return "card returned expected SM data objects missing";
			case 0x88:	return "card returned SM data objects incorrect";
			default:	return "encountered card error in response: "+PritanexUtil.getHexString(data)+PritanexUtil.getHexString((byte)SW1)+PritanexUtil.getHexString((byte)SW2);
			}
		case 0x6A:
			switch(SW2)
			{
			case 0x00:	return "card returned P1 and/or P2 bytes are incorrect.";
			case 0x80:	return "card returned Incorrect parameters in data field error.";
			case 0x81:	return "card returned command not supported or blocked.";
			case 0x82:	return "card returned File not found.";
			case 0x83:	return "card returned Record not found.";
			case 0x84:	return "card returned Insufficient memory space in record or file.";
			case 0x85:	return "card returned Lc inconsistent with TLV structure.";
			case 0x86:	return "card returned Incorrect P1-P2 parameters.";
			case 0x87:	return "card returned P3 value is inconsistent with P1 and P2 values.";
			case 0x88:	return "card returned Referenced data not found";
			default:	return "encountered card error in response: "+PritanexUtil.getHexString(data)+PritanexUtil.getHexString((byte)SW1)+PritanexUtil.getHexString((byte)SW2);
			}
			
		case 0x6B:	return "card returned illegal address error.";		
		case 0x6C:	return "card returned incorrect P3 length error";
		case 0x6D:	return "card returned illegal command error";
		case 0x6E: 	return "card returned Incorrect application CLA";
		case 0x6F:	return "card returned checking error";
			
		case 0x90:	return "command executed without error";
		case 0x91:	return "card returned purse balance error";
		case 0x92:	if(SW2 == 0x02) return "card returned memory error while writing"; return "card returned memory error";
		
		case 0x94:
			switch(SW2)
			{
			case 0x04:	 return "card returned purse selection error or invalid purse";	
			case 0x06:	return "card returned invalid purse detected during replacement debit step";
			case 0x08:	return "card returned key file selection error";
			default:	return "card returned file error";
			}
			
		case 0x98:
			switch(SW2)
			{
			case 0x00:	return "card returned security warning";
			case 0x04:	return "card returned access authorisation not fulfilled";
			case 0x06:	return "card returned access authorisation in debit not fulfilled for the replacement debit step";
			case 0x34:	return "card returned error due to invalid SSD order sequence";
			case 0x20:	return "card returned no temporary transaction key established";
			default:	return "card returned security error";
			}
			
		// SW2 is printed in decimal here, not hex.
		case 0x9F:	return "success, " + SW2 + "bytes of data available to be read";
		
		// Unlike the inner defaults, this message leaves out the response data.
		default:		return "encountered unrecognised SW in response: "+PritanexUtil.getHexString((byte)SW1)+PritanexUtil.getHexString((byte)SW2);
		}	
	}
}
