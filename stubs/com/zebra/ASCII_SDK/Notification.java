// Stand-in for the Zebra RFID ASCII_SDK notification from the reader (IMsg.parse makes it from a line).
package com.zebra.ASCII_SDK;

public class Notification implements IMsg {
    private final NOTIFICATION_TYPE notificationType;

    public Notification(NOTIFICATION_TYPE notificationType) {
        this.notificationType = notificationType;
    }

    public NOTIFICATION_TYPE getNotificationType() {
        return notificationType;
    }
}
