// Stand-in for the TSL VersionInformationCommand; the reader fills in its answer.
package com.uk.tsl.rfid.asciiprotocol.commands;

public class VersionInformationCommand extends AsciiCommand {
    private String manufacturer;

    public static VersionInformationCommand synchronousCommand() {
        return synchronous(new VersionInformationCommand());
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /** The reader's answer. */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }
}
