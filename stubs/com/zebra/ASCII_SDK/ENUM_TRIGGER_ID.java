// Stand-in for the Zebra RFID ASCII_SDK trigger events.
package com.zebra.ASCII_SDK;

public enum ENUM_TRIGGER_ID {
    TRIGGER_PRESS, TRIGGER_RELEASE
}
