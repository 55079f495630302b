/*
 * Drives a Zebra handheld that has two Bluetooth links: a barcode scanner session through the
 * scanner-control SDKHandler, and an RFID session through BluetoothService and GenericReader. Both
 * links report to the web page as JavaScript calls through JSInterface. connect starts both links
 * in background tasks, and each link reports back through deviceConnected; when the RFID link
 * comes up, the reader is reset, configured and put into inventory or read mode. The
 * asciiConnected and barcodeConnected flags are shared by the two paths, and RFIDStart or RFIDStop
 * is sent only when the pair changes state together. Tag reads collect in tagList until the reader
 * signals the end of an operation, then go to the page in one call, and stored settings reach the
 * reader only at the next startInventory.
 */
package com.gartetec.mxpmobile.Zebra;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.gartetec.mxpmobile.Activity.ScannersActivity;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;
import com.zebra.ASCII_SDK.Command;
import com.zebra.ASCII_SDK.Command_GetDeviceInfo;
import com.zebra.ASCII_SDK.Command_Inventory;
import com.zebra.ASCII_SDK.Command_ProtocolConfig;
import com.zebra.ASCII_SDK.Command_Read;
import com.zebra.ASCII_SDK.Command_SetAttr;
import com.zebra.ASCII_SDK.Command_SetDynamicPower;
import com.zebra.ASCII_SDK.Command_SetRegulatory;
import com.zebra.ASCII_SDK.Command_SetStartTrigger;
import com.zebra.ASCII_SDK.Command_SetStopTrigger;
import com.zebra.ASCII_SDK.Command_abort;
import com.zebra.ASCII_SDK.ENUM_BEEPER_VOLUME;
import com.zebra.ASCII_SDK.ENUM_MEMORY_BANK;
import com.zebra.ASCII_SDK.ENUM_TRIGGER_ID;
import com.zebra.ASCII_SDK.IMsg;
import com.zebra.ASCII_SDK.NOTIFICATION_TYPE;
import com.zebra.ASCII_SDK.Notification;
import com.zebra.ASCII_SDK.Notification_BatteryEvent;
import com.zebra.ASCII_SDK.Param_AccessConfig;
import com.zebra.ASCII_SDK.Param_ReportConfig;
import com.zebra.ASCII_SDK.RESPONSE_TYPE;
import com.zebra.ASCII_SDK.ResponseMsg;
import com.zebra.ASCII_SDK.Response_TagData;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZebraRFID implements IDcsSdkApiDelegate, GenericReader.GenericReaderResponseParsedListener {
    private Context context;
    private JSInterface jsInterface;
    private SDKHandler sdkHandler;
    private List<DCSScannerInfo> barcodeDeviceList;
    private Set<BluetoothDevice> rfidDeviceList;
    private BluetoothService bluetoothService;
    private GenericReader genericReader;
    /**
     * Each link sets only its own flag; deviceConnected and deviceDisconnected combine the two so
     * the page hears about the pair rather than each link.
     */
    private boolean asciiConnected = false;
    private boolean barcodeConnected = false;
    /**
     * Buffer of tag reads for the current trigger operation; sendTagList sends it and replaces it
     * with a new empty array.
     */
    private JSONArray tagList = new JSONArray();

    private int mBarcodeBeeper;
    private ENUM_BEEPER_VOLUME mRFIDBeeper;
    /**
     * Reader power from 0 to 300, derived from a 0..1 setting by setRFIDSettings or setRFIDPower.
     */
    private short mRFIDPower;
    private ENUM_MEMORY_BANK mBank;
    private boolean mDynamicPower;
    private int mOffset;
    private int mLength;
    private long mPassword;
    /**
     * Static, so it holds the flag from the most recent connect call on any instance;
     * BluetoothServiceHandler reads it to decide whether a failed connection is shown to the user.
     */
    private static boolean mAutoConnect;

    /**
     * These defaults apply until setRFIDSettings or setRFIDPower changes them; with mBank null the
     * reader runs plain inventory with dynamic power on.
     */
    public ZebraRFID(Context pContext, JSInterface pJSInterface) {
        sdkHandler = new SDKHandler(pContext);

        context = pContext;
        jsInterface = pJSInterface;

        mBarcodeBeeper = 2;
        mRFIDBeeper = ENUM_BEEPER_VOLUME.LOW_BEEP;
        mBank = null;
        mOffset = 0;
        mLength = 0;
        mPassword = 0;
        mRFIDPower = 1;
        mDynamicPower = true;

        barcodeDeviceList = new ArrayList<>();
        rfidDeviceList = new HashSet<>();

        // Only session establishment, session termination and barcode events are subscribed, and
        // the three non-empty delegate methods below handle them.
        sdkHandler.dcssdkSetDelegate(this);
        sdkHandler.dcssdkEnableAvailableScannersDetection(true);
        sdkHandler.dcssdkSubsribeForEvents(
                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value |
                        DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value |
                        DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value);
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);

        // The service and reader are wired both ways: the reader is attached to this listener and
        // to the service, and the service is given the reader.
        bluetoothService = new BluetoothService(pContext, new BluetoothServiceHandler(this));
        genericReader = new GenericReader();
        genericReader.attachActivity(this, bluetoothService);
        bluetoothService.setGenericReader(genericReader);
    }

    /**
     * Applies only the keys present and leaves the others unchanged. Values are stored here and
     * reach the reader at the next startInventory, for example through setRFIDPower or a
     * reconnect. A parse error raises an alert, and keys handled before the failing one keep their
     * new values.
     */
    public void setRFIDSettings(JSONObject pSettings) {
        try {
            if (pSettings != null) {
                // Clamped to 0..1, scaled to 0..300 and truncated by the cast: 0.333 gives 99.9
                // and so 99, and 1.7 is clamped to 1 and gives 300.
                if (pSettings.has("power"))
                    mRFIDPower = (short)(Math.min(Math.max(pSettings.getDouble("power"), 0.0), 1.0) * 300);
                if (pSettings.has("length"))
                    mLength = pSettings.getInt("length");
                if (pSettings.has("offset"))
                    mOffset = pSettings.getInt("offset");
                // noBuzzer picks a matched pair of RFID beeper volume and barcode beeper value; a
                // number outside 0 to 3 leaves both unchanged.
                if (pSettings.has("noBuzzer")) {
                    switch (pSettings.getInt("noBuzzer")) {
                        case 0:
                            mRFIDBeeper = ENUM_BEEPER_VOLUME.QUITE_BEEP;
                            mBarcodeBeeper = 2;
                            break;
                        case 1:
                            mRFIDBeeper = ENUM_BEEPER_VOLUME.LOW_BEEP;
                            mBarcodeBeeper = 2;
                            break;
                        case 2:
                            mRFIDBeeper = ENUM_BEEPER_VOLUME.MEDIUM_BEE;
                            mBarcodeBeeper = 1;
                            break;
                        case 3:
                            mRFIDBeeper = ENUM_BEEPER_VOLUME.HIGH_BEEP;
                            mBarcodeBeeper = 0;
                            break;
                    }
                }
                // An unknown bank name clears mBank, which sends startInventory back to plain
                // inventory. mBank persists between calls, so a bank set earlier still forces
                // dynamic power off below when this call has no bank key; the short-circuit also
                // means "dynamic" is not read when a bank is set.
                if (pSettings.has("bank")) {
                    switch (pSettings.getString("bank")) {
                        case "epc":
                            mBank = ENUM_MEMORY_BANK.EPC;
                            break;
                        case "tid":
                            mBank = ENUM_MEMORY_BANK.TID;
                            break;
                        case "usr":
                            mBank = ENUM_MEMORY_BANK.USER;
                            break;
                        case "res":
                            mBank = ENUM_MEMORY_BANK.RESV;
                            break;
                        default:
                            mBank = null;
                    }
                }
                // dynamic power is only used for plain inventory, never for memory bank reads
                if (pSettings.has("dynamic") || mBank != null)
                    mDynamicPower = (mBank == null) && pSettings.getBoolean("dynamic");
            }
        } catch (Exception ex) {
            Helper.alert(context, "Attention", "RFID settings are malformed. (" + ex.getMessage() + ")", null);
        }
    }

    @Override
    public void dcssdkEventScannerAppeared(DCSScannerInfo pDCSScannerInfo) {
    }

    @Override
    public void dcssdkEventScannerDisappeared(int pScannerId) {
    }

    @Override
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo pDCSScannerInfo) {
        // The barcode session passes its name and scanner ID, so the name can be saved and the
        // beeper set on that scanner.
        deviceConnected(true, false, pDCSScannerInfo.getScannerName(), pDCSScannerInfo.getScannerID());
    }

    @Override
    public void dcssdkEventCommunicationSessionTerminated(int pScannerId) {
        // Only the barcode flag is cleared here; the RFID link reports its own loss through
        // BluetoothServiceHandler.
        deviceDisconnected(true, false);
    }

    @Override
    public void dcssdkEventBarcode(byte[] pBarcode, int pBarcodeType, int pScannerId) {
        if (jsInterface != null) {
            String barcodeString = new String(pBarcode, Charset.forName("US-ASCII"));
            // escape for use inside a single-quoted JS string literal
            barcodeString = barcodeString.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n");
            // Backslashes are doubled before the other replacements, so the backslashes those add
            // stay single; a scan of a'b reaches the page as the third argument 'a\'b', with an
            // empty first argument and the type as a decimal.
            jsInterface.sendJSEvent(String.format("App_BarCodeEvent('%s','%d','%s');", "", pBarcodeType, barcodeString));
        }
    }

    @Override
    public void dcssdkEventImage(byte[] pImage, int pScannerId) {
    }

    @Override
    public void dcssdkEventVideo(byte[] pFrame, int pScannerId) {
    }

    @Override
    public void dcssdkEventBinaryData(byte[] pData, int pScannerId) {
    }

    @Override
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent pFirmwareUpdateEvent) {
    }

    @Override
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo pDCSScannerInfo, DCSScannerInfo pAuxScannerInfo) {
    }

    public boolean connect(BluetoothDevice pDevice, boolean pAutoConnect) {
        mAutoConnect = pAutoConnect;

        // The RFID connect runs in the background and reports through BluetoothServiceHandler,
        // independent of the barcode path below and of this method's return value.
        new AsyncRFIDConnect(this, pDevice)
                .execute();

        String deviceName = pDevice.getName();

        if (sdkHandler != null) {
            barcodeDeviceList.clear();
            // Available and active scanners are gathered into one list, so a scanner matching the
            // device name is found in either state.
            sdkHandler.dcssdkGetAvailableScannersList(barcodeDeviceList);
            sdkHandler.dcssdkGetActiveScannersList(barcodeDeviceList);

            for (int i = 0; i < barcodeDeviceList.size(); i++) {
                DCSScannerInfo barcodeDevice = barcodeDeviceList.get(i);
                // Scanners are matched by Bluetooth name. An active match reports the barcode link
                // connected at once and returns true. An inactive match starts a session and the
                // loop goes on, so the method returns false and the link is reported later through
                // dcssdkEventCommunicationSessionEstablished.
                if (barcodeDevice.getScannerName().equals(deviceName)) {
                    if (barcodeDevice.isActive()) {
                        deviceConnected(true, false, deviceName, barcodeDevice.getScannerID());
                        return true;
                    }

                    new AsyncBarcodeConnect(this, barcodeDevice)
                            .execute();
                }
            }
        }

        return false;
    }

    /**
     * Drops both links: every RFID device the service lists is disconnected, and every active
     * barcode session is terminated. The flags are cleared later, when the disconnect messages and
     * session-terminated events arrive.
     */
    public void disconnect() {
        if (bluetoothService != null) {
            rfidDeviceList.clear();
            bluetoothService.getAvailableDevices(rfidDeviceList);
            for (BluetoothDevice device : rfidDeviceList)
                bluetoothService.disconnect(device);
        }

        if (sdkHandler != null) {
            barcodeDeviceList.clear();
            sdkHandler.dcssdkGetActiveScannersList(barcodeDeviceList);
            for (int i = 0; i < barcodeDeviceList.size(); i++) {
                DCSScannerInfo barcodeDevice = barcodeDeviceList.get(i);
                if (barcodeDevice.isActive())
                    sdkHandler.dcssdkTerminateCommunicationSession(barcodeDevice.getScannerID());
            }
        }
    }

    /**
     * Called once per link. The flags are ORed in, so a later call for the other link keeps the
     * first link's state.
     */
    private void deviceConnected(boolean pBarcode, boolean pASCII, String pDeviceName, int pScannerID) {
        asciiConnected |= pASCII;
        barcodeConnected |= pBarcode;

        if (pASCII) {
            // The RFID path aborts any running operation and waits 500 ms before sending
            // configuration. It starts inventory last, so the operation runs with the new event,
            // beeper, region and trigger settings. The sleep blocks the calling thread.
            stopInventory();

            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }

            setEventSubscription();
            setBeeperSettings();
            setRegionSettings();
            setTriggerSettings();

            startInventory();
        }

        if (pBarcode)
            setBarcodeBeeperSettings(pScannerID);

        // Runs whenever a link connects while the other is already up, so a reconnect of either
        // link re-sends RFIDStart and shows the alert again. The RFID path passes an empty name,
        // so only a barcode connect saves the name here; BluetoothServiceHandler saves it for the
        // RFID device.
        if (asciiConnected && barcodeConnected) {
            if (!pDeviceName.equals(""))
                ScannersActivity.saveDeviceName(context, pDeviceName);
            if (jsInterface != null)
                jsInterface.sendJSEvent("RFIDStart();");

            Helper.alert(context, "Connecting to Zebra Scanner successful", "Press OK to continue", null);
        }
    }

    /**
     * Flags are cleared with AND NOT, so a false argument leaves that link's flag as it was;
     * RFIDStop is sent once both links are down.
     */
    private void deviceDisconnected(boolean pBarcode, boolean pASCII) {
        barcodeConnected &= !pBarcode;
        asciiConnected &= !pASCII;

        if (!barcodeConnected && !asciiConnected) {
            jsInterface.sendJSEvent("RFIDStop();");
        }
    }

    /**
     * Turns BluetoothService messages into link state changes on the owning ZebraRFID.
     */
    private static class BluetoothServiceHandler extends Handler {
        ZebraRFID zebraRFID;

        BluetoothServiceHandler(ZebraRFID pZebraRFID) {
            zebraRFID = pZebraRFID;
        }

        @Override
        public void handleMessage(Message pMsg) {
            BluetoothDevice device;

            // Read before the switch and may be null; only the MESSAGE_DEVICE case dereferences
            // it.
            device = pMsg.getData().getParcelable(BluetoothService.DEVICE_KEY);

            switch (pMsg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    // connection state change; arg1 == STATE_CONNECTED means the RFID link is up
                    if (pMsg.arg1 == BluetoothService.STATE_CONNECTED) {
                        zebraRFID.deviceConnected(false, true, "", 0);
                    }
                    break;
                case BluetoothService.MESSAGE_DEVICE:
                    ScannersActivity.saveDeviceName(zebraRFID.context, device.getName());
                    break;
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                case BluetoothService.MESSAGE_DISCONNECTED:
                    // The message is only treated as an RFID disconnect when it carries a device.
                    // A lost and a closed connection both take this path.
                    if (pMsg.getData().getParcelable(BluetoothService.DEVICE_KEY) != null) {
                        zebraRFID.deviceDisconnected(false, true);
                    }
                    break;
                case BluetoothService.MESSAGE_CONNECTION_FAILED:
                    // Failure alerts are suppressed for auto-connect attempts, based on the static
                    // flag from the last connect call.
                    if (!mAutoConnect) {
                        Helper.alert(zebraRFID.context, "Attention", "Connection to device failed. Try again.", null);
                    }
                    break;
            }
        }
    }

    /**
     * Checks pairing and the service, then asks BluetoothService to connect; the outcome arrives
     * as handler messages, not as a task result.
     */
    private static class AsyncRFIDConnect extends AsyncTask<Void, String, Void> {
        private ZebraRFID zebraRFID;
        private BluetoothDevice device;

        AsyncRFIDConnect(ZebraRFID pZebraRFID, BluetoothDevice pDevice) {
            device = pDevice;
            zebraRFID = pZebraRFID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                Helper.alert(zebraRFID.context, "Device not paired", "Please use Add button to pair devices", null);
                return null;
            }

            if (zebraRFID.bluetoothService == null) {
                Helper.alert(zebraRFID.context, "Bluetooth service not available", "Please restart application", null);
                return null;
            }

            zebraRFID.bluetoothService.connect(device);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Opens a barcode session for one scanner ID. The connected state is set by the
     * session-established event; the Boolean result only reaches onPostExecute.
     */
    private static class AsyncBarcodeConnect extends AsyncTask<Void, Integer, Boolean> {
        private ZebraRFID zebraRFID;
        private int scannerId;

        AsyncBarcodeConnect(ZebraRFID pZebraRFID, DCSScannerInfo pDevice) {
            scannerId = pDevice.getScannerID();
            zebraRFID = pZebraRFID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DCSSDKDefs.DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

            if (zebraRFID.sdkHandler != null) {
                // With sdkHandler null the result stays FAILURE and the task returns false.
                result = zebraRFID.sdkHandler.dcssdkEstablishCommunicationSession(scannerId);
            }

            return (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS);
        }

        @Override
        protected void onPostExecute(Boolean pResult) {
            super.onPostExecute(pResult);
        }
    }

    /**
     * Sends the dynamic power command first, then either plain inventory or a memory bank read,
     * both reporting RSSI. Fixed power goes into the access config only when dynamic power is off.
     * For example, bank "tid" with offset 0 and length 4 sends a TID read with those values cast
     * to short.
     */
    private void startInventory() {
        Command_SetDynamicPower cmdDynamicPower = new Command_SetDynamicPower();
        if (mDynamicPower)
            cmdDynamicPower.setEnable(true);
        else
            cmdDynamicPower.setDisable(true);

        sendCommand(cmdDynamicPower);

        Param_AccessConfig accessConfig = new Param_AccessConfig();
        Param_ReportConfig reportConfig = new Param_ReportConfig();

        if (!mDynamicPower)
            accessConfig.setPower(mRFIDPower);
        reportConfig.setIncRSSI(true);

        if (mBank == null) {
            Command_Inventory cmdInventory = new Command_Inventory();
            cmdInventory.AccessConfig = accessConfig;
            cmdInventory.ReportConfig = reportConfig;

            sendCommand(cmdInventory);
        } else {
            Command_Read cmdRead = new Command_Read();
            cmdRead.AccessConfig = accessConfig;
            cmdRead.ReportConfig = reportConfig;
            cmdRead.setBank(mBank);
            cmdRead.setLength((short) mLength);
            cmdRead.setOffset((short) mOffset);
            cmdRead.setPassword(mPassword);

            sendCommand(cmdRead);
        }
    }

    private void stopInventory() {
        sendCommand(new Command_abort());
    }

    /**
     * Abort, pause 300 ms, then start again, so changed power or dynamic settings take effect
     * without a reconnect.
     */
    private void restartInventory() {
        stopInventory();

        try {
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }

        startInventory();
    }

    /**
     * Accepts mixed arguments. Each Double sets power with the same 0..1 to 0..300 scaling as
     * setRFIDSettings. Each Boolean sets dynamic power unless a bank read is configured, and other
     * types are ignored. The last value of each type wins, and inventory restarts even when
     * nothing matched.
     */
    public void setRFIDPower(Object... params) {
        for (Object param : params) {
            if (param instanceof Double)
                mRFIDPower = (short)(Math.min(Math.max((double) param, 0.0), 1.0) * 300);
            if (param instanceof Boolean && mBank == null)
                mDynamicPower = (boolean) param;
        }

        restartInventory();
    }

    /**
     * Sends a battery query to the reader; battery events reaching notificationFromGenericReader
     * are forwarded to the page.
     */
    public void getBatteryLevel() {
        Command_GetDeviceInfo cmdBatteryLevel = new Command_GetDeviceInfo();
        cmdBatteryLevel.setbattery(true);
        sendCommand(cmdBatteryLevel);
    }

    /**
     * Turns on start, stop and operation-end notifications, which notificationFromGenericReader
     * uses to flush tagList, plus trigger and battery events; echo is turned off.
     */
    private void setEventSubscription() {
        Command_ProtocolConfig cmdProtocol = new Command_ProtocolConfig();
        cmdProtocol.setEchoOff(true);
        cmdProtocol.setIncOperEndSummaryNotify(true);
        cmdProtocol.setIncStartOperationNotify(true);
        cmdProtocol.setIncStopOperationNotify(true);
        cmdProtocol.setInctriggereventnotify(true);
        cmdProtocol.setIncBatteryEventNotify(true);
        sendCommand(cmdProtocol);
    }

    /**
     * An operation starts on trigger press, repeating, and stops on release or after a timeout of
     * 1000; tag, inventory and access counts do not stop it.
     */
    private void setTriggerSettings() {
        Command_SetStartTrigger cmdStartTrigger = new Command_SetStartTrigger();
        Command_SetStopTrigger cmdStopTrigger = new Command_SetStopTrigger();

        cmdStartTrigger.setStartOnHandHeldTrigger(true);
        cmdStartTrigger.setTriggerType(ENUM_TRIGGER_ID.TRIGGER_PRESS);
        cmdStartTrigger.setStartDelay(0);
        cmdStartTrigger.setRepeat(true);
        cmdStopTrigger.setStopOnHandHeldTrigger(true);
        cmdStopTrigger.setTriggerType(ENUM_TRIGGER_ID.TRIGGER_RELEASE);
        cmdStopTrigger.setEnableStopOnTimeout(true);
        cmdStopTrigger.setStopTimeout(1000);
        cmdStopTrigger.setEnableStopOntagcount(false);
        cmdStopTrigger.setEnableStopOnInventoryCount(false);
        cmdStopTrigger.setenableStopOnAccessCount(false);

        sendCommand(cmdStartTrigger);
        sendCommand(cmdStopTrigger);
    }

    /**
     * Fixed ETSI region with frequency hopping over the listed channels, not taken from settings.
     */
    private void setRegionSettings() {
        Command_SetRegulatory cmdRegulatory = new Command_SetRegulatory();
        cmdRegulatory.setregion("ETSI");
        cmdRegulatory.sethoppingon(true);
        cmdRegulatory.setenabledchannels("865700,866300,866900,867500");

        sendCommand(cmdRegulatory);
    }

    /**
     * Sets attribute 140, of type B, to mRFIDBeeper's enum value; the same attribute number is
     * used for the barcode beeper below.
     */
    private void setBeeperSettings() {
        Command_SetAttr cmdRFIDBeeper = new Command_SetAttr();
        cmdRFIDBeeper.setattnum(140);
        cmdRFIDBeeper.setatttype("B");
        cmdRFIDBeeper.setattvalue(String.valueOf(mRFIDBeeper.getEnumValue()));

        sendCommand(cmdRFIDBeeper);
    }

    /**
     * Sets the same attribute on the barcode scanner through the SDK's XML command. For example,
     * scanner 3 with mBarcodeBeeper 1 puts <scannerID>3</scannerID> and <value>1</value> into the
     * request; the reply in outXML is not read.
     */
    private void setBarcodeBeeperSettings(int pScannerId) {
        String attrXML = String.format("<inArgs><scannerID>%d</scannerID><cmdArgs><arg-xml><attrib_list><attribute><id>%d</id><datatype>B</datatype><value>%d</value></attribute></attrib_list></arg-xml></cmdArgs></inArgs>",
                pScannerId, 140, mBarcodeBeeper);
        StringBuilder outXML = new StringBuilder();
        sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, attrXML, outXML, pScannerId);
    }

    /**
     * Commands are dropped when genericReader is null.
     */
    private void sendCommand(Command pCommand) {
        if (genericReader != null) {
            genericReader.sendCommand(pCommand);
        }
    }

    /**
     * Each tag report becomes {EPC, RSSI}, plus CODE from the first access operation when one
     * exists, as with a bank read. Entries are appended without removing repeats, so a tag seen
     * twice appears twice in the next App_RFIDEvent. A JSON error skips that tag.
     */
    @Override
    public void responseDataParsedFromGenericReader(ResponseMsg responseMsg) {
        if (RESPONSE_TYPE.TAGDATA == responseMsg.getResponseType()) {
            Response_TagData response_tagData = (Response_TagData) responseMsg;
            JSONObject tagItem = new JSONObject();
            try {
                tagItem.put("EPC", response_tagData.EPCId);
                tagItem.put("RSSI", response_tagData.RSSI);
                if (response_tagData.tagAcessOprations != null && response_tagData.tagAcessOprations.length > 0)
                    tagItem.put("CODE", response_tagData.tagAcessOprations[0].memoryBankData);

                tagList.put(tagItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void configurationsFromReader(IMsg iMsg) {

    }

    /**
     * Battery events are sent as NativeEvent('DeviceBattery', {...}) with the JSON object inserted
     * as a literal; Charging is true when the flag is set or the cause reads "Charger is
     * Connected".
     */
    @Override
    public void notificationFromGenericReader(Notification notification) {
        if (notification.getNotificationType() == NOTIFICATION_TYPE.BATTERYEVENT) {
            Notification_BatteryEvent batteryEvent = (Notification_BatteryEvent) notification;
            JSONObject jBatteryEvent = new JSONObject();
            try {
                jBatteryEvent.put("Level", batteryEvent.Level);
                jBatteryEvent.put("Charging", batteryEvent.Charging || batteryEvent.Cause.equals("Charger is Connected"));
                jBatteryEvent.put("Cause", batteryEvent.Cause);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsInterface.sendJSEvent(String.format("NativeEvent('%s', %s);", "DeviceBattery", jBatteryEvent));
        }

        // A stop or operation-end-summary notification closes the current batch of tags.
        if (notification.getNotificationType() == NOTIFICATION_TYPE.STOPOPERATION || notification.getNotificationType() == NOTIFICATION_TYPE.OPERENDSUMMARY) {
            sendTagList();
        }
    }

    /**
     * Sends the buffer only when it is non-empty; for example, two reads give
     * App_RFIDEvent([{...},{...}]);. The buffer is replaced in every case, so reads are dropped
     * when jsInterface is null.
     */
    private void sendTagList() {
        if (tagList.length() > 0) {
            String RFIDEvent = String.format("App_RFIDEvent(%s);", tagList.toString());
            if (jsInterface != null) {
                jsInterface.sendJSEvent(RFIDEvent);
            }
        }
        tagList = new JSONArray();
    }
}
