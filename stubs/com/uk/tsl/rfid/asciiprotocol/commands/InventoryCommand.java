// Stand-in for the TSL InventoryCommand.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

public class InventoryCommand extends TransponderCommand {
    public static InventoryCommand synchronousCommand() {
        return synchronous(new InventoryCommand());
    }

    public void setTakeNoAction(TriState value) {
        set("takeNoAction", value);
    }
}
