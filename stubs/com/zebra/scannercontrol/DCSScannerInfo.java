// Stand-in for the Zebra scanner SDK's scanner description; a run playing the device makes one and
// brings it in range with SDKHandler.scannerAppeared.
package com.zebra.scannercontrol;

public class DCSScannerInfo {
    private final int scannerId;
    private final String scannerName;
    /** The handler holding a communication session with this scanner, or null. */
    SDKHandler session;

    public DCSScannerInfo(int scannerId, String scannerName) {
        this.scannerId = scannerId;
        this.scannerName = scannerName;
    }

    public String getScannerName() {
        return scannerName;
    }

    public int getScannerID() {
        return scannerId;
    }

    public boolean isActive() {
        return session != null;
    }
}
