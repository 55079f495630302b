/*
 * Drives a TSL handheld RFID reader over Bluetooth through an AsciiCommander and forwards its
 * results to the web page as JavaScript calls through JSInterface. The constructor wires permanent
 * responders for barcodes and inventory reports and registers a receiver for connection-state
 * broadcasts, while connect, disconnect and start only pass the connection request on. Each time
 * the commander reports a connection, the receiver resets and configures the reader with
 * synchronous commands shaped by the rfidSettings JSON, then sends RFIDStart with device data and
 * the names of any failed commands; any other state sends RFIDStop. Trigger presses then report
 * asynchronously: transponders are batched in sessionScans and flushed as App_RFIDEvent, and each
 * barcode goes out as App_BarCodeEvent.
 */
package com.gartetec.mxpmobile.TSL;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartetec.mxpmobile.Activity.ScannersActivity;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.DeviceProperties;
import com.uk.tsl.rfid.asciiprotocol.commands.AlertCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.ReadTransponderCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchActionCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchSinglePressUserActionCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both delegate interfaces are implemented here, so every barcode and transponder responder
 * created in this class reports back to this one object.
 */
public class TSLRFID implements ITransponderReceivedDelegate, IBarcodeReceivedDelegate {

    /**
     * Optional settings read by key: bank, offset and length for the read command, noBuzzer, and
     * power as a fraction of the carrier power range; null means defaults everywhere.
     */
    private JSONObject rfidSettings;
    private static final String LOG_TAG = "MXP Mobile TSLRFID";

    private BluetoothDevice device;
    private AsciiCommander commander;
    private Context context;
    private JSInterface jsInterface;
    private DeviceProperties deviceProperties;
    /**
     * Transponders of the current batch; replaced by a new empty array each time a batch is sent.
     */
    private JSONArray sessionScans;
    /**
     * Read command installed for the single press on the latest connection, or null when no length
     * is set; kept so the next connection can remove its responder.
     */
    private ReadTransponderCommand userCommand;

    public TSLRFID(Context context, JSInterface jsInterface, JSONObject rfidSettings)
    {
        this.jsInterface = jsInterface;
        this.context = context;
        this.rfidSettings = rfidSettings;

        commander = new AsciiCommander(context);
        // Needed so the synchronousCommand instances executed during connection setup receive
        // their responses.
        commander.addSynchronousResponder();
        commander.addResponder(new LoggerResponder());
        deviceProperties = commander.getDeviceProperties();

        BarcodeCommand barcodeCommand = new BarcodeCommand();
        barcodeCommand.setBarcodeReceivedDelegate(this);
        // Capturing non-library responses lets this responder pick up barcodes the reader sends on
        // its own after a trigger press, not only replies to commands sent from here.
        barcodeCommand.setCaptureNonLibraryResponses(true);
        commander.addResponder(barcodeCommand);

        InventoryCommand inventoryAndReadCommand = InventoryCommand.synchronousCommand();
        inventoryAndReadCommand.setTransponderReceivedDelegate(this);
        // Same for inventory reports started by a single trigger press when no read command is
        // installed.
        inventoryAndReadCommand.setCaptureNonLibraryResponses(true);
        commander.addResponder(inventoryAndReadCommand);

        sessionScans = new JSONArray();

        // The receiver stays registered from here until pause; since resume registers it again,
        // pause and resume should alternate, starting with pause.
        LocalBroadcastManager
            .getInstance(context)
            .registerReceiver(connectionStateChanged, new IntentFilter(AsciiCommander.STATE_CHANGED_NOTIFICATION));
    }

    // Public
    public void connect(BluetoothDevice device)
    {
        // Kept so the receiver can save the device name once the connection is up.
        this.device = device;
        commander.connect(device);
    }

    public void disconnect()
    {
        // Clearing the device lets start() reconnect later and keeps the receiver from saving a
        // name for that reconnection.
        device = null;
        commander.permanentlyDisconnect();
    }

