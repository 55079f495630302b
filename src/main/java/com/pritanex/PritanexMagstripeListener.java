package com.pritanex;

/**
 * interface to use as listener to PritanexMagstripe.addEventListener
 */
public interface PritanexMagstripeListener {

	/**
	 * Called when a card has been presented to the magstripe reader and
	 * the all the tracks are readable
	 */
	void magstripeReadEvent(byte[] track1, byte[] track2, byte[] track3);

	/**
	 * Called when any of the tracks are unreadable by the magstripe and 
	 * will return the raw data of all the tracks, reconstructing the raw data can be done
	 * via the {@link PritanexMagstripe}, <code>reverseBitstream</code> utility method
	 */
	void magstripeRawReadEvent(byte[] track1raw, byte[] track2raw, byte[] track3raw);

}
