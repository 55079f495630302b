// Stand-in for the TSL SwitchActionCommand (what the trigger presses do).
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

public class SwitchActionCommand extends AsciiCommand {
    public static SwitchActionCommand synchronousCommand() {
        return synchronous(new SwitchActionCommand());
    }

    public void setAsynchronousReportingEnabled(TriState value) {
        set("asynchronousReporting", value);
    }

    public void setSinglePressAction(SwitchAction value) {
        set("singlePress", value);
    }

    public void setDoublePressAction(SwitchAction value) {
        set("doublePress", value);
    }
}
