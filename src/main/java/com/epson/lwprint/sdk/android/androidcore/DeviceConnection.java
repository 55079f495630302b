/*
 * Base device connection whose I/O does nothing: open, close, send, receive and getPortStatus
 * report success, while receiveAll and getPrinterStatus return null. The constructor keeps the
 * printer info map and builds an AccessManager linked back to this connection, with a status
 * length looked up by model.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

public class DeviceConnection
{
    public static final int DEVICE_CONNECTION_OPEN_TIMEOUT = 15000;  // 15 seconds
    public static final int DEVICE_CONNECTION_SEND_TIMEOUT = 120000; //  2 minutes

    Map<String, String> printerInfo;    
    boolean printProcessing;
    AccessManager accessManager;

    public DeviceConnection(Map<String, String> pinfo)
    {
        printerInfo = pinfo;

        accessManager = new AccessManager(this);

        LWPrintProductInformation pInfo = new LWPrintProductInformation();
        String modelName = printerInfo.get("");
        // getStatusLengthForModel gives 0 for an unknown model or a non-numeric length.
        accessManager.statusLength = pInfo.getStatusLengthForModel(modelName);
    }
    
    public boolean open()
    {
        return true;
    }
    
    public boolean close()
    {
        return true;
    }

    public boolean send(byte[] sbuf, int size, boolean isStatus)
    {
        return true;
    }

    public boolean send(byte[] sbuf, int bytesToWrite)
    {
        return true;
    }
    
    public boolean receive(byte[] rbuff, int bytesToRead)
    {
        return true;
    }

    /**
     * A null result makes AccessManagerBluetooth.getPrinterStatusSub stop reading and return null.
     */
    public byte[] receiveAll(int timeout)
    {
        return null;
    }
    
    public Map<String, String> getPrinterStatus()
    {
        return null;
    }

    public boolean compulsionClose()
    {
        // Clearing printProcessing matters in the Bluetooth subclass, whose close skips closing
        // while it is set.
        printProcessing = false;
        
        return true;
    }

    public boolean getPortStatus()
    {
        return true;
    }

    public void resetPrinter()
    {
    }
}
