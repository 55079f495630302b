// Stand-in for the TSL BatteryStatusCommand.
package com.uk.tsl.rfid.asciiprotocol.commands;

public class BatteryStatusCommand extends AsciiCommand {
    public static BatteryStatusCommand synchronousCommand() {
        return synchronous(new BatteryStatusCommand());
    }
}
