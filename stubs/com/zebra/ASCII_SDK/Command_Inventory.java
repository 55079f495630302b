// Stand-in for the Zebra RFID ASCII_SDK inventory command.
package com.zebra.ASCII_SDK;

public class Command_Inventory extends Command {
    public Param_AccessConfig AccessConfig;
    public Param_ReportConfig ReportConfig;

    @Override
    public String toString() {
        return super.toString() + " " + AccessConfig + " " + ReportConfig;
    }
}
