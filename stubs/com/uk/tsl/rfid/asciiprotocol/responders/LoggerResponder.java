// Stand-in for the TSL responder that writes what the reader reports to the log.
package com.uk.tsl.rfid.asciiprotocol.responders;

import android.util.Log;

public class LoggerResponder implements AsciiResponder {
    public void received(String report) {
        Log.d("AsciiCommander", report);
    }
}
