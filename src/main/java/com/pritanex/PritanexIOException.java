/*
 * Signals an I/O failure in reader calls; without a message it carries "IO Exception".
 */
package com.pritanex;

public class PritanexIOException extends PritanexException {
	private static final long serialVersionUID = -8172223357624188566L;

	public PritanexIOException() {
		super("IO Exception");
	}

	public PritanexIOException(String message) {
		super(message);
	}
}
