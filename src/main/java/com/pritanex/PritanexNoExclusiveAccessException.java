package com.pritanex;

/**
 * Signals that the caller does not have exclusive access to Pritanex.<br>
 * <br>
 * Once this application has acquired exclusive access to Pritanex,
 * the application must relinquish exclusive access by calling Pritanex.release().
 * You may then reacquire exclusive access by calling Pritanex.require().
 * <p>
 * Do not perform any actions suchs as connect() when it does not have exclusive access,
 * other than closing Pritanex.
 */
public class PritanexNoExclusiveAccessException extends PritanexException {
	private static final long serialVersionUID = 7842921507599227449L;
	/**
	 * Checked exception thrown when exclusive access was not acquired, and also whenever the
	 * remote service object is dead.
	 */
	public PritanexNoExclusiveAccessException() {
		super("Exclusive access to Pritanex has not been acquired.");
	}
}
