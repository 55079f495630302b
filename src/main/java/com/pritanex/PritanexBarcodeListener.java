package com.pritanex;

/**
 * Callbacks arrive on the event dispatch path, not on the caller's thread, and only after the
 * listener has been added through PritanexBarcode.addEventListener.
 */
public interface PritanexBarcodeListener {


    /**
     * This event is fired when barcode scanning has been triggered.
     */
    public void barcodeTriggeredEvent();

    /**
     * This event is fired when barcode scanning has stopped.
     */
    public void barcodeScanningStopped();

    /**
     * This event is fired when barcode scanning times out.
     */

    public void barcodeTimeoutEvent();

    /**
     *
     * This event is fired when a barcode has been scanned and decoded.
     *
     * @param data    The barcode string data
     * @param type    The decoded barcode type (see {@link PritanexBarcodeSymbology} for possible values)
     */
    public void barcodeScannedEvent(String data, int type);

}
