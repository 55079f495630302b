package com.gartetec.mxpmobile.Zebra;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gartetec.mxpmobile.Util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * Serial (SPP) link to one RFID reader. Lines read from the reader go to the GenericReader, lines
 * the GenericReader writes go to the reader, and link changes are posted to the handler:
 * 11 state change (arg1 3 = connected), 12 connected device, 14 link lost, 15 connect failed,
 * 16 disconnected; the device travels in the message data under DEVICE_KEY.
 */
public class BluetoothService {

    private static final String LOG_TAG = "MXP Mobile BluetoothService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final String DEVICE_KEY = "com.rfidreader.data.bluetooth.device";

    static final int MESSAGE_STATE_CHANGE = 11;
    static final int MESSAGE_DEVICE = 12;
    static final int MESSAGE_CONNECTION_LOST = 14;
    static final int MESSAGE_CONNECTION_FAILED = 15;
    static final int MESSAGE_DISCONNECTED = 16;
    static final int STATE_CONNECTED = 3;

    private final Handler handler;
    private GenericReader genericReader;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public void setGenericReader(GenericReader genericReader) {
        this.genericReader = genericReader;
    }

    /**
     * Blocks until the link is up or has failed, so it is called off the main thread. A link to
     * another reader is closed first.
     */
    public void connect(BluetoothDevice pDevice) {
        if (device != null) {
            // This posts MESSAGE_DISCONNECTED for the previous reader before the new link is
            // tried.
            disconnect(device);
        }
        // Declared outside the try so the catch can close a socket that was created but failed to
        // connect.
        BluetoothSocket newSocket = null;
        try {
            newSocket = pDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            newSocket.connect();
            // The three fields change together under the lock, so write() and release() never see
            // a device without its stream.
            synchronized (this) {
                device = pDevice;
                socket = newSocket;
                outputStream = newSocket.getOutputStream();
            }
            // The thread keeps its own socket and device, so it can later tell whether its link is
            // still the current one.
            new ReadThread(newSocket, pDevice).start();
        } catch (IOException e) {
            Logger.e(LOG_TAG, e.getMessage());
            close(newSocket);
            post(MESSAGE_CONNECTION_FAILED, 0, pDevice);
            return;
        }
        // Reached only on success; a failure has already posted MESSAGE_CONNECTION_FAILED and
        // returned.
        post(MESSAGE_DEVICE, 0, pDevice);
        post(MESSAGE_STATE_CHANGE, STATE_CONNECTED, pDevice);
    }

    public void disconnect(BluetoothDevice pDevice) {
        if (release(pDevice)) {
            post(MESSAGE_DISCONNECTED, 0, pDevice);
        }
    }

    /**
     * Adds the connected reader, if any.
     */
    public synchronized void getAvailableDevices(Set<BluetoothDevice> devices) {
        if (device != null) {
            devices.add(device);
        }
    }

    /**
     * Sends one line to the reader; without a link the line is dropped.
     */
    synchronized void write(String line) {
        if (outputStream == null) {
            return;
        }
        try {
            // Each line ends in CR LF. Characters outside ASCII are sent as '?'.
            outputStream.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            outputStream.flush();
        } catch (IOException e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Closes the link to pDevice; false when it was not the connected reader.
     */
    private synchronized boolean release(BluetoothDevice pDevice) {
        // A call for any other device does nothing and posts no message.
        if (device == null || !device.equals(pDevice)) {
            return false;
        }
        close(socket);
        device = null;
        socket = null;
        outputStream = null;
        return true;
    }

    /**
     * Accepts null, for when socket creation threw, and ignores errors while closing.
     */
    private static void close(BluetoothSocket pSocket) {
        if (pSocket != null) {
            try {
                pSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void post(int what, int arg1, BluetoothDevice pDevice) {
        // arg2 is always 0.
        Message message = handler.obtainMessage(what, arg1, 0);
        Bundle data = new Bundle();
        data.putParcelable(DEVICE_KEY, pDevice);
        message.setData(data);
        handler.sendMessage(message);
    }

    private class ReadThread extends Thread {
        private final BluetoothSocket readSocket;
        private final BluetoothDevice readDevice;

        ReadThread(BluetoothSocket pSocket, BluetoothDevice pDevice) {
            readSocket = pSocket;
            readDevice = pDevice;
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(readSocket.getInputStream(), StandardCharsets.US_ASCII));
                String line;
                // Ends when the reader closes the stream, or with an IOException once release()
                // closes the socket.
                while ((line = reader.readLine()) != null) {
                    // Empty lines are not passed on.
                    if (genericReader != null && line.length() > 0) {
                        genericReader.received(line);
                    }
                }
            } catch (IOException e) {
                Logger.e(LOG_TAG, e.getMessage());
            }
            // A link still held here ended from the reader's side, not through disconnect().
            boolean lost;
            synchronized (BluetoothService.this) {
                // After a reconnect the socket field holds the newer link, so a stale thread
                // releases nothing. The check and the release happen under one lock.
                lost = readSocket == socket && release(readDevice);
            }
            if (lost) {
                // Posted outside the lock.
                post(MESSAGE_CONNECTION_LOST, 0, readDevice);
            }
        }
    }
}
