// Stand-in for the Zebra scanner SDK's firmware update event (never raised here).
package com.zebra.scannercontrol;

public class FirmwareUpdateEvent {
    private FirmwareUpdateEvent() {
    }
}
