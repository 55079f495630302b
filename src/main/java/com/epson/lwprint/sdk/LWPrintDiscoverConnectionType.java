package com.epson.lwprint.sdk;

/**
 * Connections that {@link LWPrintDiscoverPrinter} searches.
 */
public enum LWPrintDiscoverConnectionType {
    /**
     * This searches every connection kind; the other two limit the search to one.
     */
    ConnectionTypeAll,
    ConnectionTypeBluetooth,
    ConnectionTypeNetwork
}
