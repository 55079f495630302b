// Stand-in for the TSL BatteryStatusCommand; the reader fills in its answer.
package com.uk.tsl.rfid.asciiprotocol.commands;

public class BatteryStatusCommand extends AsciiCommand {
    private int batteryLevel;

    public static BatteryStatusCommand synchronousCommand() {
        return synchronous(new BatteryStatusCommand());
    }

    /** Charge in percent. */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /** The reader's answer. */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