    public void pause()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionStateChanged);
    }

    public void resume()
    {
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(connectionStateChanged, new IntentFilter(AsciiCommander.STATE_CHANGED_NOTIFICATION));
    }

    public void stop()
    {

    }

    // Start only if trying to reconnect
    public void start()
    {
        // Acts only when no device is held, that is before connect or after disconnect.
        if (device == null)
        {
            commander.connect(null);
        }
    }


    // Private
    private BroadcastReceiver connectionStateChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs for each state-change broadcast; a connected commander triggers the full setup
            // below.
            if (commander.isConnected())
            {
                Logger.d(LOG_TAG, "Initialized TSL-1128 device");

                // A reconnect through start() after disconnect() has no device; the name saved on
                // its first connection stays.
                if (device != null)
                {
                    ScannersActivity.saveDeviceName(context, device.getName());
                }

                // Names of the commands that failed
                JSONArray errors = new JSONArray();

                // Reset the settings to factory settings
                FactoryDefaultsCommand fdCommand = FactoryDefaultsCommand.synchronousCommand();
                // Factory defaults go first so the alert, power and switch settings sent after it
                // are not reset by it.
                commander.executeCommand(fdCommand);
                // A failed command does not stop the setup; its name is collected and reported in
                // the errors field of RFIDStart.
                if (!fdCommand.isSuccessful()) errors.put("fdCommand");

                // Get the version information
                VersionInformationCommand versionCommand = VersionInformationCommand.synchronousCommand();
                commander.executeCommand(versionCommand);
                if (!versionCommand.isSuccessful()) errors.put("versionCommand");

                // Get the battery status
                BatteryStatusCommand batteryCommand = BatteryStatusCommand.synchronousCommand();
                commander.executeCommand(batteryCommand);
                if (!batteryCommand.isSuccessful()) errors.put("batteryCommand");

                AlertCommand alertCommand = AlertCommand.synchronousCommand();
                alertCommand.setEnableVibrator(TriState.NO);
                // The buzzer is on unless the settings contain noBuzzer; the vibrator is always
                // turned off.
                alertCommand.setEnableBuzzer(getBuzzerEnabled());
                commander.executeCommand(alertCommand);
                if (!alertCommand.isSuccessful()) errors.put("alertCommand");

                // Command to read transponders; the one an earlier connection added stops
                // responding, so a read is reported once.
                if (userCommand != null) commander.removeResponder(userCommand);
                userCommand = createReadCommand();
                if (userCommand != null)
                {
                    // Use a command in the press event
                    SwitchSinglePressUserActionCommand command = SwitchSinglePressUserActionCommand.synchronousCommand();
                    command.setActionCommand(userCommand);

                    // Registered as a responder so the reads it performs on each single press
                    // reach transponderReceived.
                    commander.addResponder(userCommand);
                    commander.executeCommand(command);
                    if (!command.isSuccessful()) errors.put("userCommand");
                }
                else
                {
                    // Set the output power if the user command is not set
                    InventoryCommand inventoryCommand = InventoryCommand.synchronousCommand();
                    // Take-no-action makes this command only send its power and RSSI settings to
                    // the reader for later inventories instead of scanning now.
                    inventoryCommand.setTakeNoAction(TriState.YES);
                    inventoryCommand.setIncludeTransponderRssi(TriState.YES);
                    inventoryCommand.setOutputPower(getOutputPower());
                    commander.executeCommand(inventoryCommand);
                    if (!inventoryCommand.isSuccessful()) errors.put("powerCommand");
                }

                // Single press reads transponders, double press scans a barcode; presses are reported asynchronously
                SwitchActionCommand switchCommand = SwitchActionCommand.synchronousCommand();
                switchCommand.setAsynchronousReportingEnabled(TriState.YES);
                // USER runs the read command installed above; without one the single press runs a
                // plain inventory using the power set in the else branch.
                switchCommand.setSinglePressAction((userCommand== null) ? SwitchAction.INVENTORY : SwitchAction.USER);
                switchCommand.setDoublePressAction(SwitchAction.BARCODE);

                commander.executeCommand(switchCommand);
                if (!switchCommand.isSuccessful()) errors.put("switchCommand");

                JSONObject jsonScanner = new JSONObject();
                try
                {
                    jsonScanner.put("manufacturer", versionCommand.getManufacturer());
                    jsonScanner.put("serial", versionCommand.getSerialNumber());
                    jsonScanner.put("protocol", versionCommand.getAsciiProtocol());
                    jsonScanner.put("battery", batteryCommand.getBatteryLevel());
                    jsonScanner.put("errors", errors);
                    // The JSON object text is a valid JavaScript object literal, so it is passed
                    // directly as the argument of RFIDStart.
                    jsInterface.sendJSEvent(String.format("RFIDStart(%s);", jsonScanner.toString()));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Any state in which the commander is not connected is reported as a stop.
                jsInterface.sendJSEvent("RFIDStop();");
            }
        }
    };

    /**
     * Builds the read command from bank, offset and length, or returns null when length is zero or
     * missing, or the settings are null or fail to parse, which makes the connection setup fall
     * back to plain inventory. The names usr, tid and epc choose those banks; the default res and
     * any other name choose the reserved bank. Example: {bank:"tid", offset:0, length:4} reads
     * length 4 from offset 0 of the TID bank.
     */
    private ReadTransponderCommand createReadCommand()
    {
        String strBank = "res";
        int offset = 0, length = 0;
        try
        {
            if (rfidSettings == null)
            {
                length = 0;
                offset = 0;
            }
            else
            {
                if (rfidSettings.has("bank")) strBank = rfidSettings.getString("bank");
                if (rfidSettings.has("offset")) offset = rfidSettings.getInt("offset");
                if (rfidSettings.has("length")) length = rfidSettings.getInt("length");
            }
        }
        catch (JSONException e) {
            // A parse error on any key resets both values, so the result is null rather than a
            // partly read setup.
            offset = 0;
            length = 0;
        }

        if (length == 0) return null;

        Databank bank = Databank.RESERVED;
        switch (strBank)
        {
            case "usr": bank = Databank.USER; break;
            case "tid": bank = Databank.TRANSPONDER_IDENTIFIER; break;
            case "epc": bank = Databank.ELECTRONIC_PRODUCT_CODE; break;
        }

        ReadTransponderCommand userCommand = new ReadTransponderCommand();
        userCommand.setTransponderReceivedDelegate(this);
        // The read command carries its own power and RSSI settings, since the plain-inventory
        // branch that sets power is skipped whenever this command exists.
        userCommand.setOutputPower(getOutputPower());
        userCommand.setIncludeTransponderRssi(TriState.YES);
        userCommand.setOffset(offset);
        userCommand.setLength(length);
        userCommand.setBank(bank);
        return userCommand;
    }


    // Command Callbacks
    @Override
    public void barcodeReceived(String barcode)
    {
        // The barcode becomes a quoted JavaScript string, so quotes, backslashes or line breaks in
        // it cannot break the generated call.
        jsInterface.sendJSEvent(String.format("App_BarCodeEvent('','',%s);", toJSStringLiteral(barcode)));
    }
    @Override
    public void transponderReceived(TransponderData transponder, boolean moreAvailable)
    {
        // Null transponders are dropped without flushing the batch.
        if (transponder != null)
        {
            JSONObject jsonTransponder = new JSONObject();
            try
            {
                jsonTransponder.put("RSSI", transponder.getRssi());
                jsonTransponder.put("EPC", transponder.getEpc());
                // CODE is the data read from the configured bank, as hex.
                jsonTransponder.put("CODE", Helper.bytesToHex(transponder.getReadData()));
                sessionScans.put(jsonTransponder);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // A batch ends when the responder reports no more transponders; only then is the list
            // sent and cleared, so one App_RFIDEvent carries all tags of one scan.
            if (!moreAvailable) sendRFIDList();
        }
    }
    private static String toJSStringLiteral(String value)
    {
        // JSONObject.quote escapes quotes, backslashes and control characters; U+2028 and U+2029
        // are escaped too because older JavaScript engines treat them as line breaks that end a
        // string literal.
        return JSONObject.quote(value)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
    private void sendRFIDList()
    {
        // The array is sent before it is replaced, so no transponder is reported twice.
        jsInterface.sendJSEvent(String.format("App_RFIDEvent(%s);", sessionScans.toString()));
        sessionScans = new JSONArray();
    }

    // Settings
    private TriState getBuzzerEnabled()
    {
        TriState enabled = TriState.YES;
        if (rfidSettings != null)
        {
            // Presence of the key is enough: any value, even false, turns the buzzer off.
            if (rfidSettings.has("noBuzzer")) enabled = TriState.NO;
        }
        return enabled;
    }
    private int getOutputPower()
    {
        // The default 1.0 selects maximum power, and an unreadable power value keeps that default.
        float powerFloat = 1.0f;
        try
        {
            if (rfidSettings != null)
            {
                if (rfidSettings.has("power")) powerFloat = (float)rfidSettings.getDouble("power");
            }
        }
        catch (JSONException ex) {}
        return calculateOutputPower(powerFloat);
    }
    private int calculateOutputPower(float powerFloat)
    {
        int minPower = deviceProperties.getMinimumCarrierPower();
        int maxPower = deviceProperties.getMaximumCarrierPower();
        // Maps the fraction linearly onto the device's carrier power range and rounds to nearest
        // by adding 0.5 before truncating; with min 10 and max 29, power 0.5 gives (int)(9.5 + 10
        // + 0.5) = 20 and power 0 gives 10.
        return (int)(powerFloat * (maxPower - minPower) + minPower + 0.5);
    }
}
