// Stand-in for the Zebra RFID ASCII_SDK report parameters of an inventory or read.
package com.zebra.ASCII_SDK;

public class Param_ReportConfig extends Params {
    public void setIncRSSI(boolean value) {
        set("incRSSI", value);
    }
}
