// Stand-in for the Zebra RFID ASCII_SDK battery notification.
package com.zebra.ASCII_SDK;

public class Notification_BatteryEvent extends Notification {
    public int Level;
    public boolean Charging;
    public String Cause;

    public Notification_BatteryEvent() {
        super(NOTIFICATION_TYPE.BATTERYEVENT);
    }
}
