// Stand-in for the Zebra RFID ASCII_SDK access parameters of an inventory or read.
package com.zebra.ASCII_SDK;

public class Param_AccessConfig extends Params {
    public void setPower(short value) {
        set("power", value);
    }
}
