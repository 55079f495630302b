// Stand-in for the Zebra scanner SDK definitions the app uses.
package com.zebra.scannercontrol;

public final class DCSSDKDefs {
    private DCSSDKDefs() {
    }

    /** Event kinds; value is the bit in a subscription mask. */
    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(1), DCSSDK_EVENT_SESSION_TERMINATION(2), DCSSDK_EVENT_BARCODE(4);

        public final int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }

    public enum DCSSDK_MODE {
        DCSSDK_OPMODE_BT_NORMAL
    }

    public enum DCSSDK_RESULT {
        DCSSDK_RESULT_SUCCESS, DCSSDK_RESULT_FAILURE
    }

    public enum DCSSDK_COMMAND_OPCODE {
        DCSSDK_RSM_ATTR_SET
    }
}
