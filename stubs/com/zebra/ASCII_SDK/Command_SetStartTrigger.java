// Stand-in for the Zebra RFID ASCII_SDK start trigger command.
package com.zebra.ASCII_SDK;

public class Command_SetStartTrigger extends Command {
    public void setStartOnHandHeldTrigger(boolean value) {
        set("startOnHandHeldTrigger", value);
    }

    public void setTriggerType(ENUM_TRIGGER_ID value) {
        set("triggerType", value);
    }

    public void setStartDelay(int value) {
        set("startDelay", value);
    }

    public void setRepeat(boolean value) {
        set("repeat", value);
    }
}
