// Stand-in for the TSL ReadTransponderCommand (memory bank read).
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;

public class ReadTransponderCommand extends TransponderCommand {
    public void setOffset(int value) {
        set("offset", value);
    }

    public void setLength(int value) {
        set("length", value);
    }

    public void setBank(Databank value) {
        set("bank", value);
    }
}
