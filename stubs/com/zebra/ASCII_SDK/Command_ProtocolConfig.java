// Stand-in for the Zebra RFID ASCII_SDK protocol configuration command (echo and notifications).
package com.zebra.ASCII_SDK;

public class Command_ProtocolConfig extends Command {
    public void setEchoOff(boolean value) {
        set("echoOff", value);
    }

    public void setIncOperEndSummaryNotify(boolean value) {
        set("operEndSummaryNotify", value);
    }

    public void setIncStartOperationNotify(boolean value) {
        set("startOperationNotify", value);
    }

    public void setIncStopOperationNotify(boolean value) {
        set("stopOperationNotify", value);
    }

    public void setInctriggereventnotify(boolean value) {
        set("triggerEventNotify", value);
    }

    public void setIncBatteryEventNotify(boolean value) {
        set("batteryEventNotify", value);
    }
}
