// Stand-in for the Zebra scanner SDK's event delegate.
package com.zebra.scannercontrol;

public interface IDcsSdkApiDelegate {
    void dcssdkEventScannerAppeared(DCSScannerInfo info);

    void dcssdkEventScannerDisappeared(int scannerId);

    void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo info);

    void dcssdkEventCommunicationSessionTerminated(int scannerId);

    void dcssdkEventBarcode(byte[] barcode, int barcodeType, int scannerId);

    void dcssdkEventImage(byte[] image, int scannerId);

    void dcssdkEventVideo(byte[] frame, int scannerId);

    void dcssdkEventBinaryData(byte[] data, int scannerId);

    void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event);

    void dcssdkEventAuxScannerAppeared(DCSScannerInfo info, DCSScannerInfo auxInfo);
}
