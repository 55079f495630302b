// Stand-in for the Zebra RFID ASCII_SDK tag memory banks.
package com.zebra.ASCII_SDK;

public enum ENUM_MEMORY_BANK {
    EPC, TID, USER, RESV
}
