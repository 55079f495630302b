// Stand-in for the Zebra RFID ASCII_SDK response from the reader (IMsg.parse makes it from a line).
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
