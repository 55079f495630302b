// Stand-in for the TSL transponder report; a run playing the reader makes them.
package com.uk.tsl.rfid.asciiprotocol.responders;

import java.util.Arrays;

public class TransponderData {
    private final String epc;
    private final Integer rssi;
    private final byte[] readData;

    public TransponderData(String epc, Integer rssi, byte[] readData) {
        this.epc = epc;
        this.rssi = rssi;
        this.readData = readData;
    }

    public String getEpc() {
        return epc;
    }

    public Integer getRssi() {
        return rssi;
    }

    public byte[] getReadData() {
        return readData;
    }

    @Override
    public String toString() {
        return "EPC " + epc + " RSSI " + rssi + " data " + Arrays.toString(readData);
    }
}
