// Stand-in for the TSL BarcodeCommand; as a responder it hands barcodes to its delegate.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;

public class BarcodeCommand extends AsciiCommand {
    private IBarcodeReceivedDelegate barcodeReceivedDelegate;

    public void setBarcodeReceivedDelegate(IBarcodeReceivedDelegate delegate) {
        barcodeReceivedDelegate = delegate;
    }

    public IBarcodeReceivedDelegate getBarcodeReceivedDelegate() {
        return barcodeReceivedDelegate;
    }
}
