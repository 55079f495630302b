// Stand-in for the Zebra RFID ASCII_SDK response kinds.
package com.zebra.ASCII_SDK;

public enum RESPONSE_TYPE {
    TAGDATA
}
