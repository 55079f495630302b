package com.epson.lwprint.sdk;

import android.os.Debug;
import android.util.Log;

import java.util.Locale;

/**
 * The class used by LWPrint for printing logging
 * *
 */
public class LWPrintLogger {
	/**
	 * While this is false, the d and v methods do nothing at all, but i, w and e always write to
	 * the log.
	 */
	private static final boolean ENABLE_LOGGING = false;

	/**
	 * Debug
	 * @param tag identifier
	 * @param msg message
	 */
	public static void d(String tag, String msg) {
		if (ENABLE_LOGGING) {
			// Depth 2 skips getStackTrace and this method, pointing at the code that called the
			// logger; calling getStackTrace through any extra helper would shift it.
			StackTraceElement element = getStackTrace(2);
			Log.d(getTag(element), getHead(element) + msg);
		}
	}
	
	/**
	 * Debug
	 * @param msg message
	 */
	public static void d(String msg) {
		if (ENABLE_LOGGING) {
			StackTraceElement element = getStackTrace(2);
			Log.d(getTag(element), getHead(element) + msg);
		}
	}
	
	/**
	 * Debug
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void d(String msg, Throwable tr) {
		if (ENABLE_LOGGING) {
			StackTraceElement element = getStackTrace(2);
			Log.d(getTag(element), getHead(element) + msg, tr);
		}
	}
	
	/**
	 * Debug
	 * @param tag identifier
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (ENABLE_LOGGING) {
			StackTraceElement element = getStackTrace(2);
			Log.d(getTag(element), getHead(element) + msg, tr);
		}
	}

	/**
	 * Verbose
	 * @param tag identifier
	 * @param msg message
	 */
	public static void v(String tag, String msg) {
		if (ENABLE_LOGGING) {
			StackTraceElement element = getStackTrace(2);
			Log.v(getTag(element), getHead(element) + msg);
		}
	}

	/**
	 * Verbose
	 * @param msg message
	 */
	public static void v(String msg) {
		if (ENABLE_LOGGING) {
			StackTraceElement element = getStackTrace(2);
			Log.v(getTag(element), getHead(element) + msg);
		}
	}

	/**
	 * Verbose
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void v(String msg, Throwable tr) {
		if (ENABLE_LOGGING) {
			StackTraceElement element = getStackTrace(2);
			Log.v(getTag(element), getHead(element) + msg, tr);
		}
	}

	/**
	 * Verbose
	 * @param tag identifier
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void v(String tag, String msg, Throwable tr) {
		if (ENABLE_LOGGING) {
			StackTraceElement element = getStackTrace(2);
			Log.v(getTag(element), getHead(element) + msg, tr);
		}
	}

	/**
	 * Information
	 * @param tag identifier
	 * @param msg message
	 */
	public static void i(String tag, String msg) {
		StackTraceElement element = getStackTrace(2);
		// The tag argument does not become the Android log tag; it is put in front of the message,
		// and the caller's class name is used as the tag.
		Log.i(getTag(element), getHead(element) + tag + " " + msg);
	}

	/**
	 * Information
	 * @param msg message
	 */
	public static void i(String msg) {
		StackTraceElement element = getStackTrace(2);
		Log.i(getTag(element), getHead(element) + msg);
	}

	/**
	 * Information
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void i(String msg, Throwable tr) {
		StackTraceElement element = getStackTrace(2);
		Log.i(getTag(element), getHead(element) + msg, tr);
	}

	/**
	 * Information
	 * @param tag identifier
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void i(String tag, String msg, Throwable tr) {
		StackTraceElement element = getStackTrace(2);
		Log.i(getTag(element), getHead(element) + tag + " " + msg, tr);
	}

	/**
	 * Warning
	 * @param tag identifier
	 * @param msg message
	 */
	public static void w(String tag, String msg) {
		StackTraceElement element = getStackTrace(2);
		Log.w(getTag(element), getHead(element) + tag + " " + msg);
	}

	/**
	 * Warning
	 * @param msg message
	 */
	public static void w(String msg) {
		StackTraceElement element = getStackTrace(2);
		Log.w(getTag(element), getHead(element) + msg);
	}

	/**
	 * Warning
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void w(String msg, Throwable tr) {
		StackTraceElement element = getStackTrace(2);
		Log.w(getTag(element), getHead(element) + msg, tr);
	}

	/**
	 * Warning
	 * @param tag identifier
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void w(String tag, String msg, Throwable tr) {
		StackTraceElement element = getStackTrace(2);
		Log.w(getTag(element), getHead(element) + tag + " " + msg, tr);
	}
	
	/**
	 * Error
	 * @param tag identifier
	 * @param msg message
	 */
	public static void e(String tag, String msg) {
		StackTraceElement element = getStackTrace(2);
		Log.e(getTag(element), getHead(element) + tag + " " + msg);
	}

	/**
	 * Error
	 * @param msg message
	 */
	public static void e(String msg) {
		StackTraceElement element = getStackTrace(2);
		Log.e(getTag(element), getHead(element) + msg);
	}

	/**
	 * Error
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void e(String msg, Throwable tr) {
		StackTraceElement element = getStackTrace(2);
		Log.e(getTag(element), getHead(element) + msg, tr);
	}

	/**
	 * Error
	 * @param tag identifier
	 * @param msg message
	 * @param tr Throwable Exception
	 */
	public static void e(String tag, String msg, Throwable tr) {
		StackTraceElement element = getStackTrace(2);
		Log.e(getTag(element), getHead(element) + tag + " " + msg, tr);
	}
	
	/**
	 * This goes through v, so it logs nothing while ENABLE_LOGGING is false. Sizes are divided by
	 * 1024 with integer division, so 1500 bytes shows as 1kb.
	 */
	public static void heap() {
		LWPrintLogger.v("heap : " + "Free=" + Long.toString(Debug.getNativeHeapFreeSize()/1024L) + "kb" + ", Allocated=" + Long.toString(Debug.getNativeHeapAllocatedSize()/1024L) + "kb" + ", Size=" + Long.toString(Debug.getNativeHeapSize()/1024L) + "kb");
	}
	
	/**
	 * obtain a caller information. A depth of 2 is the caller
	 * of the public logging method.
	 * @param depth caller depth
	 * @return stack-trace element of caller.
	 */
	private static StackTraceElement getStackTrace(int depth) {
		return new Throwable().getStackTrace()[depth];
	}
	/**
	 * logging tag. The class name of caller.
	 * @param stackTrace caller information
	 * @return class name of caller
	 */
	private static String getTag(StackTraceElement stackTrace) {
		return stackTrace.getClassName(); // supply caller class name to tag.
	}
	/**
	 * log header. The filename and line-number of caller.
	 * @param stackTrace caller information
	 * @return header text for the message
	 */
	private static String getHead(StackTraceElement stackTrace) {
		// supply file name and line number to the head of message.
		return String.format(Locale.JAPANESE, "at (%s:%d)", stackTrace.getFileName(), stackTrace.getLineNumber());
	}
}
