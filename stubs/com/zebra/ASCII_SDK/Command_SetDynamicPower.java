// Stand-in for the Zebra RFID ASCII_SDK dynamic power command.
package com.zebra.ASCII_SDK;

public class Command_SetDynamicPower extends Command {
    public void setEnable(boolean value) {
        set("enable", value);
    }

    public void setDisable(boolean value) {
        set("disable", value);
    }
}
