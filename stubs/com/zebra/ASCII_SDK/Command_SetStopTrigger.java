// Stand-in for the Zebra RFID ASCII_SDK stop trigger command.
package com.zebra.ASCII_SDK;

public class Command_SetStopTrigger extends Command {
    public void setStopOnHandHeldTrigger(boolean value) {
        set("stopOnHandHeldTrigger", value);
    }

    public void setTriggerType(ENUM_TRIGGER_ID value) {
        set("triggerType", value);
    }

    public void setEnableStopOnTimeout(boolean value) {
        set("enableStopOnTimeout", value);
    }

    public void setStopTimeout(int value) {
        set("stopTimeout", value);
    }

    public void setEnableStopOntagcount(boolean value) {
        set("enableStopOnTagCount", value);
    }

    public void setEnableStopOnInventoryCount(boolean value) {
        set("enableStopOnInventoryCount", value);
    }

    public void setenableStopOnAccessCount(boolean value) {
        set("enableStopOnAccessCount", value);
    }
}
