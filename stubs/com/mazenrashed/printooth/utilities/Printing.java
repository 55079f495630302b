// Stand-in for Printooth's link to the paired printer: each print order's bytes are kept (getJobs)
// as the printer received them, and progress is reported through the PrintingCallback.
package com.mazenrashed.printooth.utilities;

import com.mazenrashed.printooth.data.printable.Printable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Printing {
    private final String address;
    private final List<byte[]> jobs = new ArrayList<>();
    private PrintingCallback printingCallback;

    public Printing(String address) {
        this.address = address;
    }

    public void setPrintingCallback(PrintingCallback callback) {
        printingCallback = callback;
    }

    public void print(ArrayList<Printable> printables) {
        if (printingCallback != null) {
            printingCallback.connectingWithPrinter();
        }
        if (address == null) {
            if (printingCallback != null) {
                printingCallback.connectionFailed("No paired printer");
            }
            return;
        }
        // Nothing is sent over Bluetooth, unlike Printooth; callbacks run on the caller's thread.
        ByteArrayOutputStream order = new ByteArrayOutputStream();
        for (Printable printable : printables) {
            byte[] bytes = printable.getBytes();
            order.write(bytes, 0, bytes.length);
        }
        jobs.add(order.toByteArray());
        if (printingCallback != null) {
            printingCallback.printingOrderSentSuccessfully();
        }
    }

    /** The print orders the printer received, one byte array per print call. */
    public List<byte[]> getJobs() {
        return jobs;
    }
}
