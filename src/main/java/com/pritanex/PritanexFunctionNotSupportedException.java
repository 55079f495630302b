package com.pritanex;

/**
 * Thrown if the requested function is not supported on the system.
 * <p>
 * Only check for this exception for functions that relate to hardware features that not every system has fitted.
 * 
 */
public class PritanexFunctionNotSupportedException extends PritanexException
{

	private static final long serialVersionUID = -1479203616925867488L;

	/**
	 * The message is fixed; there is no constructor that takes a cause or custom text.
	 */
	public PritanexFunctionNotSupportedException()
	{
		super("This function is not supported");
	}

}
