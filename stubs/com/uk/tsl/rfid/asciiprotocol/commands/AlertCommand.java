// Stand-in for the TSL AlertCommand (buzzer and vibrator).
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

public class AlertCommand extends AsciiCommand {
    public static AlertCommand synchronousCommand() {
        return synchronous(new AlertCommand());
    }

    public void setEnableVibrator(TriState value) {
        set("vibrator", value);
    }

    public void setEnableBuzzer(TriState value) {
        set("buzzer", value);
    }
}
