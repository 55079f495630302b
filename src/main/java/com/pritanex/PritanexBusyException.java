package com.pritanex;

/**
 * Thrown when calling function while busy processing another.
 */
public class PritanexBusyException extends PritanexException
{
	/**
	 * Signals that the service is still processing another call.
	 */
	private static final long serialVersionUID = 5490113718915914787L;
}
