// Stand-in for the TSL ASCII protocol trigger switch actions.
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum SwitchAction {
    INVENTORY, USER, BARCODE
}
