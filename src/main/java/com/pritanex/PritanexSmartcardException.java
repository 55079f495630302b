package com.pritanex;

/**
 * The base type for card-level failures, which PritanexSmartcardWaitingTimeExceededException
 * extends.
 */
public class PritanexSmartcardException extends PritanexException{
	private static final long serialVersionUID = -134810145330098873L;

	public PritanexSmartcardException(){
		super();
	}
	
	public PritanexSmartcardException(String message){
		super(message);
	}

}
