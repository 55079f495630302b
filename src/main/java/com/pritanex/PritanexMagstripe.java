package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

public final class PritanexMagstripe {
	/**
	 * Eager singleton; the listener list below is static and shared.
	 */
	private static final PritanexMagstripe instance = new PritanexMagstripe();
	private static final EventListenerList<PritanexMagstripeListener> eventHandlers = new EventListenerList<PritanexMagstripeListener>();

	private PritanexMagstripe() {
		//private constructor hides it
	}

	public static PritanexMagstripe getInstance() {
		return instance;
	}

	/**
	 * Used for decoded tracks, as opposed to the raw bitstream event below.
	 */
	static void dispatchMagstripeReadEvent(final byte[] track1, final byte[] track2, final byte[] track3) {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexMagstripeListener>() {

			@Override
			public void run(PritanexMagstripeListener eventHandler) {
				eventHandler.magstripeReadEvent(track1, track2, track3);
			}
		});
	}

	static void dispatchMagstripeRawReadEvent(final byte[] track1raw, final byte[] track2raw, final byte[] track3raw) {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexMagstripeListener>() {

			@Override
			public void run(PritanexMagstripeListener listener) {
				listener.magstripeRawReadEvent(track1raw, track2raw, track3raw);
			}
		});
	}

	/**
	 * Adds a PritanexMagstripeListener to this object
	 */
	public void addEventListener(PritanexMagstripeListener listener) {
		eventHandlers.addListener(listener);
	}

	/**
	 * Removes a PritanexMagstripeListener from this object
	 */
	public void removeEventListener(PritanexMagstripeListener listener) {
		eventHandlers.removeListener(listener);
	}

	/**
	 * Finds if the magstripe is supported
	 * Must call Pritanex open before calling using.
	 * @return true if the device has a magstripe
	 * @throws PritanexNotOpenException if you have not called Pritanex open
	 */
	public boolean isMagstripeSupported() {
		try {
			return PritanexRemote.getServiceAPI().Magstripe_isMagstripeSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			return false;
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
	}

	/**
	 * Returns true for a zero-length array too.
	 */
	static boolean isEmptyTrack(byte[] track) {
		for (int j = 0; j < track.length; j++) {
			if (track[j] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the absolute bit index of the highest set bit, counting bit 0 as the least
	 * significant bit of byte 0. For example, {0x00, 0x05} gives 8 + 3 - 1 = 10, and -1 if every
	 * byte is zero.
	 */
	static int findLastOneBit(byte[] track) {
		for (int i = track.length - 1; i >= 0; i--) {
			if (track[i] != 0) {
				for (int j = 0; ; j++) {
					// j ends one past the top set bit, which is why the result subtracts 1.
					if ((Util.unsigned(track[i]) >>> j == 0)) {
						return i * 8 + j - 1;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Shifts left until the byte clears, so j - 1 is the number of leading zeros before the top
	 * set bit. For example, 0x05 at index 0 gives j = 6 and a result of 2.
	 */
	static int findFirstOneBit(byte[] track) {
		for (int i = 0; i < track.length; i++) {
			if (track[i] != 0) {
				int j;
				for (j = 0; ((Util.unsigned(track[i]) << j) & 255) != 0; j++) {
					// shift until all set bits have left the byte
				}
				return i * 8 + 8 - j;
			}
		}
		return -1;
	}

	/**
	 * Reverses bit order from the last set bit down to bit 0, so trailing zero padding is dropped
	 * and the result starts at that bit. The output has the same length as the input.
	 */
	public static byte[] reverseBitstream(byte[] track) {
		byte[] reversed = new byte[track.length];
		for (int i = 0; i < reversed.length; i++) {
			reversed[i] = 0;
		}
		// An all-zero track returns all zeros, which avoids a -1 index from findLastOneBit.
		if (isEmptyTrack(track)) {
			return reversed;
		}
		int srcBit = findLastOneBit(track);
		int dstBit = 0;
		while (srcBit >= 0) {
			byte bit = (byte) ((Util.unsigned(track[srcBit / 8]) >>> srcBit % 8) & 0x1);
			// Writes output bits starting from the least significant bit of byte 0.
			reversed[dstBit / 8] = (byte) (Util.unsigned(reversed[dstBit / 8]) | bit << dstBit % 8);
			srcBit--;
			dstBit++;
		}
		return reversed;
	}

	/**
	 * Splits the LSB-first bitstream into bitsPerChar-bit characters. For example, 3 bytes with
	 * bitsPerChar = 7 gives 24 bits, 3 full characters plus a partial one, in a 4-byte array.
	 * bitsPerChar must be above 0.
	 */
	public static byte[] convertBitstreamToBytes(byte[] bitstream, int bitsPerChar) {
		// The extra byte holds any leftover partial character; when the division is exact that
		// last byte is simply left as zero.
		byte[] chars = new byte[bitstream.length * 8 / bitsPerChar + 1];
		int i = 0;
		int j = 0;
		int k = 0;
		while (i < bitstream.length) {
			int bitIndex = 0;
			while (bitIndex < 8) {
				// The sign extension from >>> on a negative byte does not matter, because the mask
				// keeps only bit 0.
				int bit = (bitstream[i] >>> bitIndex) & 0x01;
				chars[j] = (byte) (chars[j] | bit << k);
				k++;
				if (k == bitsPerChar) {
					k = 0;
					j++;
				}
				bitIndex++;
			}
			i++;
		}
		return chars;
	}

}
