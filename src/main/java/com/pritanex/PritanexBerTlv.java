package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This is a basic data container which keeps tag, length and value from a TLV structured data.
 * @hide
 *
 */
public final class PritanexBerTlv implements Parcelable{
	/**
	 * Marks an object already handed out by a tag search, so findNextObjectByTag moves on to the
	 * next match instead of returning the same one again.
	 */
	private boolean objectFoundAlready = false;
	private byte[] tagLengthRawData = null;
	private int tag = 0;
	private int length = 0;
	private boolean valueIsPrimitive = false;
	private byte[] primitiveValue = null;
	private PritanexBerTlv[] bertlvValue = null;

	/**
	 * this is parcelable
	 * @param parcel
	 */
	public PritanexBerTlv(Parcel parcel)
	{
		// Fields are read back in exactly the order writeToParcel writes them; changing one side
		// without the other misaligns every later field.
		objectFoundAlready = parcel.readByte() == 1;
		tagLengthRawData = parcel.createByteArray();
		tag = parcel.readInt();
		length = parcel.readInt();
		valueIsPrimitive = parcel.readByte() == 1;
		primitiveValue = parcel.createByteArray();
		bertlvValue = parcel.createTypedArray(CREATOR);

	}

	/**
	 * Also used to rebuild the child array, so nested objects come back through the same
	 * constructor recursively.
	 */
	public static final Parcelable.Creator<PritanexBerTlv> CREATOR = new Parcelable.Creator<PritanexBerTlv>()
	{
		public PritanexBerTlv[] newArray(int size)
		{
			return new PritanexBerTlv[size];
		}

		public PritanexBerTlv createFromParcel(Parcel in)
		{
			return new PritanexBerTlv(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Booleans are stored as a single byte, 1 for true and 0 for false, and read back by
		// comparing with 1.
		parcel.writeByte((byte) (objectFoundAlready ? 1 : 0));
		parcel.writeByteArray(tagLengthRawData);
		parcel.writeInt(tag);
		parcel.writeInt(length);
		parcel.writeByte((byte) (valueIsPrimitive ? 1 : 0));
		parcel.writeByteArray(primitiveValue);
		// recursive here ;-)
		parcel.writeTypedArray(bertlvValue, 1);
	}

	/**
	 * Get tag value.
	 * @return integer representation of the tag value.
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Get length value.
	 * @return integer representation of the length value
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Is primitive based?
	 * @return TRUE if primitive based, FALSE if BERTLV based.
	 */
	public boolean isValuePrimitive()
	{
		return valueIsPrimitive;
	}

	/**
	 * Is BERTLV based?
	 * @return TRUE if BERTLV based, FALSE if primitive based.
	 */
	public boolean isValueBerTlv()
	{
		return !valueIsPrimitive;
	}

	/**
	 *
	 * @return The primitive value or NULL if not primitive based.
	 */
	public byte [] getPrimitiveValue(){
		return primitiveValue;
	}

	/**
	 *
	 * @return Array of BERTLV objects or NULL if not BERTLV based.
	 */
	public PritanexBerTlv [] getBerTlvValue(){
		return bertlvValue;
	}

	/**
	 * @return the raw object data. The tag and length information of this object and all inner objects.
	 */
	public byte[] getRawData() {
		// concatenate metainfo (tag & length) and primitive data
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Returns tag and length bytes followed by the stored value bytes. For a constructed
			// object those value bytes already hold the encoded children, so the result is the
			// full encoding.
			buf.write(tagLengthRawData);
			buf.write(primitiveValue);
		} catch (IOException e) {
		}
		return buf.toByteArray();
	}

	/**
	 * resets the object found flags for all tree objects
	 */
	private void resetObjectFoundFlags()
	{
		objectFoundAlready = false;
		// Walks bertlvValue without a null check. Arrays built by readObject are never null, but
		// may be empty.
		for (int i = 0; i < bertlvValue.length; i++)
		{
			bertlvValue[i].resetObjectFoundFlags();
		}
	}

	/**
	 * recursive search function
	 * @param tagToFind tag to find
	 * @return object
	 */
	private PritanexBerTlv findObjectByTagRecurse(final int tagToFind)
	{
		// matching object not returned yet
		if (tag == tagToFind && !objectFoundAlready)
		{
			objectFoundAlready = true;
			return this;
		}

		// search in inner TLV items
		if (!valueIsPrimitive)
		{
			for (int i = 0; i < bertlvValue.length; i++)
			{
				PritanexBerTlv res = bertlvValue[i].findObjectByTagRecurse(tagToFind);
				if (res != null)
				{
					return res;
				}
			}
		}	
		return null;
	}
	
	/**
	 * Find first object with given tag searching the whole object tree.
	 * @param tagToFind tag to find
	 * @return object or NULL if no object found.
	 */
	public PritanexBerTlv findObjectByTag(final int tagToFind) 
	{
		// Clears every flag in the tree first, so this always starts over from the first match.
		resetObjectFoundFlags();
		return findObjectByTagRecurse(tagToFind);
	}
	
	
	/**
	 * Find the next object with the given tag that has not been returned yet.
	 * @param tagToFind tag to find.
	 * @return object or NULL if no object found.
	 */
	public PritanexBerTlv findNextObjectByTag(int tagToFind) 
	{
		// Keeps the flags from earlier searches. Call findObjectByTag once before a sequence of
		// these calls.
		return findObjectByTagRecurse(tagToFind);
	}
	
	
	/**
	 * If value of the object is BERTLV based convert and set primitive data into Ber-Tlv items.
	 *
	 *
	 * @param primitive  TRUE if primitive based, FALSE if BERTLV based.
	 * @throws PritanexIOException On IO error.
	 */
	public void setPrimitive(boolean primitive) throws PritanexIOException
	{
		// Passing false reparses primitiveValue into child objects and replaces bertlvValue.
		// Passing true only flips the flag and leaves the existing children in place.
		if (primitive == false)
		{
			// convert data
			ByteArrayInputStream is = new ByteArrayInputStream(primitiveValue);
			Vector<PritanexBerTlv> subtlvs = new Vector<PritanexBerTlv>();
			while (is.available() > 0)
			{
				subtlvs.addElement(new PritanexBerTlv (is));
			}
			bertlvValue = new PritanexBerTlv[subtlvs.size()];
			for (int i = 0; i < subtlvs.size(); i++)
			{
				bertlvValue[i] = subtlvs.elementAt(i);
			}
		
		}
		valueIsPrimitive = primitive;
	}
	
	/**
	 * Constructor used with an input stream. Will read a fragment of the stream into an BER-TLV object. Initial primitive status will
	 * be set by the tag. Push the result to proper converter by calling {@link #setPrimitive(boolean)}
	 * @throws PritanexIOException
	 */
	public PritanexBerTlv(ByteArrayInputStream is) throws PritanexIOException
	{
		// Consumes exactly one tag, length and value from the stream. Any bytes after it stay
		// unread for the caller.
		readObject(is);
	}

	/**
	 * Constructor used directly with byte array. This conveniently reads all the TLV structure
	 * from a given data package.
	 * @param arr The TLV data to parse.
	 * @throws PritanexIOException
	 */
	public PritanexBerTlv(byte [ ] arr) throws PritanexIOException
	{
		this(new ByteArrayInputStream(arr));
	}

	/**
	 * Reads a single TLV object - iteratively reads sub objects for inner BERTLV data.
	 * @param is input stream
	 * @throws PritanexIOException on error, include the tag and length information for this object
	 */
	private void readObject(ByteArrayInputStream is) throws PritanexIOException
	{
		// parse tag, length and data
		ByteArrayOutputStream logBuf = new ByteArrayOutputStream();
		// parseTag also sets valueIsPrimitive from bit 0x20 of the first tag byte, which decides
		// below whether the value is parsed into children.
		tag = parseTag(is, logBuf);
		length = parseLength(is, logBuf);
		// Keeps the exact tag and length bytes read, including any skipped leading zero bytes, so
		// getRawData can reproduce the input.
		tagLengthRawData = logBuf.toByteArray();
		// parse primitive (immature) data
		if (length > is.available())
			throw new PritanexIOException("Unexpected end of data");
		primitiveValue = new byte[length];
		for (int i = 0; i < length; i++)
		{
			int b = is.read();
			if (b < 0)
				throw new PritanexIOException("Unexpected end of data");
			primitiveValue[i] = (byte) b;
		}

		// check payload type. primitive payload?
		Vector<PritanexBerTlv> subtlvs = new Vector<PritanexBerTlv>();
		// A constructed value must consist entirely of complete TLV objects. Any trailing partial
		// object makes the nested constructor throw.
		if (!valueIsPrimitive)
		{
			ByteArrayInputStream buf = new ByteArrayInputStream(primitiveValue);
			while (buf.available() > 0){
				subtlvs.addElement(new PritanexBerTlv(buf));
			}
		}
		// Primitive objects get an empty array rather than null, which the tree walks rely on.
		this.bertlvValue = new PritanexBerTlv[subtlvs.size()];
		for (int i = 0; i < subtlvs.size(); i++)
		{
			this.bertlvValue[i] = subtlvs.elementAt(i);
		}

	}

	/**
	 * Parses the TAG portion of the TLV object. The method will parse from 1-4 bytes and return a numeric value.
	 * Also causes the object to have the field valueIsPrimitive set to true (from the input).
	 * @param input object stream
	 * @param logInputBuf input stream buffer (will log the parsed stream)
	 * @return numeric value of the TAG
	 * @throws PritanexIOException
	 */
	private int parseTag(ByteArrayInputStream input, ByteArrayOutputStream logInputBuf) throws PritanexIOException
	{
		boolean endSeen = false;
		int retval = 0;
		int b = 0;

		// skip leading 0x00 bytes
		while (!endSeen)
		{
			b = input.read();
			if (b < 0)
				throw new PritanexIOException("Unexpected end of data");
			if (logInputBuf != null)
				logInputBuf.write(b);
			if (b != 0)
				endSeen = true;
		}

		retval = b;
		// check for primitive object mode
		if ((b & 0x20) == 0)
		{
			valueIsPrimitive = true;
		}
		// check for "additional data" as defined in the spec
		if ((b & 0x1f) == 0x1f)
		{
			// yes we have it...
			// read rest of 'tag'
			int tagLength = 1;
			endSeen = false;
			while (!endSeen)
			{
				// Allows at most three bytes after the first, so the tag fits the four-byte int.
				// For example, 9F 02 gives tag 0x9F02.
				if (tagLength > 3)
					throw new PritanexIOException("Tag length is greater than 3");
				b = input.read();
				if (logInputBuf != null)
					logInputBuf.write(b);
				if (b < 0)
					throw new PritanexIOException("Unexpected end of data");
				tagLength++;
				// assemble internal test value
				retval <<= 8;
				retval |= b;
				if ((b & 0x80) == 0)
					endSeen = true;
				else
				{
					// A continuation byte of exactly 0x80 also ends the tag.
					if ((b & 0x7f) == 0)
						endSeen = true;
				}
			}
		}
		return retval;
	}

	/**
	 * Parses the length of the human intended portion of the TAG word. This length information defines the length of the human readable data or sub structure.
	 * @param input object stream
	 * @param logInputBuf input stream buffer (will log the parsed stream)
	 * @return integer value of the length (lengths above 2^31-1 are not supported).
	 * @throws PritanexIOException
	 */
	private int parseLength(ByteArrayInputStream input, ByteArrayOutputStream logInputBuf) throws PritanexIOException
	{
		int b = input.read();
		if (logInputBuf != null)
			logInputBuf.write(b);

		if (b < 0)
			throw new PritanexIOException("Unexpected end of data");

		// check for short length
		if (b < 0x80)
		{
			return b; // short length -  wonderful!
		}

		// Long form: the low seven bits give how many length bytes follow. For example, 82 01 00
		// means length 256.
		int lengthsOfLength = b & 0x7f;
		if (lengthsOfLength > 4)
			throw new PritanexIOException("Length is longer than 2GB - this is unsupported");
		// read more...
		long retval = 0;
		for (int i = 0; i < lengthsOfLength; i++)
		{
			b = input.read();
			if (logInputBuf != null)
				logInputBuf.write(b);
			if (b < 0)
				throw new PritanexIOException("Unexpected end of data");
			// assemble length
			retval <<= 8;
			retval |= b;
		}

		if (retval > Integer.MAX_VALUE)
		{
			throw new PritanexIOException("Length is longer than 2GB - this is unsupported");
		}
		return (int) retval;
	}

}
