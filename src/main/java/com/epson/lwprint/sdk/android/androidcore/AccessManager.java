package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.core.command.PrintCoreCommandFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Access to a printer over a {@link DeviceConnection}: opening and closing the connection and
 * reading the printer's status. Subclasses adapt it to a kind of connection.
 */
public class AccessManager {

    public enum DeviceAccessStatus {
        DeviceAccessStatusConnectionSuccess,
        DeviceAccessStatusDisconnectionSuccess,
        DeviceAccessStatusPortOpenError,
        DeviceAccessStatusConnectionFailure
    }

    DeviceConnection deviceConnection;
    /** Length of the printer's status reply, from LWPrintProductInformation */
    int statusLength;
    PrintCoreCommandFilter _commandFilter = new PrintCoreCommandFilter();

    public AccessManager(DeviceConnection conn) {
        deviceConnection = conn;
    }

    public DeviceAccessStatus requestAccessForStatus() {
        // A failed open() is reported as PortOpenError; no other failure status comes from here.
        return deviceConnection.open() ? DeviceAccessStatus.DeviceAccessStatusConnectionSuccess
                : DeviceAccessStatus.DeviceAccessStatusPortOpenError;
    }

    public DeviceAccessStatus releaseAccessForStatus() {
        // A failed close() is reported as ConnectionFailure.
        return deviceConnection.close() ? DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess
                : DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
    }

    /**
     * Reads a status reply of statusLength bytes. The command that asks the printer for its
     * status is hidden data that is not in the project, so none is sent first.
     * @return the status, or null when nothing could be read
     */
    public Map<String,Integer> getPrinterStatus() {
        byte[] buf = new byte[statusLength];
        // A failed receive gives null rather than an empty map, so callers can tell no reply from
        // a reply that decoded to no fields.
        if (!deviceConnection.receive(buf, statusLength)) {
            return null;
        }
        return parseStatusFromLwStatus(buf);
    }

    /**
     * The layout of the status reply is hidden data that is not in the project: nothing is
     * decoded and the status is empty.
     */
    Map<String,Integer> parseStatusFromLwStatus(byte[] statusbuff) {
        // A new map is returned on each call and never null.
        return new HashMap<String,Integer>();
    }
}
