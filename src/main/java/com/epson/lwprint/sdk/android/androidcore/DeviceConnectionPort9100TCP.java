/*
 * Carries print data over a TCP connection to port 9100 of the host named in the printer-info map.
 * Its access manager comes from a DeviceConnectionPort9100UDP that the constructor creates and
 * opens first, so both connections share one access manager, which was constructed with the UDP
 * connection. open must succeed before send: until then no stream exists and nothing is written.
 * close shuts the UDP side as well as the TCP socket.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

public class DeviceConnectionPort9100TCP extends DeviceConnectionPort9100 {

    private final String TAG = this.getClass().getSimpleName();

    Socket _socket;
    InputStream _inputStream;
    OutputStream _outputStream;
    DeviceConnectionPort9100UDP _connectionDatagram;

    /**
     * Read timeout of 120000 ms (2 minutes), set with setSoTimeout in open, so a blocking read on
     * the socket gives up with an exception after that long.
     */
    private static final int TIMEOUT = 120000;

    boolean isResolving;

    //初期化
    public DeviceConnectionPort9100TCP(Map<String, String> printerInfoMap) {
        super(printerInfoMap);

        if (_connectionDatagram != null) {
            _connectionDatagram.close();
        }
        // Opened here so the access manager and printer info copied from it just below are ready
        // when the constructor returns.
        _connectionDatagram = new DeviceConnectionPort9100UDP(printerInfoMap);
        _connectionDatagram.open();

        this.accessManager = _connectionDatagram.accessManager;
        this.printerInfo = _connectionDatagram.printerInfo;

        LWPrintProductInformation pi = new LWPrintProductInformation();
        this.accessManager.statusLength = pi.getStatusLengthForModel(printerInfo.get("usbmdl"));
    }

    //オープン
    public boolean open() {
        String name = printerInfo.get("name");
        String type = printerInfo.get("type");
        String host = printerInfo.get("host");

        isResolving = true;

        // A repeat open keeps the existing connection and returns true. The Socket constructor
        // resolves the host and connects before returning; any exception here is logged and
        // reported as false.
        if (_socket == null) {
            try {
                _socket = new Socket(host, 9100); // Fixed port.
                _socket.setSoTimeout(TIMEOUT);
                _inputStream = new BufferedInputStream(_socket.getInputStream());
                _outputStream = new BufferedOutputStream(_socket.getOutputStream());
            } catch (Exception e) {
                LWPrintLogger.w(TAG, "", e);
                return false;
            }
        }

        return true;
    }

    //クローズ
    public boolean close() {
        // Streams are closed before the socket, and every field is nulled so a later open()
        // creates a new socket. The UDP connection is closed too; its access manager opens it
        // again when it reads the status.
        _connectionDatagram.close();
        if (_outputStream != null) {
            try {_outputStream.close();} catch (IOException ioe) {}
            _outputStream = null;
        }
        if (_inputStream != null) {
            try {_inputStream.close();} catch (IOException ioe) {}
            _inputStream = null;
        }
        if (_socket != null) {
            try {_socket.close();} catch (IOException ioe) {}
            _socket = null;
        }
        return true;
    }

    //送信
    public boolean send(byte[] buffer, int length, boolean receiveFlag) {
        byte[] dataBuf = new byte[length];
        System.arraycopy(buffer, 0, dataBuf, 0, length);
        LWPrintLogger.d(TAG, "send(TCP): " + LWPrintUtil.toHexString(dataBuf));

        if (_outputStream != null) {
            try {
                _outputStream.write(buffer, 0, length);
                // Flushing pushes the buffered bytes onto the socket before success is reported.
                _outputStream.flush();
            } catch (IOException ioe) {
                LWPrintLogger.w(TAG, "", ioe);
                return false;
            }
        }
        LWPrintLogger.d(TAG, "send(TCP): success");
        return true;
    }

    /**
     * Uses receiveFlag false; the three-argument form writes the bytes the same way whatever the
     * flag.
     */
    public boolean send(byte[] buffer, int length) {
        return this.send(buffer, length, false);
    }

    //受信
    public boolean receive(byte[] buffer, int length) {
        return true;
    }

}
