package com.pritanex;

/** Base class for Pritanex exceptions */
public class PritanexException extends Exception {

	/**
	 * Checked base type for the Pritanex exceptions.
	 */
	private static final long serialVersionUID = 1011548262968409576L;

	public PritanexException() {
		
	}
	
	public PritanexException(String detailMessage) {
		super(detailMessage);
	}
	
}
