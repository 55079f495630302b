package com.pritanex;

/**
 * This exception is thrown when there was no Proxcard in the field of the Pritanex at the time of the operation.
 * 
 */
public class PritanexProxcardNoCardInFieldException extends PritanexException {

	public PritanexProxcardNoCardInFieldException()
	{
		// Gives a default message so callers that throw it without arguments still log something
		// useful.
		super("No card in field");
	}
	
	public PritanexProxcardNoCardInFieldException (String detailMessage)
	{
		super (detailMessage);
	}
	
	/**
	 * Keeps the serialized form stable across builds; change it only on purpose.
	 */
	private static final long serialVersionUID = 5628789987956481747L;

}
