// Stand-in for the Zebra RFID ASCII_SDK set-attribute command.
package com.zebra.ASCII_SDK;

public class Command_SetAttr extends Command {
    public void setattnum(int value) {
        set("attnum", value);
    }

    public void setatttype(String value) {
        set("atttype", value);
    }

    public void setattvalue(String value) {
        set("attvalue", value);
    }
}
