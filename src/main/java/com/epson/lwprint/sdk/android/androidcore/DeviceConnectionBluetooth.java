package com.epson.lwprint.sdk.android.androidcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;
import java.util.Set;

public class DeviceConnectionBluetooth extends DeviceConnection
{
    private final String TAG = this.getClass().getSimpleName();

    int _connectionID;
    long _lastSessionDate;
    boolean _disconnected;

    private BluetoothAdapter btAdapter;
    private DeviceManager deviceManager;
    
    private static final int DEVICE_CONNECTION_OPEN_INTERVAL = 500;  //  500 milliseconds
    private static final int DEVICE_CONNECTION_STATUS_TIMEOUT_BLUETOOTH = 60000;  //  60 seconds
    private static final int READ_TIMEOUT = 20000;  // 20 seconds
    private static final int WRITE_TIMEOUT = 20000;  // 20 seconds
    private static final int RASTER_DATA_WRITE_TIMEOUT = 60000;  // 60 seconds

    /**
     * Constructs DeviceConnection objects.
     * @param pinfo Printer information.
     */
    public DeviceConnectionBluetooth(Map<String, String> pinfo)
    {
        super(pinfo);
        
        accessManager = new AccessManagerBluetooth(this);

        LWPrintProductInformation pInfo = new LWPrintProductInformation();
        String modelName = printerInfo.get("");
        accessManager.statusLength = pInfo.getStatusLengthForModel(modelName);
        
        _disconnected = true;

        // Acquires the default BluetoothAdapter.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceManager = new DeviceManager(this);
        _lastSessionDate = System.currentTimeMillis();
    }
    
    /**
     * [OVERRIDED] Opens a connection for the device.
     * @return Method result.
     */
    public boolean open()
    {
        String btAddress = printerInfo.get("Serial Number");

        if (btAdapter == null) {
            return false;
        }
        
        // ------------------------------------------------
        // * Leave Open if the same connection is already connected.
        // ------------------------------------------------
        boolean isOpen = false;
        if (printProcessing && deviceManager.isConnected()) {
            LWPrintLogger.d(TAG, "Bluetooth socket is already open, but does not open.");
            isOpen = true;
            _disconnected = false;
        }
        // ------------------------------------------------
        // * If opening continuously, it is fails. (Add a wait.)
        // ------------------------------------------------
        else {
            long ct = System.currentTimeMillis();
            long span = ct - _lastSessionDate;
            if (span < DEVICE_CONNECTION_OPEN_INTERVAL) {
                try {
                    Thread.sleep(DEVICE_CONNECTION_OPEN_INTERVAL);
                }
                catch (Exception ex) {
                    // do nothing
                }
            }

            BluetoothDevice bluetoothDevice = btAdapter.getRemoteDevice(btAddress);
           
            isOpen = deviceManager.connect(bluetoothDevice);
            if (isOpen) {
                _disconnected = false;
            }
        }

        return isOpen;
    }

    /**
     * [OVERRIDED] Closes the connection for the device.
     * @return Method result.
     */
    public boolean close()
    {
        boolean close = true;
        if (printProcessing) {
            LWPrintLogger.d(TAG, "It is not closed during printing.");
            close = true;
        }
        else {
            if (deviceManager != null) {
                deviceManager.close();
            }            
            _lastSessionDate = System.currentTimeMillis();
        }
        
        return close;        
    }
    
    /**
     * [OVERRIDED] Forcedly disconnects.
     * @return Method result.
     */
    public boolean compulsionClose()
    {
        printProcessing = false;
        
        return close();
    }

    /**
     * [OVERRIDED] Sends data to the device.
     * @param sbuf The data to be sent.
     * @param bytesToWrite Amount of sending data.
     * @param isStatus true:Information command to be issued.
     * @return Method result.
     */
    public boolean send(byte[] sbuf, int bytesToWrite, boolean isStatus)
    {
        boolean isSuccess = false;

        try {
            if (sbuf.length > 0) {
               
                byte[] toWriteBuffer = new byte[bytesToWrite];
                System.arraycopy(sbuf, 0, toWriteBuffer, 0, bytesToWrite);                    
                
                if (isStatus) {
                    isSuccess = deviceManager.write(toWriteBuffer, DEVICE_CONNECTION_STATUS_TIMEOUT_BLUETOOTH);
                }
                else {
                    isSuccess = deviceManager.write(toWriteBuffer, WRITE_TIMEOUT);
                }
            }
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "", e);
        }

        return isSuccess;
    }

    /**
     * [OVERRIDED] Sends data to the device.
     * @param sbuf The data to be sent.
     * @param bytesToWrite Amount of sending data.
     * @return Method result.
     */
    public boolean send(byte[] sbuf, int bytesToWrite)
    {
        return send(sbuf, bytesToWrite, false);
    }

    /**
     * [OVERRIDED] Receives data from the device.
     * @param rbuff Receiving buffer.
     * @param bytesToRead Amount of receiving data.
     * @return Method result.
     */
    public boolean receive(byte[] rbuff, int bytesToRead)
    {
        boolean isResult = false;

        byte[] readBytes = deviceManager.read(bytesToRead, RASTER_DATA_WRITE_TIMEOUT);
        
        if (readBytes.length > 0) {
            System.arraycopy(readBytes, 0, rbuff, 0, readBytes.length);
            isResult = true;
        }
        return isResult;
    }

    /**
     * [OVERRIDED] Receives all data information from the device.
     * @param timeout Timeout(milliseconds)
     * @return Receiving data.
     */
    public byte[] receiveAll(int timeout)
    {
        // timeout=0 uses the status timeout instead

        byte[] readBytes = null;
        if (timeout == 0) {
            timeout = DEVICE_CONNECTION_STATUS_TIMEOUT_BLUETOOTH;
        }

        long startTime = System.currentTimeMillis();

        do {
            byte[] received  = deviceManager.readAll(READ_TIMEOUT);

            if (received == null) {
                return null;
            }
            
            if (received.length > 0) {

                readBytes = received;
                break;
            }

            if (System.currentTimeMillis() - startTime > timeout ||
                _disconnected) {
                readBytes = null;
                break;
            }

            try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

        } while (true);

        return readBytes;
    }


    /**
     * Gets connection status of the device.
     * @return true:Connected.
     */
    public boolean isDeviceEnabled()
    {        
        boolean isEnableBtConnection = false;

        if (btAdapter != null) {
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
          
            if (btAdapter.isEnabled() && pairedDevices.size() > 0) {
                String serialNumber = printerInfo.get("Serial Number");

                for ( BluetoothDevice device : pairedDevices ) {

                    String address = device.getAddress();
                    if (address.equals(serialNumber)) {
                        isEnableBtConnection = true;
                        break;
                    }

                }
            }
        }

        return isEnableBtConnection;
    }
}
