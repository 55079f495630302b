// Stand-in for the Zebra RFID ASCII_SDK notification kinds.
package com.zebra.ASCII_SDK;

public enum NOTIFICATION_TYPE {
    BATTERYEVENT, STOPOPERATION, OPERENDSUMMARY
}
