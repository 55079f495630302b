// Stand-in for the Zebra RFID ASCII_SDK response from the reader; a run playing the RFD8500 makes
// them and hands them to the registered listener.
package com.zebra.ASCII_SDK;

public class ResponseMsg implements IMsg {
    private final RESPONSE_TYPE responseType;

    public ResponseMsg(RESPONSE_TYPE responseType) {
        this.responseType = responseType;
    }

    public RESPONSE_TYPE getResponseType() {
        return responseType;
    }
}
