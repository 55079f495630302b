package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Instances of this class are sent encapsulated in instances of {@link PritanexICC#sendAPDU(PritanexAPDU)}
 * 
 * The purpose of this class is to provide a convenient way to form APDU commands according to ISO standards.
 */
public final class PritanexAPDU implements Parcelable{

	
	/**
	 * Written into every parcel after the case field; a parcel without it is read as version 1,
	 * whose ne is derived from le.
	 */
	private static final int PRITANEX_SDK_APDU_VERSION = 2;
	
	private final int cla;
	private final int ins;
	private final int p1;
	private final int p2;
	private final byte[] data;
	private final int le;
	/**
	 * Number of response bytes expected, from 1 to 65536 for cases 2 and 4 and 0 for cases 1 and
	 * 3; le always stays 0 in the public constructors, so ne is the value that gets encoded.
	 */
	private final int ne;
	private final int apduCase;
	private final boolean apduIsExtended;
	private final int sdkAPDUVersion;
	
	/**
	 * Field order here must mirror writeToParcel exactly, since the parcel carries no field names.
	 */
	public static final Parcelable.Creator<PritanexAPDU> CREATOR
      = new Parcelable.Creator<PritanexAPDU>() {
			@Override
			public PritanexAPDU createFromParcel(Parcel source) {
				return new PritanexAPDU(source);
			}

			@Override
			public PritanexAPDU[] newArray(int size) {
				return new PritanexAPDU[size];
			}
      };
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The first seven fields keep the older layout so a version 1 reader can still parse the
	 * prefix; version, extended flag and ne are appended after it, and the reading constructor
	 * depends on that order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.cla);
		dest.writeInt(this.ins);
		dest.writeInt(this.p1);
		dest.writeInt(this.p2);
		dest.writeByteArray(this.data);
		dest.writeInt(this.le);
		
		dest.writeInt(this.apduCase);
		dest.writeInt(this.sdkAPDUVersion);
		if (this.apduIsExtended){
			dest.writeInt(1);
		}
		else{
			dest.writeInt(0);
		}
		
		dest.writeInt(this.ne);
	}

	/**
	 * Reads the layout written by writeToParcel; any trailing fields must be read in the same
	 * order.
	 */
	private PritanexAPDU(Parcel in){
		this.cla = in.readInt();
		this.ins = in.readInt();
		this.p1 = in.readInt();
		this.p2 = in.readInt();
		this.data = in.createByteArray();
		this.le = in.readInt();
		this.apduCase = in.readInt();
		
		// An empty remainder is how an older-format parcel is recognised, so new fields may only
		// be appended, never inserted before this check.
		if (in.dataAvail()==0){
			// The parcel was written in the older format, which has no version, extended flag or ne fields.
			this.sdkAPDUVersion = 1;
			this.apduIsExtended = false;
			// In the older format an le of 0 meant 256, so an le of 0 becomes an ne of 256 and any
			// other le is used as it is.
			if (this.le==0){
				this.ne = 256;
			}
			else{
				this.ne = this.le;
			}
			return;
		}
		
		this.sdkAPDUVersion = in.readInt();
		
		// The extended flag travels as an int, written as 1 or 0; any nonzero value reads as true.
		this.apduIsExtended = in.readInt() != 0;
		this.ne = in.readInt();
	}
	
	/**
	 * Constructs a Case 1 APDU Command
	 * 
	 * @param cla CLA Byte.
	 * @param ins INS Byte.
	 * @param p1 P1 Byte.
	 * @param p2 P2 Byte.
	 */
	public PritanexAPDU(int cla, int ins, int p1, int p2){
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.apduCase = 1;
		this.data = new byte[0];
		this.le = 0;
		this.ne = 0;
		this.apduIsExtended = false;
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
		
		
	}
	
	/**
	 * Constructs a Case 2S APDU Command
	 * 
	 * @deprecated This constructor makes it ambiguous as to whether a Le value
	 * of 0 should be encoded (or interpreted) as 0 or 256. A value of 0 is encoded as 256
	 * by this constructor. Please use the version
	 * of this method that contains the version field "v2" for this use case.
	 * 
	 * @param cla CLA Byte.
	 * @param ins INS Byte.
	 * @param p1 P1 Byte.
	 * @param p2 P2 Byte.
	 * @param ne Maximum number of data bytes expected in the response data field. Must be between 0 and 255 inclusive (0 encodes 256).
	 */
	@Deprecated
	public PritanexAPDU(int cla, int ins, int p1, int p2, int ne){
		// Only one short Le byte is available here, so ne is limited to 0 to 255 and 0 means 256.
		if (ne < 0 || ne > 0xFF){
			throw new IllegalArgumentException("le must be between 0 and 255 inclusive (0 encodes 256)");
		}
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.le = 0;
		this.apduCase = 2;
		this.data = new byte[0];
		if (ne==0){
			this.ne = 256;
		}
		else{
			this.ne = ne;
		}
		this.apduIsExtended = false;
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
				
	}
	
	/**
	 * Constructs a Case 2S (or 2E) APDU Command
	 * 
	 * @param version The version of the API. If you are using this constructor, this string should always equal the value "v2".
	 * @param cla CLA Byte.
	 * @param ins INS Byte.
	 * @param p1 P1 Byte.
	 * @param p2 P2 Byte.
	 * @param ne Maximum number of data bytes expected in the response data field.
	 */
	public PritanexAPDU(String version, int cla, int ins, int p1, int p2, int ne){

		if (!version.equals("v2")){
			throw new IllegalArgumentException("version must be \"v2\" ");
		}
		// An ne of 0 would mean no response data, which is a Case 1 APDU, so it is rejected rather
		// than encoded.
		if (ne==0){
			throw new IllegalArgumentException("ne cannot be zero - did you want a Case 1 APDU?");
		}
		// 65536 is the largest value the two-byte extended Le can carry; it is written as 00 00.
		if (ne>0x10000){
			throw new IllegalArgumentException("ne must be in the range 1 to 65536 inclusive.");
		}
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.le = 0;
		this.apduCase = 2;
		this.data = new byte[0];
		this.ne = ne;
		// More than 256 expected bytes cannot fit in one short Le byte, so the command switches to
		// extended length; 256 itself is still short and is written as 00.
		if (ne>256){
			this.apduIsExtended = true;
		}
		else{
			this.apduIsExtended = false;
		}
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;		
	}
	
	
	/**
	 * Constructs a Case 3 APDU Command
	 * 
	 * @param cla CLA Byte.
	 * @param ins INS Byte.
	 * @param p1 P1 Byte.
	 * @param p2 P2 Byte.
	 * @param data The data field of the command APDU. Must be of length between 1 and 65535 bytes inclusive.
	 */
	public PritanexAPDU(int cla, int ins, int p1, int p2, byte[] data){
		Objects.requireNonNull(data);
		// Lc must fit in the three-byte extended form, so 65535 is the largest length allowed; an
		// empty data field would make this a Case 1 APDU.
		if (data.length<1 || data.length>0xFFFF){
			throw new IllegalArgumentException("data length must be between 1 and 65535 inclusive");
		}
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.data = data;
		this.apduCase = 3;
		this.le = 0;
		this.ne = 0;
		// A data field longer than 255 bytes needs the extended Lc, as in the v2 Case 4 constructor.
		this.apduIsExtended = data.length>0xFF;
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
	}
	
	/**
	 * Constructs a Case 4S APDU Command
	 * 
	 * @deprecated This constructor makes it ambiguous as to whether a Le value
	 * of 0 should be encoded (or interpreted) as 0 or 256. A value of 0 is encoded as 256
	 * by this constructor. Please use the version
	 * of this method that contains the version field "v2" for this use case.
	 * 
	 * @param cla CLA Byte.
	 * @param ins INS Byte.
	 * @param p1 P1 Byte.
	 * @param p2 P2 Byte.
	 * @param data The data field of the command APDU. Must be of length between 1 and 255 bytes inclusive.
	 * @param ne Maximum number of data bytes expected in the response data field. Must be between 0 and 255 inclusive (0 encodes 256).
	 */
	@Deprecated
	public PritanexAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne){
		Objects.requireNonNull(data);
		if (ne < 0 || ne > 0xFF){
			throw new IllegalArgumentException("le must be between 0 and 255 inclusive (0 encodes 256)");
		}
		// Both Lc and Le must fit in single short bytes here, so data is limited to 255 bytes.
		if (data.length<1 || data.length>0xFF){
			throw new IllegalArgumentException("data length must be between 1 and 255 inclusive");
		}
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.data = data;
		this.le = 0;
		this.apduCase = 4;		
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
		this.apduIsExtended = false;
		if (ne==0){
			this.ne = 256;
		}
		else{
			this.ne = ne;
		}
	}
	
	
	/**
	 * Constructs a Case 4S (or 4E) APDU Command
	 * 
	 * @param version The version of the API. If you are using this constructor, this string should always equal the value "v2".
	 * @param cla CLA Byte.
	 * @param ins INS Byte.
	 * @param p1 P1 Byte.
	 * @param p2 P2 Byte.
	 * @param data The data field of the command APDU. Must be of length between 1 and 65535 inclusive
	 * @param ne Maximum number of data bytes expected in the response data field.
	 */
	public PritanexAPDU(String version, int cla, int ins, int p1, int p2, byte[] data, int ne){
		
		if (!version.equals("v2")){
			throw new IllegalArgumentException("version must be \"v2\" ");
		}
		Objects.requireNonNull(data);
		if (ne==0){
			throw new IllegalArgumentException("ne cannot be zero - did you want a Case 3 APDU?");
		}
		if (ne>0x10000){
			throw new IllegalArgumentException("ne must be in the range 1 to 65536 inclusive.");
		}
		if (data.length<1 || data.length>0xFFFF){
			throw new IllegalArgumentException("data length must be between 1 and 65535 inclusive");
		}
		
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.data = data;
		this.le = 0;
		this.apduCase = 4;		
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
		this.ne = ne;
		// If either Lc or Le needs extended length, both fields are written in extended form. For
		// example, 10 data bytes with ne 300 gives 00 000A for Lc and 012C for Le.
		if (ne>256 || data.length>0xFF){
			this.apduIsExtended = true;
		}
		else{
			this.apduIsExtended = false;
		}
	}

	/**
	 * Returns a PritanexAPDU instance that represents the supplied byte stream, or null if it cannot.
	 * 
	 * @param apduStream
	 * @return A corresponding PritanexAPDU instance, or null if the supplied byte stream is invalid.
	 */
	public static PritanexAPDU fromStream(byte[] apduStream) {

		if (apduStream == null) {

			throw new IllegalArgumentException("apduStream is null");
		}

		if (apduStream.length < 4) {

			return null;
		}
		final int cla = apduStream[0] & 0xFF;
		final int ins = apduStream[1] & 0xFF;
		final int p1 = apduStream[2] & 0xFF;
		final int p2 = apduStream[3] & 0xFF;

		if (apduStream.length == 4) {
			return new PritanexAPDU(cla, ins, p1, p2);
		} else if (apduStream.length == 5) {

			final int ne = getEncodedNumber(apduStream[4]);

			return new PritanexAPDU("v2", cla, ins, p1, p2, ne);
		} else if (apduStream.length == 7 && apduStream[4] == 0x0) {

			final int ne = getEncodedNumber(apduStream[5], apduStream[6]);

			return new PritanexAPDU("v2", cla, ins, p1, p2, ne);

		} else if (apduStream[4] != 0 && apduStream.length == getEncodedNumber(apduStream[4]) + 5) {

			final int lc = getEncodedNumber(apduStream[4]);
			final byte[] dataField = new byte[lc];
			System.arraycopy(apduStream, 5, dataField, 0, lc);

			return new PritanexAPDU(cla, ins, p1, p2, dataField);
		} else if (apduStream.length > 7 && apduStream.length == getEncodedNumber(apduStream[5], apduStream[6]) + 7) {

			final int lc = getEncodedNumber(apduStream[5], apduStream[6]);
			final byte[] dataField = new byte[lc];
			System.arraycopy(apduStream, 7, dataField, 0, lc);

			return new PritanexAPDU(cla, ins, p1, p2, dataField);
		} else if (apduStream.length > 6 && apduStream[4] != 0 && apduStream.length == getEncodedNumber(apduStream[4]) + 6) {

			final int lc = getEncodedNumber(apduStream[4]);
			final byte[] dataField = new byte[lc];
			System.arraycopy(apduStream, 5, dataField, 0, lc);

			final int ne = getEncodedNumber(apduStream[lc + 5]);

			return new PritanexAPDU("v2", cla, ins, p1, p2, dataField, ne);
		} else if (apduStream.length > 9 && apduStream.length == getEncodedNumber(apduStream[5], apduStream[6]) + 9) {

			final int lc = getEncodedNumber(apduStream[5], apduStream[6]);
			final byte[] dataField = new byte[lc];
			System.arraycopy(apduStream, 7, dataField, 0, lc);

			final int ne = getEncodedNumber(apduStream[lc + 7], apduStream[lc + 8]);

			return new PritanexAPDU("v2", cla, ins, p1, p2, dataField, ne);
		} else {

			return null;
		}
	}

	public byte[] getAPDUHeader(){
		
		 ByteArrayOutputStream s = new ByteArrayOutputStream();
	  	 s.write(this.cla);
	  	 s.write(this.ins);
	  	 s.write(this.p1);
	  	 s.write(this.p2);
	  	return s.toByteArray();
	}
	
	/**
	 * @return Raw APDU as a byte array which can be transmitted.
	 */
	public byte[] getAPDU(){
		ByteArrayOutputStream s = new ByteArrayOutputStream();
  	 s.write(this.cla);
  	 s.write(this.ins);
  	 s.write(this.p1);
  	 s.write(this.p2);
  	 if (this.apduCase==3 || this.apduCase==4){
	  	 if (this.apduIsExtended){
	  		 s.write(0); // Extended APDU's will always have this extra 0 byte at this point
	  		 int lc = this.data.length;
	  		 // Lc is split big-endian; for example, 300 data bytes are written as 01 2C.
	  		 s.write((lc/256) & 0xFF); // MSB
	  		 s.write(lc & 0xFF); // LSB
	  	 }
	  	 else{
		  	 s.write(this.data.length & 0xFF);
	  	 }
	  	 try {
			s.write(this.data);
		} catch (IOException e) {
			// Impossible
		}
  	 }
  	
  	 if (this.apduCase==2 || this.apduCase==4){
  		if (this.apduIsExtended){
  			int le = this.encodeNumberExtended(this.ne);
  			// In Case 4E the leading 00 was already written before Lc, so it is written again only
  			// for Case 2E.
  			if (this.apduCase!=4){
  			   // A 0 Byte will only appear at this point for extended APDUS with no command data
  			   s.write(0);
			}
  			s.write((le/256) & 0xFF); // MSB
	  		s.write(le & 0xFF); // LSB
  		}
  		else{
  			 s.write(this.encodeNumberStandard(this.ne));
  		}
  	 }
	 
		return s.toByteArray();
		
	}
	
	int getNe(){
		return this.ne;
	}
	
	public int getCLA(){
		return cla;
	}
	
	public int getINS(){
		return ins;
	}
	
	public int getP1(){
		return p1;
	}
	/**
	 * @return P2 Property of this APDU
	 */
	public int getP2(){
		return p2;
	}

	/**
	 * @return The length of the Lc field/data field of this APDU.
	 */
	public int getNc(){
		return this.data.length;
	}

	/**
	 * @return a deep copy of the Lc data of this APDU.
	 */
	public byte[] getLcData(){
		return this.data.clone();
	}

	/**
	 * @return The APDU Case defined in ISO7816-3.
	 */
	public String getCase(){
		String extendedSuffix;
		if (this.apduIsExtended) {
			extendedSuffix = "E";
		} else {
			extendedSuffix = "S";
		}

		return String.valueOf(this.apduCase) + extendedSuffix;
	}
	
	/**
	 * @return The integer value of the APDU case
	 */
	public int getCaseInteger(){
		return this.apduCase;
	}
	
	/**
	 * @return true if the Le value (and/or Lc) will be encoded using extended length fields.
	 */
	public boolean isExtendedAPDU(){
		return apduIsExtended;
	}
	
	/**
	 * Returns only the Le field as it would be sent. The largest value in each form encodes as all
	 * zeros: 256 becomes 00 and 65536 becomes 00 00.
	 */
	public byte[] getLeBytes(){
		if (this.apduIsExtended){
	        int le = this.ne;
	        if (le==0x10000){
		        	return new byte[2];
	        }
	        else{
	        		return new byte[]{(byte)(le/256), (byte)(le)};
	        }
		}
		else{
			int le = this.ne;
			if (le==0x100){
				return new byte[1];
			}
			else{
				return new byte[] { (byte) (le) };
			}
		}
	}
	
	@Override
	public String toString() {

		return PritanexUtil.getHexString(getAPDU());
	}

	private int encodeNumberExtended(int ne) {
		if (ne==0x10000){
			return 0;
		}
		else {
			return ne;
		}
	}

	private int encodeNumberStandard(int ne) {
		if (ne == 0x100) {
			return 0;
		} else {
			return ne;
		}
	}
	
	/**
	 * A zero byte stands for 256, the short-length form's code for its maximum.
	 */
	private static int getEncodedNumber(byte b1){

		if (b1 == 0) {
			return 0x100;
		} else {
			return b1 & 0xFF;
		}
	}

	/**
	 * Two zero bytes stand for 65536; otherwise the value is big-endian, so 01 2C gives 300.
	 */
	private static int getEncodedNumber(byte b1, byte b2){

		if ((b1 == 0) && (b2 == 0)) {
			return 0x10000;
		} else {

			int num1 = b1 & 0xFF;
			int num2 = b2 & 0xFF;

			return (num1 * 0x100 + num2);
		}
	}
}
