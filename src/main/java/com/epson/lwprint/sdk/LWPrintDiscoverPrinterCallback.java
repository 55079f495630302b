package com.epson.lwprint.sdk;

import java.util.Map;

/**
 * Told by {@link LWPrintDiscoverPrinter} when a printer is found or lost.
 */
public interface LWPrintDiscoverPrinterCallback {

    void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printerInfo);

    /**
     * printerInfo is the same kind of map that onFindPrinter receives.
     */
    void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printerInfo);
}
