package com.pritanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Contains common and generic utility methods that are used in Pritanex.
 */
class Util {

	/**
	 * Interruption is swallowed and the interrupt flag is not restored, so the sleep may end early
	 * without notice.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Converts a string such as "0a5f" to a byte array { 0x0a, 0x5f }
	 */
	public static byte[] hexStringToByteArray(String s) {
		// Input must have an even length; for an odd length the last charAt(i + 1) is out of
		// range. Strings shorter than 2 give an empty array.
		if (s.length() < 2)
			return new byte[0];

		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			// Non-hex characters give a digit of -1, which silently corrupts that byte rather than
			// failing.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Pads the given string with leading zeros up to the given length.
	 */
	public static String padWithZeros(String s, int length) {
		while (s.length() < length) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * If data is already at least desiredLength, it is returned unchanged and never truncated.
	 */
	public static byte[] padEndWithZeros(byte[] data, int desiredLength) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(data);
			int numZerosToAppend = desiredLength - data.length;
			while (numZerosToAppend > 0) {
				outputStream.write(0);
				numZerosToAppend--;
			}
		} catch (IOException e) {
			return data; // Could not write successfully
		}
		return outputStream.toByteArray();
	}

	public static byte[] concat(byte[]... arrays) {
		if (arrays.length == 0)
			return new byte[0];

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < arrays.length; i++)
				outputStream.write(arrays[i]);
		} catch (IOException e) {
			// ByteArrayOutputStream does not actually throw here; this branch only satisfies the
			// checked IOException.
			return arrays[0]; // Could not concatenate the arrays
		}
		return outputStream.toByteArray();
	}

	public static void arraycopy(int[] src, int[] dest) {
		// Copies only the overlap; for example, with lengths 5 and 3, three ints are copied and
		// the rest of dest is untouched.
		System.arraycopy(src, 0, dest, 0, Math.min(src.length, dest.length));

	}

	/**
	 * Compares two arrays of bytes.
	 * 
	 * @return <code>true</code> if the two arrays contains exactly the same
	 *         data, <code>false</code> otherwise.
	 */
	public static boolean compareArrays(byte[] array1, byte[] array2) {
		if (array1.length != array2.length)
			return false;

		for (int i = 0; i < array1.length; i++) {
			if (array1[i] != array2[i])
				return false;
		}

		return true;
	}

	/**
	 * Compares the first count bytes starting from startIndex in two arrays of bytes.
	 *
	 * @return <code>true</code> if the two arrays contains exactly the same data at
	 * the given index and number of bytes, <code>false</code> otherwise.
	 */
	public static boolean compareArrays(byte[] array1, byte[] array2, int startIndex, int count) {
		// Out-of-range windows return false instead of throwing. With a count of 0, the result is
		// always true if startIndex fits.
		if (array1.length < startIndex + count)
			return false;
		if (array2.length < startIndex + count)
			return false;

		for (int i = startIndex; i < (startIndex + count); i++) {
			if (array1[i] != array2[i])
				return false;
		}

		return true;
	}


	/**
	 * Performs a bit-wise 'exclusive or' on the two arrays.
	 */
	public static byte[] xorArrays(byte[] A, byte[] B) {
		if (A.length != B.length)
			throw new IllegalArgumentException();

		byte[] res = new byte[A.length];
		for (int i = 0; i < A.length; i++)
			res[i] = (byte) (A[i] ^ B[i]);

		return res;
	}

	/**
	 * Extracts the last part of the array.
	 *
	 * @return A sub array of bytes.
	 */
	public static byte[] subArray(byte[] arrayToExtractFrom, int startIndex) {
		return subArray(arrayToExtractFrom, startIndex, arrayToExtractFrom.length - startIndex);
	}

	/**
	 * Extracts a small part of the given array.
	 *
	 * @return A subarray of bytes.
	 */
	public static byte[] subArray(byte[] arrayToExtractFrom,
								  int startIndex, int numberOfBytesToRead) {
		// The result is clipped at the array end; for example, length 10, start 8 and count 5 give
		// 2 bytes.
		byte[] res = new byte[Math.min(numberOfBytesToRead,
				arrayToExtractFrom.length - startIndex)];
		System.arraycopy(arrayToExtractFrom, startIndex, res, 0, Math.min(
				numberOfBytesToRead, arrayToExtractFrom.length - startIndex));

		return res;
	}

	/**
	 * Converts byte array to a short assuming little-endian
	 *
	 * @param buf byte array with two entries
	 * @return a short whose value is the little-endian interpretation of the byte values
	 *         specified in the byte array
	 */
	public static short convertByteArrayToShortLEndian(byte[] buf) {
		// Example: {0x34, 0x12} gives 0x1234. The masks stop sign extension of the low byte from
		// clobbering the high byte.
		return (short) (((buf[1] << 8) & 0xff00) | (buf[0] & 0xff));
	}

	/**
	 * Convert byte array to a short assuming big-endian
	 *
	 * @param buf byte array with two entries
	 * @return a short whose value is the big-endian interpretation of the byte values
	 *         specified in the byte array
	 */
	public static short convertByteArrayToShort(byte[] buf) {
		// Example: {0x12, 0x34} gives 0x1234.
		return (short) (((buf[0] << 8) & 0xff00) | (buf[1] & 0xff));
	}

	public static int readPref(Context context, String key, int defaultValue) {
		// Every key shares one private preferences file, so keys must be unique across callers.
		SharedPreferences preferences = context.getSharedPreferences("PritanexUtilPrefs", Context.MODE_PRIVATE);
		return preferences.getInt(key, defaultValue);
	}

	public static void writePref(Context context, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences("PritanexUtilPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// commit() writes synchronously and blocks the calling thread until the data is on disk.
		editor.commit();

	}

	private static byte[] beepSound;
	private static AudioTrack audioTrack;
	/**
	 * Reset to 0 on failure so the next beep rebuilds the track.
	 */
	private static int beepSoundSampleRate; // 0 indicates init needed


	/**
	 * Initializes the audio track for making beep sounds.
	 */
	private static void initBeep() {
		// Releases any previous track before it is replaced, so a re-init does not leak the native
		// audio resource.
		if (audioTrack != null) {
			audioTrack.release();
		}
		beepSoundSampleRate = 14400;
		double durationSeconds = 0.2;
		double freq = 3300.0;
		// fill out a sin wave for 200 ms
		int numSamples = (int) (beepSoundSampleRate * durationSeconds);
		double sample[] = new double[numSamples];
		beepSound = new byte[numSamples * 2];
		for (int i = 0; i < numSamples; ++i) {
			sample[i] = Math.sin(2 * Math.PI * i / (beepSoundSampleRate / freq));
		}
		int idx = 0;
		for (double v : sample) {
			short pcmSample = (short) (v * Short.MAX_VALUE);
			// Stored little-endian, low byte first, as ENCODING_PCM_16BIT expects.
			beepSound[idx++] = (byte) (pcmSample & 0x00ff);
			beepSound[idx++] = (byte) ((pcmSample & 0xff00) >>> 8);
		}
		// In static mode, the buffer size must equal the data length so the whole beep fits in one
		// write.
		audioTrack =
				new AudioTrack(AudioManager.STREAM_MUSIC, beepSoundSampleRate,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
						beepSound.length, AudioTrack.MODE_STATIC);

		audioTrack.write(beepSound, 0, beepSound.length);
	}

	/**
	 * A beep sound is made on a STREAM_MUSIC level audioTrack.
	 */
	public static void beep() {
		try {
			if (beepSoundSampleRate == 0) {
				initBeep();
			}

			// Stop and then reload rewinds the static buffer so the beep replays from the start on
			// every call.
			audioTrack.stop();
			audioTrack.reloadStaticData();
			audioTrack.play();
		} catch (IllegalStateException e) {
			beepSoundSampleRate = 0; // Force a re-init on next trigger
		}
	}

	/**
	 * Represents an unsigned byte (a "byte" ranging from 0 to 255).
	 *
	 * @return The same value in the range 0 to 255.
	 */
	public static int unsigned(byte valueToMakeUnsigned) {
		return valueToMakeUnsigned & 0xFF;
	}

	/**
	 * Little-endian: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] convertIntToByteArray(int value) {
		byte[] arr = new byte[4];
		arr[3] = (byte) ((value & 0xFF000000) >> 24);
		arr[2] = (byte) ((value & 0x00FF0000) >> 16);
		arr[1] = (byte) ((value & 0x0000FF00) >> 8);
		arr[0] = (byte) (value & 0x000000FF);

		return arr;
	}

	public static byte[] convertShortToByteArray(short value) {
		byte[] arr = new byte[2];
		// Little-endian: 0x1234 gives {0x34, 0x12}.
		arr[1] = (byte) ((value & 0x0000FF00) >> 8);
		arr[0] = (byte) (value & 0x000000FF);

		return arr;
	}
}
