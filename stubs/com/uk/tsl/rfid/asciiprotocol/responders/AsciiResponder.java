// Part of the TSL asciiprotocol stand-in: anything added to the AsciiCommander to take what the
// reader reports.
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface AsciiResponder {
}
