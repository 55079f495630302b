package com.epson.lwprint.sdk;

/**
 * Receives the progress and the end of print and tape-feed operations of {@link LWPrint}.
 */
public interface LWPrintCallback {

    /**
     * @param phase phase of the print operation; 4 means the job is complete
     */
    void onChangePrintOperationPhase(LWPrint lwPrint, int phase);

    void onChangeTapeFeedOperationPhase(LWPrint lwPrint, int phase);

    /**
     * @param status one of {@link LWPrintConnectionStatus}
     * @param deviceStatus error read from the printer's status, 0 when none was read
     */
    void onAbortPrintOperation(LWPrint lwPrint, int status, int deviceStatus);

    void onSuspendPrintOperation(LWPrint lwPrint, int status, int deviceStatus);

    /**
     * PrintController calls this for every tape feed, with CommunicationError and device status 0.
     */
    void onAbortTapeFeedOperation(LWPrint lwPrint, int status, int deviceStatus);
}
