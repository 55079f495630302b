package com.pritanex;

/**
 * Signals that the Pritanex driver has not been opened
 */
public class PritanexNotOpenException extends RuntimeException {
	private static final long serialVersionUID = 4551987779811931032L;

	/**
	 * Unchecked, so callers are not forced to catch it; thrown for any remote failure other than a
	 * dead object.
	 */
	public PritanexNotOpenException() {
		super("The pritanex driver is not open");
	}
}
