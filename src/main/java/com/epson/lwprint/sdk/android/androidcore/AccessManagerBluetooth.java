package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintUtil;
import com.epson.lwprint.sdk.core.command.PrintCoreStatus;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AccessManagerBluetooth extends AccessManager
{    
    private static final int ACCESS_MANAGER_READ_TIMEOUT_BLUETOOTH = 300000;  // 5 minutes
    private static final int ACCESS_MANAGER_AFTER_PRINT_TIMEOUT_BLUETOOTH = 30000;  // 30 seconds
    
    private boolean _isPrint;
    private boolean _isAfterPrint;
    
    // Error codes ordered by priority (highest first)
    private int[] _statusERPriorityList = {};
    
    /**
     * Key for the tape width converted from the tape width code of the status.
     */
    private static final String StatusKeyTapeWidth = "StatusKeyTapeWidth";
    
    private final String TAG = this.getClass().getSimpleName();

    public AccessManagerBluetooth(DeviceConnection conn)
    {
        super(conn);
    }    
    
    /**
     * [OVERRIDED] Closes the connection of the device.
     * @return Disconnects from the device.
     */
    public DeviceAccessStatus releaseAccess()
    {
        _isAfterPrint = false;
        return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess;
    }    
    
    /**
     * Issues information commands.
     * @return Method result.
     */
    public boolean setRequestStatus()
    {
        _isPrint = true;
        return deviceConnection.send(new byte[]{}, 8);
    }
    
    /**
     * Inhibits issue of information commands.
     * @return Method result.
     */
    public boolean resetRequestStatus()
    {
        _isPrint = false;

        boolean ret = deviceConnection.send(new byte[]{}, 8);
        if (ret)
        {
            //  Dummy read
            getPrinterStatus();
        }
        return ret;
    }    
    
    /**
     * [OVERRIDED] Opens a connection to a device.
     * @return Connects to the device.
     */
    public DeviceAccessStatus requestAccessForStatus()
    {
        DeviceAccessStatus ret;

        if (deviceConnection.open()) {
            _isPrint = false;
            //  Dummy send
            deviceConnection.send(new byte[]{}, 8);
            
            ret = DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
        }
        else {
            ret = DeviceAccessStatus.DeviceAccessStatusPortOpenError;
        }
        
        return ret;
    }

    /**
     * [OVERRIDED] Closes the connection of the device.
     * @return Disconnects from the device.
     */
    public DeviceAccessStatus releaseAccessForStatus()
    {
        DeviceAccessStatus ret;

        _isPrint = false;

        boolean result = deviceConnection.close();
        
        if (result) {
            ret = DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess;
        }
        else {
            ret = DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
        }
   
        return ret;
    }

    /**
     * [OVERRIDED] Receives information from the device.
     * @return Status information.
     * @see #parseStatusFromLwStatus(byte[])
     */
    public Map<String,Integer> getPrinterStatus()
    {
    	Map<String,Integer> status = getPrinterStatusSub();
        
    	// Bluetooth open check, when not a correct response.
        if ( (status == null || (status.isEmpty() && !_isPrint)) 
        		&& 	(deviceConnection instanceof DeviceConnectionBluetooth)
                && (! ((DeviceConnectionBluetooth)deviceConnection).isDeviceEnabled()) )
        {
            LWPrintLogger.d(TAG, "Bluetooth is disabled or the device is not paired.");
            status = null;
        }
    	
    	return status;
    }

    /**
     * 
     * [OVERRIDED] Recieves printer status for Android 
     * @return Dictionary object that contains printer status key and value
     *         
     */
    public Map<String,Integer> getPrinterStatusForAfterPrint()
    {
        _isAfterPrint = true;
        return getPrinterStatus();
    }

    /**
     * Recieves the status information.
     * @return Dictionary object that contains printer status key and value
     *         
     */
    private Map<String,Integer> getPrinterStatusSub()
    {
        Map<String,Integer> statusValues = new HashMap<String,Integer>();
        byte[] buf = new byte[1024];

        byte[]  sbuf = new byte[0];
        do {
            int timeout = ACCESS_MANAGER_READ_TIMEOUT_BLUETOOTH;
            if (_isPrint) {
                if (_isAfterPrint) {
                    timeout = ACCESS_MANAGER_AFTER_PRINT_TIMEOUT_BLUETOOTH;
                }
            }
            else {
                timeout = 0;
            }

            byte[] rbuf = deviceConnection.receiveAll(timeout);

            if (rbuf != null && rbuf.length != 0) {

                boolean isGetStatus = false;

                ByteBuffer sb = ByteBuffer.allocate(sbuf.length + rbuf.length);
                sb.put(sbuf);
                sb.put(rbuf);
                sbuf = sb.array();

                // If the received block is 64 bytes, starts with 0x40 and ends with 0xFF,
                // keep all data received so far as the response value.
                if (rbuf.length == 64 && rbuf[0] == 0x40 && rbuf[63] == (byte)0xFF) {
                    buf = Arrays.copyOfRange(sbuf, 0, sbuf.length);
                }

                // Search from the end for a byte 0x40 followed by at least 64 bytes of data. In addition, check if the tail of the response is 0xFF.
                for (int i = sbuf.length - 1; i >= 0; i--) {
                    if (sbuf[i] != 0x40 || (sbuf.length - i) < 64) {
                        continue;
                    }

                    if (sbuf[i + 63] == (byte)0xFF) {
                        isGetStatus = true;
                        buf = Arrays.copyOfRange(sbuf, i, i + 64);
                    }
                    break;
                }
                if (isGetStatus) {
                    break;
                }
            }
            else {
                return null;
            }
        } while (true);

        LWPrintLogger.d(TAG, "receive data(" + buf.length + "):" + new String(sbuf) + "[ " + LWPrintUtil.toHexString(buf) + " ]");
        
        statusValues = parseStatusFromLwStatus(buf);

        // Update the buff information such as Error status
        updateStatusBuffer(statusValues, sbuf);
        
        // Logging
        LWPrintLogger.d(TAG, "PrinterStatus:" + statusValues.toString());

        // Return the result of the receiving and analying of the status
        return statusValues;
    }

    /**
     * [OVERRIDED] Reset the printer. 
     */
    public void resetPrinter()
    {
        deviceConnection.send(new byte[]{}, 6);
    }
    
    /**
     * Checks whether it is print-disabled status.
     * @param isEnableAllCancel true:Print-disabled allowed.
     * @param printerStatus Status of specified printer.
     * @return Method result.
     */
    public boolean isCancelRequest(boolean isEnableAllCancel, Map<String,Integer> printerStatus)
    {
        boolean ret = false;
        int memKey = 0;

        if (printerStatus != null) {
            
            if (printerStatus.containsKey("")) {
                memKey = printerStatus.get("");
                if (memKey == PrintCoreStatus.PrintCoreStatusFeeding.getIntValue() ||
                    memKey == PrintCoreStatus.PrintCoreStatusPrinting.getIntValue()) {
                    ret = isEnableAllCancel;
                        
                }
            }
        }
        
        return ret;
    }

    /** 
     * [OVERRIDED] Converts the status from the device to its internal status.
     * @param statusbuff Status from the device.
     * @return Internal status.
     */
    Map<String,Integer> parseStatusFromLwStatus(byte[] statusbuff)
    {
        Map<String,Integer> statusInfo = new HashMap<String,Integer>(); 
        String s = null;
        int err = 0;

        // Set default values
        statusInfo.put("PP", 0);
        statusInfo.put("", 0);

        // Clear the terminating byte of the status data
        statusbuff[63] = 0;
        
        try {
            s = new String(statusbuff, "UTF-8");
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "", e);
            return statusInfo;
        }

        err = parseStatusCode(s, "");
        statusInfo.put("", err);
        
        err = parseStatusCode(s, "");
        statusInfo.put("", err);
        statusInfo.put("", err);
                        
        // Acquire the Tape Width
        err = parseStatusCode(s, "");
        statusInfo.put("", err);
        statusInfo.put(StatusKeyTapeWidth, _commandFilter.getTapeWidthFromLWStatusTWCode(err).getIntValue());

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        err = parseStatusCode(s, "RR");
        statusInfo.put("RR", err);

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        err = parseStatusCode(s, "");
        statusInfo.put("", err);

        return statusInfo;
    }
    
    /** 
     * Function that acquires the two-digit error status after the specified string is found from the response string of acquiring the status.
     * @param s Status from the device.
     * @param str Specified string found from status.
     * @return Error status.
     */
    private int parseStatusCode(String s, String str)
    {
        int pos;
        int result;

        pos = s.lastIndexOf(str);
        if (pos != -1) {
            String code = s.substring(pos + 3, pos + 3 + 2);
            result = Integer.parseInt(code, 16);
        }
        else {
            result = 0;
        }

        return result;
    }

    /** 
     * Function that checks the error condition|warning condition of the status of the device, and acquires the information of the error code having the highest priority.
     * @param dic Connecting information and status information of the device are stored in this map.
     * @param rbuff Status from the device. The conditions corresponding to the respective error codes are separated by new lines.
     */
    private void updateStatusBuffer(Map<String, Integer> dic, byte[] rbuff)
    {
        int high = _statusERPriorityList.length;
        int target = 0;
        String strResult = new String(rbuff);
        String[] strList = strResult.split("\n");

        // Roop for analy of statuses of each line.
        for (int i = 0; i< strList.length; i++) {
            String str = strList[i];

            int pos = str.indexOf("");
            if (pos > 0) {
                // Acquire the error code.
                int errcd = 0;
                try {
                    errcd = parseStatusCode(str, "");
                } catch (Exception e) {
                    LWPrintLogger.w(TAG, "updateStatusBuffer: skip data="+"["+str+"]");
                    continue;
                }

                // Check if the error code is stiored in the error code priority list.
                // Stop the roop if the obtained error code is not stored in the error code priority table and it is other than 0 (zero).
                int errorCodeOrder = indexOf(_statusERPriorityList, errcd);
                if (errorCodeOrder == -1 && errcd != 0) {
                    target = errcd;
                    break;
                }
                else if (errorCodeOrder == -1) {
                    // Unsupported
                }
                else if (errorCodeOrder >= high) {
                    // Current error code has lower priority than the error code already found.
                    // (No error code which has the higher priority than the error code already found.)
                }
                else {
                    target = (high == -1) ? 0 : errcd;
                    high = (errorCodeOrder != -1) ? errorCodeOrder : high;
                }
            }
        }

        // Set the final status
        if (dic.containsKey("")) {
            dic.put("", target);
         }

        if (dic.containsKey("")) {
            dic.put("", target);
       }
    }

    /** 
     * Searches the array for the specified value.
     * @param array Array.
     * @param value value for reference.
     * @return Element ID of the matched one.
     *         Return -1 if it is not matched.
     */
    private int indexOf(int[] array, int value)
    {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }

        return -1;
    }
}
