// Stand-in for the Zebra RFID ASCII_SDK device-info query.
package com.zebra.ASCII_SDK;

public class Command_GetDeviceInfo extends Command {
    public void setbattery(boolean value) {
        set("battery", value);
    }
}
