// Stand-in for the Zebra RFID ASCII_SDK memory bank read command.
package com.zebra.ASCII_SDK;

public class Command_Read extends Command {
    public Param_AccessConfig AccessConfig;
    public Param_ReportConfig ReportConfig;

    public void setBank(ENUM_MEMORY_BANK value) {
        set("bank", value);
    }

    public void setLength(short value) {
        set("length", value);
    }

    public void setOffset(short value) {
        set("offset", value);
    }

    public void setPassword(long value) {
        set("password", value);
    }

    @Override
    public String toString() {
        return super.toString() + " " + AccessConfig + " " + ReportConfig;
    }
}
