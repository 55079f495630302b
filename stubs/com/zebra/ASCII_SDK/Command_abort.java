// Stand-in for the Zebra RFID ASCII_SDK abort command (stops the running operation).
package com.zebra.ASCII_SDK;

public class Command_abort extends Command {
}
