// Stand-in for Nearby Connections' PayloadTransferUpdate; byte payloads arrive whole on the
// in-process medium, so none is ever made.
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
    private PayloadTransferUpdate() {
    }
}
