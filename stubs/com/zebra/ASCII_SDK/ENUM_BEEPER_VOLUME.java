// Stand-in for the Zebra RFID ASCII_SDK beeper volumes (names as the app spells them); the value
// is the level from quiet (0) to high (3).
package com.zebra.ASCII_SDK;

public enum ENUM_BEEPER_VOLUME {
    QUITE_BEEP, LOW_BEEP, MEDIUM_BEE, HIGH_BEEP;

    public int getEnumValue() {
        return ordinal();
    }
}
