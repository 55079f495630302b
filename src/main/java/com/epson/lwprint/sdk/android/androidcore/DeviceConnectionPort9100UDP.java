/*
 * Exchanges single UDP datagrams with port 9100 of the host in the printer-info map, with a
 * 3-second receive timeout. The constructor builds the AccessManagerPort9100 that drives this
 * connection and sets its status length from the model, and DeviceConnectionPort9100TCP takes that
 * same access manager. open creates the socket and resolves the host only once, and close releases
 * the socket so the next open builds a new one.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

public class DeviceConnectionPort9100UDP extends DeviceConnectionPort9100 {

    private final String TAG = this.getClass().getSimpleName();

    DatagramSocket _datagramSocket;
    InetAddress _inetAddress;

    /**
     * Receive timeout in ms: if no datagram arrives within 3 s, receive catches the timeout
     * exception, logs it and returns false.
     */
    private static final int TIMEOUT = 3000;

    //初期化
    public DeviceConnectionPort9100UDP(Map<String, String> printerInfoMap) {
        super(printerInfoMap);
        accessManager = new AccessManagerPort9100(this);

        LWPrintProductInformation pi = new LWPrintProductInformation();
        accessManager.statusLength = pi.getStatusLengthForModel(printerInfo.get("usbmdl"));

        _datagramSocket = null;
    }

    //オープン
    public boolean open() {
        if (_datagramSocket != null) {
            return true;
        }

        String name = printerInfo.get("name");
        String type = printerInfo.get("type");
        String host = printerInfo.get("host");

        try {
            // A DatagramSocket with no arguments binds to any free local port, and replies are
            // read on that port.
            _datagramSocket = new DatagramSocket();
            _datagramSocket.setSoTimeout(TIMEOUT);
            // A lookup failure closes the socket again, so a later open() resolves anew.
            _inetAddress = InetAddress.getByName(host);
            return true;
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "", e);
            close();
            return false;
        }
    }

    //クローズ
    public boolean close() {
        if (_datagramSocket != null) {
            _datagramSocket.close();
            _datagramSocket = null;
        }
        return true;
    }

    //送信
    public boolean send(byte[] buffer, int length, boolean receiveFlag) {
        byte[] dataBuf = new byte[length];
        System.arraycopy(buffer, 0, dataBuf, 0, length);
        LWPrintLogger.d(TAG, "send(UDP): " + LWPrintUtil.toHexString(dataBuf));

        if (_datagramSocket != null) {
            try {
                // A new packet for each call, addressed to the address resolved in open and the
                // fixed port 9100, carrying the first length bytes.
                DatagramPacket datagramPacket = new DatagramPacket(buffer, length, _inetAddress, 9100);
                _datagramSocket.send(datagramPacket);
            } catch (IOException ioe) {
                LWPrintLogger.w(TAG, "", ioe);
                return false;
            }
        }
        return true;
    }

    public boolean send(byte[] buffer, int length) {
        return this.send(buffer, length, false);
    }

    //受信
    public boolean receive(byte[] buffer, int length) {
        if (_datagramSocket != null) {
            try {
                // The datagram fills at most length bytes of the caller's buffer. The number of
                // bytes actually received is not passed back, so the hex log below always shows
                // length bytes.
                DatagramPacket datagramPacket = new DatagramPacket(buffer, length);
                _datagramSocket.receive(datagramPacket);
            } catch (IOException ioe) {
                LWPrintLogger.w(TAG, "", ioe);
                return false;
            }
        }

        byte[] dataBuf = new byte[length];
        System.arraycopy(buffer, 0, dataBuf, 0, length);
        LWPrintLogger.d(TAG, "receive(UDP): " + LWPrintUtil.toHexString(dataBuf));

        return true;
    }
}
