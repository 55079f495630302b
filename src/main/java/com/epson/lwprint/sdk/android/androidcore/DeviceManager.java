/*
 * Holds one Bluetooth RFCOMM link for a DeviceConnection and moves raw bytes over it. connect
 * first tries the public insecure socket factory for the Serial Port Profile UUID, then the
 * reflective channel-1 factory, two attempts each with a 500 ms pause after every failure, and
 * then wraps the socket streams in buffers. write, read and readAll must come after a successful
 * connect. Each of them starts a watchdog runnable on a new thread that polls every 100 ms and
 * closes the whole link on a timeout or a reported failure. The socket, streams and connected flag
 * are shared between the caller and these watchdog threads, and close resets all of them.
 */
package com.epson.lwprint.sdk.android.androidcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceManager {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * The well-known Serial Port Profile UUID, used to look up the RFCOMM service record on the
     * remote device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * False selects the insecure factory in both connect paths, so the link does not require an
     * authenticated, encrypted channel.
     */
    private static final boolean SECURE_CONNECT = false;
    /**
     * Time in ms (10 s) after which the connect watchdog marks a still-pending connect as closed.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    DeviceConnection deviceConnection;
    /**
     * Attempts per connect method: at most four connect tries in all, two plain and two
     * reflective, with a 500 ms sleep after each failed one, including the last.
     */
    private static final int RETRY_COUNT = 2;

    private BluetoothAdapter _btAdapter; // Local Bluetooth adapter
    private BluetoothSocket _socket;
    private InputStream _in;
    private OutputStream _out;

    /**
     * Set true only at the end of a fully successful connect and cleared by every close, including
     * closes made by the write and read watchdogs.
     */
    private boolean _connected = false;

    public DeviceManager(DeviceConnection dc) {
        deviceConnection = dc;
        _btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Synchronized with close, so a watchdog that times out while a connect is running waits for
     * that connect to return before tearing the link down. The reflective path runs only if both
     * plain attempts fail.
     */
    public synchronized boolean connect(BluetoothDevice device) {
        LWPrintLogger.d(TAG, "connect to: " + device);

        boolean success = false;
        for (int i = 0; i < RETRY_COUNT; i++) {
            LWPrintLogger.d(TAG, "BluetoothSocket: Insecure connect[" + (i+1) + "]...");
            success = this.connectWithNoReflection(device, SECURE_CONNECT);
            if (success) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }

        if (!success) {
            for (int i = 0; i < RETRY_COUNT; i++) {
                LWPrintLogger.d(TAG, "BluetoothSocket(reflect): Insecure connect[" + (i+1) + "]...");
                success = this.connectWithReflection(device, SECURE_CONNECT);
                if (success) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }

        // Clears any socket left from the last failed attempt.
        if (!success) {
            this.close();
            return false;
        }

        // If the socket's streams can't be obtained, the link is torn down and connect reports
        // false with _connected still false.
        try {
            _in = new BufferedInputStream(_socket.getInputStream());
            _out = new BufferedOutputStream(_socket.getOutputStream());
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "sockets not created", e);
            this.close();
            return false;
        }

        _connected = true;

        return true;
    }

    private boolean connectWithNoReflection(BluetoothDevice device, boolean secureFlag) {
        // Each attempt replaces _socket, so the previous socket and its streams are closed first.
        this.close();
        try {
            if (secureFlag) {
                _socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } else {
                _socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            }
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "BluetoothSocket create failed", e);
            return false;
        }
        return this.doConnect();
    }

    private boolean connectWithReflection(BluetoothDevice device, boolean secureFlag) {
        this.close();
        try {
            // Hidden BluetoothDevice methods that open an RFCOMM socket on channel 1
            if (secureFlag) {
                Method method = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                _socket = (BluetoothSocket)method.invoke(device, 1);
            } else {
                Method method = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                _socket = (BluetoothSocket)method.invoke(device, 1);
            }
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "BluetoothSocket(reflection) create failed", e);
            return false;
        }
        return this.doConnect();
    }

    private boolean doConnect() {
        try {
            // With no adapter or a disabled adapter, no connect is attempted, and any exception
            // from the adapter calls also counts as failure.
            if (_btAdapter == null || !_btAdapter.isEnabled()) {
                return false;
            }
            if (_btAdapter.isDiscovering()) {
                // Cancel a running discovery before connecting
                _btAdapter.cancelDiscovery();
                try {
                    // Gives the adapter 300 ms to stop discovering before the connect starts.
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                }
            }
        } catch (Exception e) {
            return false;
        }

        // The watchdog starts before the blocking connect(). When connect returns or throws, the
        // matching flag ends the watchdog's poll loop within about 100 ms.
        ConnectMonitoringThread connectMonitor = new ConnectMonitoringThread(_socket, CONNECT_TIMEOUT);
        new Thread(connectMonitor).start();
        try {
            _socket.connect();
            LWPrintLogger.d(TAG, "BluetoothSocket connected.");
            connectMonitor.setSocketConnected();
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "Connection failed: adderss=" + _socket.getRemoteDevice().getAddress(), e);
            connectMonitor.setSocketFailed();
            this.close();
            return false;
        }

        // isClosed is true only if the 10 s watchdog had already run out by the time connect
        // returned. A connect that succeeded that late is still treated as a failure, and the
        // socket is closed.
        if (connectMonitor.isClosed()) {
            LWPrintLogger.d(TAG, "Bluetooth socket connect failed.");
            this.close();
            return false;
        }

        return true;
    }

    /**
     * Starts bonding by calling BluetoothDevice.createBond through reflection. The result is true
     * only when that call returns true; a false result or any exception gives false.
     */
    private boolean pairDevice(BluetoothDevice device) {
        LWPrintLogger.d(TAG, "Start Pairing...");

        try {
            // method for call unhide method of BluetoothDevice
            Method method = device.getClass().getMethod("createBond");
            // call createBond() of BluetoothDevice
            boolean result = ((Boolean) method.invoke(device)).booleanValue();
            if (!result) {
                LWPrintLogger.d(TAG, "Pairing createBond failed.");
                return false;
            }
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "Pairing failed.", e);
            return false;
        }

        LWPrintLogger.d(TAG, "Pairing finished.");
        return true;
    }

    /**
     * Writes the whole buffer and flushes it under a watchdog given timeout ms, and returns false
     * at once without a connection. Any failure also leads the watchdog to close the link, so a
     * later call needs a new connect.
     */
    public boolean write(byte[] buffer, int timeout) {
        if (_out == null) {
            return false;
        }

        WriteMonitoringThread writeMonitor = new WriteMonitoringThread(_socket, timeout);
        new Thread(writeMonitor).start();

        boolean isSuccess = true;

        try {
            // Logs the bytes both as text decoded with the platform default charset and as hex.
            LWPrintLogger.d(TAG, "write(" + buffer.length + "):" + new String(buffer) + "[ " + LWPrintUtil.toHexString(buffer) + " ]");
            _out.write(buffer);
            _out.flush();
            writeMonitor.setSocketWrite();
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "Exception during write", e);
            writeMonitor.setSocketWriteError();
            isSuccess = false;
        }

        // Catches a write that finished only after the watchdog had timed out and closed the link.
        // An exception has already set the result to false.
        if (writeMonitor.isClosed()) {
            LWPrintLogger.d(TAG, "BluetoothSocket write error.");
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Reads exactly size bytes, looping over partial reads. Each pass gets its own watchdog with
     * the full timeout, so the total wait can exceed timeout: size 20 arriving as 12 then 8 bytes
     * takes two passes and two watchdogs. No connection, end of stream or an exception gives an
     * empty array, and in the last two cases the watchdog also closes the link.
     */
    public byte[] read(int size, int timeout) {
        int length;

        if (_in == null) {
            return new byte[0];
        }

        byte[] buffer = new byte[size];

        for (int bytes_read = 0; bytes_read < size; ) {
            ReadMonitoringThread readMonitor = new ReadMonitoringThread(_socket, timeout);
            new Thread(readMonitor).start();

            try {
                LWPrintLogger.d(TAG, "Now data reading...");
                // Blocks until at least one byte is available and returns at most the number of
                // bytes still missing.
                length = _in.read(buffer, bytes_read, size - bytes_read);

                // -1 means the stream has ended
                if (length == -1) {
                    LWPrintLogger.w(TAG, "Error during read");
                    readMonitor.setSocketReadError();
                    return new byte[0];
                }

                readMonitor.setSocketRead();
            } catch (Exception e) {
                LWPrintLogger.w(TAG, "Exception during read", e);
                readMonitor.setSocketReadError();
                return new byte[0];
            }

            bytes_read += length;
            LWPrintLogger.d(TAG, "data received(" + bytes_read + " / " + size + ")");
        }

        return buffer;
    }

    /**
     * Reads only what available() reports at the moment of the call, so 5 pending bytes give a
     * 5-byte array even if more arrive during the read. It returns null with no connection, when
     * available() fails, at end of stream or on an exception, and an empty array when nothing is
     * pending.
     */
    public byte[] readAll(int timeout) {
        int available;
        int length;

        if (_in == null) {
            return null;
        }

        try {
            available = _in.available();
        } catch (IOException ioe) {
            return null;
        }

        if (available == 0) {
            return new byte[0];
        }

        byte[] buffer = new byte[available];

        for (int bytes_read = 0; bytes_read < available; ) {
            ReadMonitoringThread readMonitor = new ReadMonitoringThread(_socket, timeout);
            new Thread(readMonitor).start();

            try {
                LWPrintLogger.d(TAG, "Now data reading[" + available + "]..." );
                length = _in.read(buffer, bytes_read, available - bytes_read);

                // -1 means the stream has ended
                if (length == -1) {
                    LWPrintLogger.w(TAG, "Error during read");
                    readMonitor.setSocketReadError();
                    return null;
                }

                readMonitor.setSocketRead();
            } catch (Exception e) {
                LWPrintLogger.w(TAG, "Exception during read", e);
                readMonitor.setSocketReadError();
                return null;
            }

            bytes_read += length;
            LWPrintLogger.d(TAG, "data received(" + bytes_read + " / " + available + ")");
        }

        return buffer;
    }

    /**
     * Closes output, input, then the socket, ignoring each exception and nulling each field, then
     * clears _connected. Calling it again with nothing open only logs and clears the flag. The
     * read and write watchdogs call it from their own threads.
     */
    public synchronized boolean close() {
        if (_out != null) {
            try {_out.close();} catch (Exception e) {}
            _out = null;
        }
        if (_in != null) {
            try {_in.close();} catch (Exception e) {}
            _in = null;
        }
        if (_socket != null) {
            try {_socket.close();} catch (Exception e) {}
            _socket = null;
        }

        LWPrintLogger.d(TAG, "BluetoothSocket closed.");
        _connected = false;
        return true;
    }

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Connect watchdog: unlike the write and read watchdogs, it never closes the link itself. It
     * only records a timeout, which doConnect checks after connect returns.
     */
    private class ConnectMonitoringThread implements Runnable {

        private BluetoothSocket socket;
        /**
         * Volatile because the connecting thread sets these flags while the watchdog thread polls
         * them.
         */
        private volatile boolean didSocketConnect = false;
        private volatile boolean socketConnectFailed = false;
        private volatile boolean mClosed = false;
        private int timeout;

        public ConnectMonitoringThread(BluetoothSocket socket, int timeout) {
            this.socket = socket;
            this.timeout = timeout;
        }

        public void run() {
            long starttime = System.currentTimeMillis();
            // The loop ends at whichever comes first: the timeout elapsing, the success flag or
            // the failure flag.
            while (this.timeout > (System.currentTimeMillis() - starttime) && !this.didSocketConnect && !this.socketConnectFailed) {
                // Poll until connected, failed or timed out
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }

            // Only a timeout with neither flag set marks the socket closed. A reported failure is
            // just logged, since doConnect handles it.
            if (!this.didSocketConnect && !this.socketConnectFailed) {
                mClosed = true;
                LWPrintLogger.d(TAG, "Reached Timeout and socket not open.");
            } else if(!this.didSocketConnect && this.socketConnectFailed) {
                LWPrintLogger.d(TAG, "socket connect failed");
            } else {
                LWPrintLogger.d(TAG, "Connected Before Timeout Thread Hit");
            }

        }

        public void setSocketConnected(){
            didSocketConnect=true;
        }
        public void setSocketFailed(){
            socketConnectFailed=true;
        }
        public boolean isClosed() {
            return mClosed;
        }
    }

    /**
     * Write watchdog: a timeout and a reported write error both mark it closed and close the whole
     * DeviceManager link from the watchdog thread.
     */
    private class WriteMonitoringThread implements Runnable {

        private BluetoothSocket socket;
        private volatile boolean didSocketWrite = false;
        private volatile boolean socketWriteError = false;
        private volatile boolean mClosed = false;
        private int timeout;

        public WriteMonitoringThread(BluetoothSocket socket, int timeout) {
            this.socket = socket;
            this.timeout = timeout;
        }

        public void run() {
            long starttime = System.currentTimeMillis();
            while (this.timeout > (System.currentTimeMillis() - starttime) && !this.didSocketWrite && !this.socketWriteError) {
                // Poll until written, failed or timed out
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }

            if(!this.didSocketWrite && !this.socketWriteError){
                mClosed = true;
                LWPrintLogger.d(TAG, "Reached write timeout.");
                DeviceManager.this.close();
            } else if(!this.didSocketWrite && this.socketWriteError){
                mClosed = true;
                LWPrintLogger.d(TAG, "socket write error");
                DeviceManager.this.close();
            } else{
                LWPrintLogger.d( TAG, "Write Before Timeout Thread Hit");
            }

        }

        public void setSocketWrite() {
            didSocketWrite = true;
        }

        public void setSocketWriteError() {
            socketWriteError = true;
        }

        public boolean isClosed() {
            return mClosed;
        }

    }

    /**
     * Read watchdog: closes the whole DeviceManager link on a timeout or on a reported read error.
     * It has no isClosed check, so read and readAll do not consult it after a read returns.
     */
    private class ReadMonitoringThread implements Runnable {

        private BluetoothSocket socket;
        private volatile boolean didSocketRead = false;
        private volatile boolean socketReadError = false;
        private int timeout;

        public ReadMonitoringThread(BluetoothSocket socket, int timeout) {
            this.socket = socket;
            this.timeout = timeout;
        }

        public void run() {
            long starttime = System.currentTimeMillis();

            while ( this.timeout > (System.currentTimeMillis()-starttime) && !this.didSocketRead && !this.socketReadError) {

                // Poll until read, failed or timed out
                try {
                    Thread.sleep(100);
                } catch (Exception e){}

            }

            if (!this.didSocketRead && !this.socketReadError){

                LWPrintLogger.d( TAG, "Reached read timeout.");
                DeviceManager.this.close();

            } else if(!this.didSocketRead && this.socketReadError){

                LWPrintLogger.d( TAG, "socket read error");
                DeviceManager.this.close();

            } else {

                LWPrintLogger.d( TAG, "Read Before Timeout Thread Hit");

            }

        }

        public void setSocketRead(){

            didSocketRead=true;

        }

        public void setSocketReadError(){

            socketReadError = true;

        }

    }
}
