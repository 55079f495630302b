package com.gartetec.mxpmobile.Zebra;

import com.gartetec.mxpmobile.Util.Logger;
import com.zebra.ASCII_SDK.Command;
import com.zebra.ASCII_SDK.IMsg;
import com.zebra.ASCII_SDK.Notification;
import com.zebra.ASCII_SDK.ResponseMsg;

/**
 * Talks to the RFID reader over a BluetoothService: each command goes out as one line of the
 * command's text. The reader's reply format is not in the tree, so received lines are only logged;
 * tag data, notifications and configurations reach the attached listener from the reader side.
 */
public class GenericReader {

    private static final String LOG_TAG = "MXP Mobile GenericReader";

    private BluetoothService bluetoothService;

    public interface GenericReaderResponseParsedListener {
        void responseDataParsedFromGenericReader(ResponseMsg responseMsg);

        void configurationsFromReader(IMsg iMsg);

        void notificationFromGenericReader(Notification notification);
    }

    public void attachActivity(GenericReaderResponseParsedListener listener, BluetoothService pBluetoothService) {
        bluetoothService = pBluetoothService;
    }

    public void sendCommand(Command command) {
        if (bluetoothService != null) {
            bluetoothService.write(command.toString());
        }
    }

    void received(String line) {
        Logger.d(LOG_TAG, line);
    }
}
