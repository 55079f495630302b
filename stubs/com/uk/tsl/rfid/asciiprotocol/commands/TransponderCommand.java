// Part of the TSL asciiprotocol stand-in: a command whose replies are transponders, handed to its
// delegate when it is a responder.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;

public abstract class TransponderCommand extends AsciiCommand {
    private ITransponderReceivedDelegate transponderReceivedDelegate;

    public void setTransponderReceivedDelegate(ITransponderReceivedDelegate delegate) {
        transponderReceivedDelegate = delegate;
    }

    public ITransponderReceivedDelegate getTransponderReceivedDelegate() {
        return transponderReceivedDelegate;
    }

    public void setOutputPower(int value) {
        set("outputPower", value);
    }

    public void setIncludeTransponderRssi(TriState value) {
        set("includeRssi", value);
    }
}
