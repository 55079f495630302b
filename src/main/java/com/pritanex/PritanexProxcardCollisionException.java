package com.pritanex;

/**
 * This exception is thrown when more than one Proxcard is visible to the Pritanex at the time of the operation.
 * 
 */
public class PritanexProxcardCollisionException extends PritanexException {

	/**
	 * Keeps the serialized form stable across builds; change it only on purpose.
	 */
	private static final long serialVersionUID = -7045338104821088191L;

}
