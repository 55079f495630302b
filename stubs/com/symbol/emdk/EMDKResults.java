// Stand-in for Zebra's EMDK EMDKResults: the status of an EMDK call.
package com.symbol.emdk;

public class EMDKResults {

    /**
     * Only two codes in this stub; EMDK's STATUS_CODE has more, such as CHECK_XML.
     */
    public enum STATUS_CODE { SUCCESS, FAILURE }

    public STATUS_CODE statusCode;

    EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
