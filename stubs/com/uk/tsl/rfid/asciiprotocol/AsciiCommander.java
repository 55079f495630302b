// Stand-in for the TSL ASCII protocol commander, the app's link to a TSL 1128 reader. The reader is
// played by a run: it sets a Reader (setReader) that opens the link and answers each command, and
// reports trigger results through reportInventory/reportBarcode. Every state change is
// broadcast locally as "TSLAsciiCommanderStateChangedNotification".
package com.uk.tsl.rfid.asciiprotocol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.AsciiCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchSinglePressUserActionCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.TransponderCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import java.util.ArrayList;
import java.util.List;

public class AsciiCommander {
    public static final String STATE_CHANGED_NOTIFICATION = "TSLAsciiCommanderStateChangedNotification";

    private enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    /** The reader at the other end of the link, played by a run. */
    public interface Reader {
        /** The app opens the link; true when this reader answers (it may fill getDeviceProperties()). */
        boolean open(AsciiCommander commander, BluetoothDevice device);

        /** The reader runs one command; true when it answers OK (it may fill in the command's answer). */
        boolean execute(AsciiCommand command);
    }

    private static Reader reader;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DeviceProperties deviceProperties = new DeviceProperties();
    private final List<AsciiResponder> responders = new ArrayList<>();
    private final List<AsciiCommand> sentCommands = new ArrayList<>();
    private boolean synchronousResponder;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private BluetoothDevice lastDevice;
    private TransponderCommand userAction;

    public AsciiCommander(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The reader in range; null when none is. */
    public static void setReader(Reader inRange) {
        reader = inRange;
    }

    public void addSynchronousResponder() {
        synchronousResponder = true;
    }

    public void addResponder(AsciiResponder responder) {
        responders.add(responder);
    }

    public void removeResponder(AsciiResponder responder) {
        responders.remove(responder);
    }

    public DeviceProperties getDeviceProperties() {
        return deviceProperties;
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    /** Opens the link to the device, or with null to the last device unless permanently disconnected. */
    public void connect(BluetoothDevice device) {
        BluetoothDevice target = device != null ? device : lastDevice;
        if (target == null) {
            return;
        }
        lastDevice = target;
        setState(ConnectionState.CONNECTING);
        mainHandler.post(() -> {
            Reader current = reader;
            setState(current != null && current.open(this, target) ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED);
        });
    }

    public void permanentlyDisconnect() {
        lastDevice = null;
        setState(ConnectionState.DISCONNECTED);
    }

    /**
     * Sends the command to the reader. A synchronous command waits for the answer (only with the
     * synchronous responder added); without a link nothing answers and it stays unsuccessful.
     */
    public void executeCommand(AsciiCommand command) {
        sentCommands.add(command);
        Reader current = reader;
        if (!isConnected() || current == null) {
            command.setSuccessful(false);
            return;
        }
        boolean ok = current.execute(command);
        command.setSuccessful(ok && (synchronousResponder || !command.isSynchronous()));
        if (ok && command instanceof SwitchSinglePressUserActionCommand) {
            userAction = ((SwitchSinglePressUserActionCommand) command).getActionCommand();
        }
    }

    private void setState(ConnectionState newState) {
        if (state != newState) {
            state = newState;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(STATE_CHANGED_NOTIFICATION));
        }
    }

    private void log(String report) {
        for (AsciiResponder responder : responders) {
            if (responder instanceof LoggerResponder) {
                ((LoggerResponder) responder).received(report);
            }
        }
    }

    private void deliver(Class<? extends TransponderCommand> kind, TransponderData[] transponders) {
        for (int i = 0; i < transponders.length; i++) {
            log(transponders[i].toString());
            for (AsciiResponder responder : responders) {
                if (kind.isInstance(responder)) {
                    TransponderCommand command = (TransponderCommand) responder;
                    if ((command.getCaptureNonLibraryResponses() || command == userAction) && command.getTransponderReceivedDelegate() != null) {
                        command.getTransponderReceivedDelegate().transponderReceived(transponders[i], i < transponders.length - 1);
                    }
                }
            }
        }
    }

    // The reader's side, played by a run.

    /** Commands the app sent, in order. */
    public List<AsciiCommand> getSentCommands() {
        return sentCommands;
    }

    /** The reader ran an inventory (e.g. on a single press) and found these transponders. */
    public void reportInventory(TransponderData... transponders) {
        deliver(InventoryCommand.class, transponders);
    }

    /** The reader scanned a barcode (e.g. on a double press). */
    public void reportBarcode(String barcode) {
        log(barcode);
        for (AsciiResponder responder : responders) {
            if (responder instanceof BarcodeCommand) {
                BarcodeCommand command = (BarcodeCommand) responder;
                if (command.getCaptureNonLibraryResponses() && command.getBarcodeReceivedDelegate() != null) {
                    command.getBarcodeReceivedDelegate().barcodeReceived(barcode);
                }
            }
        }
    }
}
