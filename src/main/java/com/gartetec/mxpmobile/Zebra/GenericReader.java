package com.gartetec.mxpmobile.Zebra;

import com.gartetec.mxpmobile.Util.Logger;
import com.zebra.ASCII_SDK.Command;
import com.zebra.ASCII_SDK.IMsg;
import com.zebra.ASCII_SDK.Notification;
import com.zebra.ASCII_SDK.ResponseMsg;

/**
 * Talks to the RFID reader over a BluetoothService: each command goes out as one line of the
 * command's text, and each line the reader sends is parsed by the ASCII_SDK (IMsg.parse) and handed
 * to the attached listener by kind: tag data, notifications, anything else as a configuration.
 */
public class GenericReader {

    private static final String LOG_TAG = "MXP Mobile GenericReader";

    private BluetoothService bluetoothService;
    private GenericReaderResponseParsedListener listener;

    public interface GenericReaderResponseParsedListener {
        void responseDataParsedFromGenericReader(ResponseMsg responseMsg);

        void configurationsFromReader(IMsg iMsg);

        void notificationFromGenericReader(Notification notification);
    }

    /**
     * Replaces both the listener and the link, so calling it again moves the reader to a new
     * listener and service.
     */
    public void attachActivity(GenericReaderResponseParsedListener listener, BluetoothService pBluetoothService) {
        this.listener = listener;
        bluetoothService = pBluetoothService;
    }

    /**
     * With no service attached the command is dropped without notice.
     */
    public void sendCommand(Command command) {
        if (bluetoothService != null) {
            bluetoothService.write(command.toString());
        }
    }

    /**
     * Every line is logged before parsing, so lines that do not parse, or arrive with no listener,
     * still show in the log.
     */
    void received(String line) {
        Logger.d(LOG_TAG, line);
        IMsg message = IMsg.parse(line);
        if (listener == null || message == null) {
            return;
        }
        // ResponseMsg is tested first; any parsed message that is neither a response nor a
        // notification goes to configurationsFromReader.
        if (message instanceof ResponseMsg) {
            listener.responseDataParsedFromGenericReader((ResponseMsg) message);
        } else if (message instanceof Notification) {
            listener.notificationFromGenericReader((Notification) message);
        } else {
            listener.configurationsFromReader(message);
        }
    }
}
