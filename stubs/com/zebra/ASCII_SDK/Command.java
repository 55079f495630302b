// Stand-in for the Zebra RFID ASCII_SDK command base: a command for the RFD8500 with the settings
// the app gave it (get(name), toString); GenericReader sends it.
package com.zebra.ASCII_SDK;

public abstract class Command extends Params {
}
