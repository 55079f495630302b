/*
 * Smartcard exception whose only constructor always sets the message "Card waiting time exceeded".
 */
package com.pritanex;

public class PritanexSmartcardWaitingTimeExceededException extends PritanexSmartcardException{

	private static final long serialVersionUID = 2416725418718087218L;
	
	public PritanexSmartcardWaitingTimeExceededException(){
		super("Card waiting time exceeded");
	}

}
