// Stand-in for the Zebra RFID ASCII_SDK tag report: EPC, RSSI and, for a read, the bank data.
package com.zebra.ASCII_SDK;

public class Response_TagData extends ResponseMsg {
    public String EPCId;
    public short RSSI;
    public TagAccessOperation[] tagAcessOprations;

    public Response_TagData() {
        super(RESPONSE_TYPE.TAGDATA);
    }

    /** The result of one access operation on the tag (memory bank data as hex). */
    public static class TagAccessOperation {
        public String memoryBankData;
    }
}
