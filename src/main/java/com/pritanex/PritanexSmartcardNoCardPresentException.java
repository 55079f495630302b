/*
 * Exception with no fields, raised through RemotePritanexException's no-card-present check.
 */
package com.pritanex;

public class PritanexSmartcardNoCardPresentException extends PritanexException {
	private static final long serialVersionUID = -6482194498937422667L;

}
