/*
 * Exception whose only content is the fixed message "Pritanex Not Connected", passed to
 * PritanexException.
 */
package com.pritanex;

public class PritanexNotConnectedException extends PritanexException {
    private static final long serialVersionUID = -3471983746836567648L;

    public PritanexNotConnectedException() {
        super("Pritanex Not Connected");
    }

}
