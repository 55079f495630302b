// Stand-in for the TSL ASCII protocol yes/no parameter values.
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum TriState {
    /**
     * No NOT_SPECIFIED here, unlike TSL's TriState, which has it.
     */
    YES, NO
}
