// Stand-in for the TSL ASCII protocol tag memory banks.
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum Databank {
    RESERVED, USER, TRANSPONDER_IDENTIFIER, ELECTRONIC_PRODUCT_CODE
}
