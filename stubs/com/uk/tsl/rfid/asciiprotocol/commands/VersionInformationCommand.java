// Stand-in for the TSL VersionInformationCommand; the reader fills in its answer.
package com.uk.tsl.rfid.asciiprotocol.commands;

public class VersionInformationCommand extends AsciiCommand {
    private String manufacturer;
    private String serialNumber;
    private String asciiProtocol;

    public static VersionInformationCommand synchronousCommand() {
        return synchronous(new VersionInformationCommand());
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAsciiProtocol() {
        return asciiProtocol;
    }

    /** The reader's answer. */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setAsciiProtocol(String asciiProtocol) {
        this.asciiProtocol = asciiProtocol;
    }
}
