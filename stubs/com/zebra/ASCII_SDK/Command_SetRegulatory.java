// Stand-in for the Zebra RFID ASCII_SDK regulatory (region and channels) command.
package com.zebra.ASCII_SDK;

public class Command_SetRegulatory extends Command {
    public void setregion(String value) {
        set("region", value);
    }

    public void sethoppingon(boolean value) {
        set("hoppingOn", value);
    }

    public void setenabledchannels(String value) {
        set("enabledChannels", value);
    }
}
