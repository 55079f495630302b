package com.pritanex;

/**
 * This exception is thrown when an event listener caused an exception during callback.
 */
public class PritanexEventDispatchException extends RuntimeException {

	/**
	 * Unchecked, so it can leave listener dispatch without being declared.
	 */
	private static final long serialVersionUID = 3068539085800508107L;

}
