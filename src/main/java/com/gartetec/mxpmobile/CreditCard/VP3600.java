/*
 * Connects a card reader SDK to a web page: the host activity calls the public methods, the SDK
 * reports back through the listener callbacks, and results reach the page as JavaScript
 * NativeEvent calls built by sendJSEvent and sendJSData. startScanningBLE must run first, because
 * it creates the reader object that every later command and callback uses. sendCommand runs one
 * reader command at a time on a worker thread, guarded by executingCommand. Card results arrive in
 * emvTransactionData, swipeMSRData and pinpadData. The fields pinEntry, magstripeFallback and
 * pendingCreditCard carry state between commands and callbacks, for example holding go-online card
 * data until an encrypted PIN arrives.
 */
package com.gartetec.mxpmobile.CreditCard;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_NEO2;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerPIN;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is both the reader's data listener and its PIN listener, since initializeReader
 * passes this for both. Each SDK callback below is turned into a page event or a dialog.
 */
public class VP3600 implements OnReceiverListener, OnReceiverListenerPIN {

    /**
     * Null until the first scan; replaced on every scan, so commands sent before any scan fail and
     * are reported through the catch in sendCommand.
     */
    private IDT_NEO2 NEO2Reader;
    /**
     * Both formats are applied to the same purchase Date in kStartTransaction; the text they
     * produce is read as hex, and the first three bytes become the tag value.
     */
    private final SimpleDateFormat Tag9AFormat = new SimpleDateFormat("");
    private final SimpleDateFormat Tag9F21Format = new SimpleDateFormat("");
    /**
     * Set from the "currency" argument of kStartTransaction, default 0, and used later in the
     * go-online path of generateResult to fill in a missing entry.
     */
    private int TransactionCurrency = 0;

    private final JSInterface jsInterface;
    private final Activity activity;
    /**
     * After the first scan that succeeds, later scans skip the extra 2 second search and run for 5
     * seconds instead of 7.
     */
    boolean firstScanDone = false;
    /**
     * One row per byte of the TVR passed to decodeTVR and eight labels per row; column 0 belongs
     * to the most significant bit, so bit 7 of byte 0 maps to "Offline data processing was not
     * performed".
     */
    private final String[][] TVRMeaning = new String[][] {
            {
                    "Offline data processing was not performed",
                    "SDA failed",
                    "ICC data missing",
                    "Card number appears on hotlist",
                    "DDA failed",
                    "CDA failed",
                    "RFU (Now SDA was selected)",
                    ""
            },
            { "Card and terminal have different application versions",
                    "Expired application",
                    "Application not yet effective",
                    "Requested service not allowed for card product",
                    "New card",
                    "",
                    "",
                    "",
            },
            { "Cardholder verification was not successful",
                    "Unrecognised CVM",
                    "PIN try limit exceeded",
                    "PIN entry required, but no PIN pad present or not working",
                    "PIN entry required, PIN pad present, but PIN was not entered",
                    "On-line PIN entered",
                    "",
                    ""
            },
            { "Transaction exceeds floor limit",
                    "Lower consecutive offline limit exceeded",
                    "Upper consecutive offline limit exceeded",
                    "Transaction selected randomly of on-line processing",
                    "Merchant forced transaction on-line",
                    "",
                    "",
                    ""
            },
            { "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
            }
    };

    public VP3600(Activity activity, JSInterface jsInterface) {
        this.jsInterface = jsInterface;
        this.activity = activity;
        // Automatic authentication is turned off for the SDK as a whole, so an
        // AUTHENTICATE_TRANSACTION result reaches generateResult, which then calls
        // emv_authenticateTransaction itself.
        IDT_NEO2.emv_setAutoAuthenticateTransaction(false);
    }

    public void releaseSDK() {
        // Nothing to release before the first scan; otherwise the current reader stops listening
        // and is released, so it cannot keep sending callbacks to this instance.
        if (NEO2Reader != null) {
            NEO2Reader.unregisterListen();
            NEO2Reader.release();
        }
    }

    private void initializeReader() {
        // Any previous reader is released first, so each scan leaves only one reader delivering
        // callbacks.
        releaseSDK();
        NEO2Reader = new IDT_NEO2(this, this, activity);
        NEO2Reader.log_setVerboseLoggingEnable(true);
        NEO2Reader.device_setNEOGen(2);
        Logger.d(LOG_TAG, "IDTECH SDK Version: " + NEO2Reader.config_getSDKVersion());
    }

    public void startScanningBLE(String deviceName) {
        // The runtime Bluetooth scan permission is checked only on Android 12 (API 31) and later;
        // earlier versions go straight to the location check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            sendJSEvent(IDTechEventType.kSearching, "Bluetooth scan permission is missing.", false);
            return;
        }
        // When the scan cannot start, the reason goes to the page as a failed kSearching event and
        // no reader is created.
        if(!Helper.isLocationEnabled(activity)) {
            sendJSEvent(IDTechEventType.kSearching, "Location is turned off.", false);
            return;
        }
        initializeReader();
        sendJSEvent(IDTechEventType.kMessage, "Searching for " + deviceName, true);
        // The first scan lasts 2000 + 5000 = 7000 ms, so the progress mask covers both searches;
        // later scans last 5000 ms.
        int scanTime = (!firstScanDone ? 2000 : 0) + 5000;
        // The tick interval is one hundredth of the scan time (70 ms for a 7000 ms scan), which
        // gives about one tick per percent.
        new CountDownTimer(scanTime, scanTime / 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Percent done is elapsed time over total time, plus one. For example, with 3500
                // of 7000 ms left: 3500 / 7000 * 100 + 1 = 51%.
                int percentageDone = (int)((((float)(scanTime - millisUntilFinished) / scanTime) * 100)) + 1;
                ((WebActivity)activity).showMask(percentageDone + "%");
            }

            @Override
            public void onFinish() {
                ((WebActivity)activity).hideMask(1000);
            }
        }.start();
        // The search runs off the calling thread. The short first search must return 0 before
        // firstScanDone is set; if it fails, its error event has already been sent and the 5
        // second search is skipped.
        AsyncTask.execute(() -> {
            if(!firstScanDone) {
                int result = enableDeviceScan(deviceName, 2000);
                if(result != 0) return;
                firstScanDone = true;
            }
            enableDeviceScan(deviceName, 5000);
        });
    }

    private int enableDeviceScan(String deviceName, int timeout){
        // The search uses the device type the new reader reports and the given name. Codes 1 to 5
        // each send a failed kSearching event with a reason; any other non-zero code is only
        // returned.
        int res = NEO2Reader.device_enableBLESearch(NEO2Reader.device_getDeviceType(), deviceName, timeout);
        if (0 != res) {
            if (1 == res) {
                sendJSEvent(IDTechEventType.kSearching, "Invalid DEVICE_TYPE", false);
            }
            if (2 == res) {
                sendJSEvent(IDTechEventType.kSearching, "Bluetooth LE is not supported on this device", false);
            }
            if (3 == res) {
                sendJSEvent(IDTechEventType.kSearching, "Bluetooth LE is not available", false);
            }
            if (4 == res) {
                sendJSEvent(IDTechEventType.kSearching, "Bluetooth LE is not enabled", false);
            }
            if (5 == res) {
                sendJSEvent(IDTechEventType.kSearching, "Device not paired. Please pair first", false);
            }
        }
        return res;
    }

    public void stopScanningBLE() {
        // Shows a toast and makes no reader call; a search ends when its timeout runs out.
        Helper.toast(activity, "Stop Scanning not used anymore.");
    }

    /**
     * Set on the calling thread before the worker starts and cleared when the worker ends, so a
     * second command sent in between gets "Busy." and is not run.
     */
    private boolean executingCommand = false;
    /**
     * The page chooses the command; kExtra1 acts as kCapturePIN, and kExtra2 and kExtra3 cancel
     * PIN entry and then beep.
     */
    public enum IDTechCommand {
        kPing, kDisconnectBLE, kGetFirmware, kGetDeviceType, kStartTransaction, kStopTransaction,
        kSetConfiguration, kExtra1, kExtra2, kExtra3, kApproveTransaction,
        kDeclineTransaction, kCompleteTransaction, kCapturePIN, kBeep
    }
    /**
     * Only five of these types start a transaction; tCtlsMsr and tCtlsContact reach the "not
     * supported" branch.
     */
    public enum IDTechTransactionType {
        tContactless, tMsr, tEmv, tCtlsMsr, tCtlsContact, tMsrContact, tCtlsMsrContact
    }

    public void sendCommand(IDTechCommand command, IDTechTransactionType transactionType, double amount, JSONObject params) {
        // Passes a timeout of 0, which the full overload replaces with TransactionTimeout.
        sendCommand(command, transactionType, amount, 0, params);
    }

    public void sendCommand(IDTechCommand command, IDTechTransactionType transactionType, double amount, int timeout, JSONObject params) {
        if(executingCommand) {
            sendJSEvent(IDTechEventType.kMessage, "Busy.", false);
            return;
        }
        executingCommand = true;
        // A timeout of 0 means use TransactionTimeout (60); finalTimeout exists because the lambda
        // below can only capture an effectively final value.
        if(timeout == 0) timeout = TransactionTimeout;
        final int finalTimeout = timeout;
        // Each command runs on a new thread, so the caller returns at once and the outcome reaches
        // the page only as events.
        new Thread(() -> {
            int nResult;
            try {
                switch (command) {
                    case kStartTransaction:
                        // The currency is stored for the later go-online result, which may fill in
                        // a missing entry from it.
                        TransactionCurrency = Helper.getArgsInt(params, "currency", 0);
                        Date purchaseDate = new Date();

                        // Transaction date (9A) and time (9F21) tags
                        byte[] tag9AValue = Helper.hexToBytes(Tag9AFormat.format(purchaseDate));
                        // Fewer than three bytes from either format would throw here; the outer
                        // catch then reports "Command failed" and clears the busy flag.
                        byte[] tag9F21Value = Helper.hexToBytes(Tag9F21Format.format(purchaseDate));
                        // Builds the date and time TLVs by hand, each a tag, a length of 3 and
                        // three value bytes, so the reader receives the phone's date and time.
                        byte[] transactionTags = {(byte) 0x9A, 0x03, tag9AValue[0], tag9AValue[1], tag9AValue[2],
                                (byte) 0x9F, 0x21, 0x03, tag9F21Value[0], tag9F21Value[1], tag9F21Value[2]};

                        // When this boolean argument is true, a fixed block of extra TLV data is
                        // appended to the same buffer before the start call.
                        if (Helper.getArgsBoolean(params, "", false)) {
                            byte[] extraTags = {
                                    (byte) 0xDF, (byte) 0xEE, (byte) 0x36, (byte) 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                    (byte) 0xDF, (byte) 0x81, (byte) 0x26, (byte) 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                            };
                            transactionTags = ArrayUtils.addAll(transactionTags, extraTags);
                        }

                        // A null transactionType throws when switched on; the outer catch turns
                        // that into a "Command failed" event.
                        switch (transactionType){
                            case tMsrContact : {
                                Logger.d(LOG_TAG, "Start MSR/EMV Transaction");

                                // The combined device start gets a new copy of the tag buffer made
                                // by ArrayUtils.addAll, not the array itself; tMsrContact,
                                // tCtlsMsrContact and tMsr all start this way.
                                nResult = NEO2Reader.device_startTransaction(amount, 0, 0, finalTimeout, ArrayUtils.addAll(new byte[0], transactionTags));
                                // A successful start sends an empty message with success true; a
                                // failed start sends the SDK's text for the code.
                                sendJSEvent(IDTechEventType.kTransaction, resultSuccess(nResult) ? "" : NEO2Reader.device_getResponseCodeString(nResult), true);
                                break;
                            }
                            case tCtlsMsrContact : {
                                Logger.d(LOG_TAG, "Start CTLS/MSR/EMV Transaction");
                                nResult = NEO2Reader.device_startTransaction(amount, 0, 0, finalTimeout, ArrayUtils.addAll(new byte[0], transactionTags));
                                sendJSEvent(IDTechEventType.kTransaction, resultSuccess(nResult) ? "" : NEO2Reader.device_getResponseCodeString(nResult), true);
                                break;
                            }
                            case tEmv : {
                                Logger.d(LOG_TAG, "Start EMV Transaction");
                                // A contact-only transaction goes through the EMV start call with
                                // the same amount, timeout and tags.
                                nResult = NEO2Reader.emv_startTransaction(amount, 0, 0, finalTimeout, transactionTags, true);
                                sendJSEvent(IDTechEventType.kTransaction, resultSuccess(nResult) ? "" : NEO2Reader.device_getResponseCodeString(nResult), true);
                                break;
                            }
                            case tMsr : {
                                Logger.d(LOG_TAG, "Start MSR Transaction");
                                nResult = NEO2Reader.device_startTransaction(amount, 0, 0, finalTimeout, ArrayUtils.addAll(new byte[0], transactionTags));
                                sendJSEvent(IDTechEventType.kTransaction, resultSuccess(nResult) ? "" : NEO2Reader.device_getResponseCodeString(nResult), true);
                                break;
                            }
                            case tContactless : {
                                Logger.d(LOG_TAG, "Start CTLS Transaction");
                                // A contactless-only transaction goes through the contactless
                                // start call.
                                nResult = NEO2Reader.ctls_startTransaction(amount, 0, 0, finalTimeout, transactionTags);
                                sendJSEvent(IDTechEventType.kTransaction, resultSuccess(nResult) ? "" : NEO2Reader.device_getResponseCodeString(nResult), true);
                                break;
                            }
                            default :
                                sendJSEvent(IDTechEventType.kTransaction, "This transaction type not supported", true);
                                break;
                        }
                        break;
                    case kStopTransaction:
                        Logger.d(LOG_TAG, "Stop EMV Transaction");
                        // If a PIN entry is waiting, stop cancels the PIN entry instead of the
                        // transaction and clears pinEntry, so the next stop reaches the
                        // transaction.
                        if(pinEntry) {
                            pinEntry = false;
                            nResult = NEO2Reader.pin_cancelPINEntry();
                        }
                        else
                            nResult = NEO2Reader.device_cancelTransaction();
                        // This event is always sent with success false, so the page treats the
                        // transaction as ended even when the cancel worked.
                        sendJSEvent(IDTechEventType.kTransaction, resultSuccess(nResult) ? "" : NEO2Reader.device_getResponseCodeString(nResult), false);
                        break;

                    case kCompleteTransaction:
                        Logger.d(LOG_TAG, "Complete EMV Transaction");
                        // The "offline" argument defaults to false; parse failures below force it
                        // to true.
                        boolean offline = Helper.getArgsBoolean(params, "offline", false);
                        byte[] arpcBytes = null;
                        BerTlv tag91 = null;
                        byte[] issuerScripts = null;
                        // The "tags" argument is host response TLV data given as hex; a missing
                        // argument parses as empty input.
                        byte[] tlvBytes = Helper.hexToBytes(Helper.getArgsString(params, "tags", ""));
                        try {
                            // From the host response it picks out tag 8A (ARPC bytes), tag 91, and
                            // every issuer script template 71 and 72.
                            BerTlvs tlvs = new BerTlvParser().parse(tlvBytes, 0, tlvBytes.length);
                            BerTlv tag8A = tlvs.find(new BerTag(0x8A));
                            tag91 = tlvs.find(new BerTag(0x91));
                            List<BerTlv> tag71s = tlvs.findAll(new BerTag(0x71));
                            List<BerTlv> tag72s = tlvs.findAll(new BerTag(0x72));

                            arpcBytes = tag8A != null ? tag8A.getBytesValue() : null;
                            // A response code "00", "01" or "05" at the end of tag 91 replaces the value of tag 8A
                            byte[] tag91Value = Helper.getTlvValue(tag91, false);
                            // Checks the last two bytes of tag 91 for the ASCII characters '0'
                            // then '0', '1' or '5'. For example, a value ending 0x30 0x35 ("05")
                            // makes arpcBytes {'0','5'}, and any 8A value is dropped.
                            if(tag91Value.length >= 2 && tag91Value[tag91Value.length - 2] == '0' && (tag91Value[tag91Value.length - 1] == '0' || tag91Value[tag91Value.length - 1] == '1' || tag91Value[tag91Value.length - 1] == '5'))
                                arpcBytes = new byte[] {tag91Value[tag91Value.length - 2], tag91Value[tag91Value.length - 1]};
                            // Scripts from all 71 templates come first, then all 72 templates,
                            // each rebuilt by the static issuer-script helper below.
                            issuerScripts = ArrayUtils.addAll(fixIssuerScriptTag(tag71s), fixIssuerScriptTag(tag72s));

                        } catch(Exception e){
                            Logger.e(LOG_TAG, "TLV Parse exception: " + e.getMessage());
                            sendJSEvent(IDTechEventType.kMessage, "TLV Parse exception: " + e.getMessage(), true);
                            issuerScripts = null;
                            // On any parse failure the completion still runs, but offline with no
                            // scripts, and arpcBytes and tag91 keep whatever was set before the
                            // failure.
                            offline = true;
                        }
                        // An empty script buffer is passed as null, so a response with no 71 or 72
                        // templates sends no scripts.
                        nResult = NEO2Reader.emv_completeTransaction(offline, arpcBytes, tag91 != null ? tag91.getBytesValue() : null, (issuerScripts != null && issuerScripts.length > 0) ? issuerScripts : null, null);
                        // The page gets kEMVComplete with an empty message on success and the
                        // SDK's code text on failure.
                        sendJSEvent(IDTechEventType.kEMVComplete, resultSuccess(nResult) ? "" : NEO2Reader.device_getResponseCodeString(nResult), resultSuccess(nResult));
                        break;
                    case kApproveTransaction:
                        ResDataStruct resData = new ResDataStruct();
                        // Approve and decline send the same data command and differ only in the
                        // data byte, "00" or "01"; both wait ApproveTimeout (15).
                        nResult = NEO2Reader.device_sendDataCommand("0303", true, "00", resData, ApproveTimeout);
                        sendJSEvent(IDTechEventType.kMessage, NEO2Reader.device_getResponseCodeString(nResult), resultSuccess(nResult));
                        break;
                    case kDeclineTransaction:
                        resData = new ResDataStruct();
                        nResult = NEO2Reader.device_sendDataCommand("0303", true, "01", resData, ApproveTimeout);
                        sendJSEvent(IDTechEventType.kMessage, NEO2Reader.device_getResponseCodeString(nResult), resultSuccess(nResult));
                        // After a decline the page also gets a failed kTransaction event, which
                        // ends the transaction on the page.
                        sendJSEvent(IDTechEventType.kTransaction, "", false);
                        break;
                    case kDisconnectBLE:
                        // The reader is released only when the disconnect succeeds, so after a
                        // failed disconnect the same reader object can still be used.
                        boolean success = NEO2Reader.device_disconnectBLE();
                        if(success) releaseSDK();
                        sendJSEvent(IDTechEventType.kMessage, "Disconnect " + (success ? "successful" : "failed") + ".", success);
                        break;
                    case kGetFirmware:
                        StringBuilder fwVersion = new StringBuilder();
                        // The SDK fills the StringBuilder; its text is sent even when the call
                        // fails, with success false.
                        nResult = NEO2Reader.device_getFirmwareVersion(fwVersion);
                        sendJSEvent(IDTechEventType.kMessage, fwVersion.toString(), resultSuccess(nResult));
                        break;
                    case kPing:
                        nResult = NEO2Reader.device_pingDevice();
                        sendJSEvent(IDTechEventType.kMessage, NEO2Reader.device_getResponseCodeString(nResult), resultSuccess(nResult));
                        break;
                    case kGetDeviceType:
                        // Reports the device type's toString() text and always marks it
                        // successful.
                        ReaderInfo.DEVICE_TYPE deviceType = NEO2Reader.device_getDeviceType();
                        sendJSEvent(IDTechEventType.kMessage, deviceType.toString(), true);
                        break;
                    case kSetConfiguration:
                        // Only the poll mode result is reported; the result of setting the
                        // transaction parameters, which reuse TransactionTimeout, is not checked.
                        nResult = NEO2Reader.device_setPollMode((byte)0);
                        NEO2Reader.emv_setTransactionParameters(1, 0, 0, TransactionTimeout, new byte[0]);
                        sendJSEvent(IDTechEventType.kMessage, NEO2Reader.device_getResponseCodeString(nResult), resultSuccess(nResult));
                        break;
                    case kCapturePIN:
                    case kExtra1:
                        resData = new ResDataStruct();
                        // Starts an encrypted PIN prompt; the PIN block does not come back here
                        // but arrives later in pinpadData.
                        nResult = NEO2Reader.pin_displayMessageGetEncryptedPIN((byte)1, null, (byte)12, (byte)4, null, resData);
                        sendJSEvent(IDTechEventType.kMessage, resultSuccess(nResult) ? "PIN Capture Initiated" : "PIN capture error: " + NEO2Reader.device_getResponseCodeString(nResult), resultSuccess(nResult));
                        // pinEntry records whether a prompt is now open, which decides how
                        // kStopTransaction and pinpadData behave.
                        pinEntry = resultSuccess(nResult);
                        break;
                    case kExtra2:
                    case kExtra3:
                        // The cancel result is ignored, and control falls through into the beep.
                        NEO2Reader.pin_cancelPINEntry();
                        // Falls through to the beep command
                    case kBeep:
                        resData = new ResDataStruct();
                        // Beep is a data command with a 1 second timeout, whose result is not
                        // reported to the page.
                        NEO2Reader.device_sendDataCommand("", true, "00", resData, 1);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A command that fails (e.g. one sent before a scan created the reader) is reported
                // and frees the reader for the next one.
                sendJSEvent(IDTechEventType.kMessage, "Command failed: " + e.getMessage(), false);
            }
            // Cleared after every command, including ones that threw, so one failure does not
            // block the next command.
            executingCommand = false;
        }).start();

    }
    /**
     * Set when an EMV result switches to the magstripe path, sent as MSR_FALLBACK with the swiped
     * card, and reset at the end of swipeMSRData.
     */
    private boolean magstripeFallback = false;
    /**
     * True while an encrypted PIN prompt is open: set from the prompt result, and cleared by
     * kStopTransaction and pinpadData.
     */
    private boolean pinEntry = false;

    // Byte 3 holds the length of the data that follows the 4 byte header
    private static final byte[] EMVRequiredTags = {};

    static {
        EMVRequiredTags[3] = (byte) (EMVRequiredTags.length - 4);
    }

    /**
     * Maps the SDK's numeric EMV result codes to a label and a terminate flag; generateResult uses
     * the label as the page message and, in its default branch, the flag to decide whether the
     * transaction ends.
     */
    private enum IDTechEMVResult {
        APPROVED_OFFLINE("Approved offline.", 0),
        DECLINED_OFFLINE("Declined offline.", 1),
        APPROVED("Approved.", 2),
        DECLINED("Declined.", 3),
        GO_ONLINE("Go Online.", 4),
        CALL_YOUR_BANK("Call Your Bank.", 5),
        NOT_ACCEPTED("Not Accepted.", 6),
        USE_MAGSTRIPE("Use Magstripe.", 7),
        TIME_OUT("Time Out.", 8),
        GO_ONLINE_CTLS("Go Online Ctls.", 9),
        AUTHENTICATE_TRANSACTION("Authenticate transaction.", 0x10),
        MSR_SUCCESS("Msr Success.", 0x11),
        TRANSACTION_CANCELED("Transaction Canceled.", 0x12),
        CTLS_TWO_CARDS("Ctls Two Cards." , 0x7a),
        CTLS_TERMINATE("Ctls Terminate.", 0x7e),
        CTLS_TERMINATE_TRY_ANOTHER("Ctls Terminate Try Another.", 0x7d),
        MSR_SWIPE_CAPTURED("Msr Swipe Captured.", 0x80),
        REQUEST_ONLINE_PIN("Request Online Pin.", 0x81),
        REQUEST_SIGNATURE("Request Signature.", 0x82),
        FALLBACK_TO_CONTACT("Fallback To Contact.", 0x83),
        FALLBACK_TO_OTHER("Fallback To Other.", 0x84),
        REVERSAL_REQUIRED("Reversal Required.", 0x85),
        ADVISE_REQUIRED("Advise Required.", 0x86),
        ADVISE_REVERSAL_REQUIRED("Advise Reversal Required.", 0x87),
        NO_ADVISE_REVERSAL_REQUIRED("No Advise Reversal Required.", 0x88),
        UNABLE_TO_REACH_HOST("Unable To Reach Host.", 0xff),
        FILE_ARG_INVALID("File Arg Invalid.", 0x1001, true),
        FILE_OPEN_FAILED("File Open Failed.", 0x1002, true),
        FILE_OPERATION_FAILED("File Operation Failed.", 0x1003, true),
        MEMORY_NOT_ENOUGH("Memory Not Enough.", 0x2001, true),
        SMARTCARD_OK("Smartcard Ok.", 0x3001),
        SMARTCARD_FAIL("Smartcard Fail.", 0x3002, true),
        SMARTCARD_INIT_FAILED("Smartcard Init Failed.", 0x3003, true),
        FALLBACK_SITUATION("Fallback Situation.", 0x3004, true),
        SMARTCARD_ABSENT("Smartcard Absent.", 0x3005, true),
        SMARTCARD_TIMEOUT("Smartcard Timeout.", 0x3006, true),
        MSR_CARD_ERROR("Msr Card Error.", 0x3007, true),
        MSR_CARD_ERROR_FALLBACK("Msr Card Error Fallback.", 0x3012, true),
        TIMEOUT_FOR_WAITING_ICC_INSERT_OR_MSR_SWIPE_FALLBACK("Timeout Waiting ICC Fallback.", 0x3013, true),
        PARSING_TAGS_FAILED("Parsing Tags Failed.", 0x5001, true),
        CARD_DATA_ELEMENT_DUPLICATE("Card Data Element Duplicate.", 0x5002, true),
        DATA_FORMAT_INCORRECT("Data Format Incorrect.", 0x5003, true),
        APP_NO_TERM("App No Term.", 0x5004, true),
        APP_NO_MATCHING("App No Matching.", 0x5005, true),
        MANDATORY_OBJECT_MISSING("Mandatory Object Missing.", 0x5006, true),
        APP_SELECTION_RETRY("App Selection Retry.", 0x5007),
        AMOUNT_ERROR_GET("Amount Error Get.", 0x5008, true),
        CARD_REJECTED("Card Rejected.", 0x5009, true),
        AIP_NOT_RECEIVED("Aip Not Received.", 0x5010, true),
        AFL_NOT_RECEIVEDE("Afl Not Received.", 0x5011, true),
        AFL_LEN_OUT_OF_RANGE("Afl Len Out Of Range.", 0x5012, true),
        SFI_OUT_OF_RANGE("Sfi Out Of Range.", 0x5013, true),
        AFL_INCORRECT("Afl Incorrect.", 0x5014, true),
        ExP_DATE_INCORRECT("Exp Date Incorrect.", 0x5015, true),
        EFF_DATE_INCORRECT("Eff Date Incorrect.", 0x5016, true),
        ISS_COD_TBL_OUT_OF_RANGE("", 0x5017, true),
        CRYPTOGRAM_TYPE_INCORRECT("Cryptogram Type Incorrect.", 0x5018, true),
        PSE_BY_CARD_NOT_SUPPORTED("Pse By Card Not Supported.", 0x5019, true),
        USER_LANGUAGE_SELECTED("User Language Selected.", 0x5020),
        SERVICE_NOT_ALLOWED("Service Not Allowed.", 0x5021, true),
        NO_TAG_FOUND("No Tag Found.", 0x5022, true),
        CARD_BLOCKED("Card Blocked.", 0x5023, true),
        LEN_INCORRECT("Len Incorrect.", 0x5024, true),
        CARD_COM_ERROR("Card Com Error.", 0x5025, true),
        TSC_NOT_INCREASED("Tsc Not Increased.", 0x5026, true),
        HASH_INCORRECT("Hash Incorrect.", 0x5027, true),
        ARC_NOT_PRESENCED("Arc Not Presenced.", 0x5028, true),
        ARC_INVALID("Arc Invalid.", 0x5029, true),
        COMM_NO_ONLINE("Comm No Online.", 0x5030, true),
        TRAN_TYPE_INCORRECT("Tran Type Incorrect.", 0x5031, true),
        APP_NO_SUPPORT("App No Support.", 0x5032, true),
        APP_NOT_SELECT("App Not Select.", 0x5033, true),
        LANG_NOT_SELECT("Lang Not Select.", 0x5034, true),
        TERM_DATA_NOT_PRESENCED("Term Data Not Presenced.", 0x5035, true),
        APP_BLOCK_AID("App Block AID.", 0x5036, true),
        PAN_INVALID("PAN Invalid.", 0x5037, true),
        TRANS_TYPE_NO_SUPPORT("Transaction type not supported.", 0x5038, true),
        PIN_ENTRY_TIMEOUT("Pin Entry Timeout.", 0x5039, true),
        CVM_TYPE_UNKNOWN("Cvm Type Unknown.", 0x6001, true),
        CVM_AIP_NOT_SUPPORTED("Cvm Aip Not Supported.", 0x6002, true),
        CVM_TAG_8E_MISSING("Cvm Tag 8e Missing.", 0x6003, true),
        CVM_TAG_8E_FORMAT_ERROR("Cvm Tag 8e Format Error.", 0x6004, true),
        CVM_CODE_IS_NOT_SUPPORTED("Cvm Code Is Not Supported.", 0x6005, true),
        CVM_COND_CODE_IS_NOT_SUPPORTED("Cvm Cond Code Is Not Supported.", 0x6006, true),
        CVM_NO_MORE("", 0x6007, true),
        PIN_BYPASSED_BEFORE("Pin Bypassed Before.", 0x6008, true),
        UNKONWN("Unkonwn.", 0xffff);

        private final String label;
        private final int code;
        private final boolean terminate;
        /**
         * Entries built with this constructor set terminate, which makes the default branch of
         * generateResult end the transaction with the label.
         */
        private IDTechEMVResult(String label, int code, boolean terminate) {
            this.label = label;
            this.code = code;
            this.terminate = terminate;
        }
        /**
         * The two-argument form leaves terminate false, so these results only send a message and
         * the transaction goes on.
         */
        private IDTechEMVResult(String label, int code) {
            this.label = label;
            this.code = code;
            this.terminate= false;
        }

        public int getCode() {
            return this.code;
        }

        public boolean getTerminate() {
            return this.terminate;
        }

        public String getLabel() {
            return this.label;
        }
        /**
         * Filled once from values() when the enum loads; each code appears once, so no entry hides
         * another.
         */
        private static final Map<Integer,IDTechEMVResult> lookup = new HashMap<>();

        static {
            for(IDTechEMVResult item : IDTechEMVResult.values())
                lookup.put(item.getCode(), item);
        }

        /**
         * Returns null for a code not in the table, which generateResult reports as "Unknown
         * result".
         */
        public static IDTechEMVResult get(int code) {
            return lookup.get(code);
        }

    }

    /**
     * EMV Transaction result. *
     */
    private void generateResult(IDTEMVData emv) {
        // Handles every EMV result from the reader. Most results send their events and return
        // inside the switch; only the go-online results leave it, to build the card JSON, check
        // KSN and encrypted data, and either send kEMVGoOnline or first request an online PIN. Any
        // exception in this process is reported as "Error on EMV result".
        Logger.d(LOG_TAG, "EMV Transaction");
        try {
            // emv.result is looked up by code, so an SDK code missing from IDTechEMVResult stops
            // here with a message and no further action.
            IDTechEMVResult result = IDTechEMVResult.get(emv.result);
            if(result == null) {
                Logger.d(LOG_TAG, "EMV Transaction Unknown status: " + emv.result);
                sendJSEvent(IDTechEventType.kMessage, "Unknown result: " + emv.result, true);
                return;
            }
            JSONObject jsonCreditCard;
            switch (result) {
                case AUTHENTICATE_TRANSACTION: {
                    sendJSEvent(IDTechEventType.kMessage, "Authenticate Transaction", true);

                    // Sends EMVRequiredTags to continue the transaction; a failed call only asks
                    // the user to retry, and the reader stays in the transaction.
                    final int retCode = NEO2Reader.emv_authenticateTransaction(EMVRequiredTags);
                    if (!resultSuccess(retCode))
                        sendJSEvent(IDTechEventType.kMessage, "Please try again. (Error: " + NEO2Reader.device_getResponseCodeString(retCode) + ")", true);
                    return;
                }

                // Both go-online results share this branch, which reads the tag containers and
                // then breaks out of the switch to the card data code below.
                case GO_ONLINE_CTLS:
                case GO_ONLINE: {
                    sendJSEvent(IDTechEventType.kMessage, "Go Online", true);
                    // This object is the card JSON unless the masked track 2 below parses as a
                    // valid card, which replaces it.
                    jsonCreditCard = new JSONObject();

                    // If this entry is missing, it is filled from TransactionCurrency, read as hex
                    // digits.
                    if(emv.unencryptedTags.get("") == null) emv.unencryptedTags.put("", Helper.hexToBytes(String.valueOf(TransactionCurrency)));

                    // Extract all BER-TLV tags into unencryptedTags map
                    byte[] resultBERTLVTAGS = emv.unencryptedTags.get("");
                    // The container's TLVs are flattened into unencryptedTags keyed by upper-level
                    // hex tag text, so later lookups by tag (such as "84", "95") find them.
                    if (resultBERTLVTAGS != null && resultBERTLVTAGS.length > 0) {
                        try {
                            BerTlvParser parser = new BerTlvParser();
                            BerTlvs tlvs = parser.parse(resultBERTLVTAGS, 0, resultBERTLVTAGS.length);
                            for (BerTlv tlv : tlvs.getList()) {
                                BerTag tag = tlv.getTag();
                                byte[] value = Helper.getTlvValue(tlv);
                                emv.unencryptedTags.put(Helper.bytesToHex(tag.bytes), value);
                            }
                            byte[] maskedTrack2 = emv.unencryptedTags.get("");
                            byte[] encryptedTrack2 = emv.unencryptedTags.get("");
                            byte[] maskedValue = emv.unencryptedTags.get("");
                            byte[] encryptedValue = emv.unencryptedTags.get("");
                            // Track data found among the parsed tags is moved to maskedTags or
                            // encryptedTags under "57" and removed from unencryptedTags, which
                            // keeps it out of the ICC string built by convertTagsToICC.
                            if (maskedTrack2 != null) {
                                emv.maskedTags.put("57", maskedTrack2);
                                emv.unencryptedTags.remove("");
                            }
                            if (encryptedTrack2 != null) {
                                emv.encryptedTags.put("57", encryptedTrack2);
                                emv.unencryptedTags.remove("");
                            }
                            if (maskedValue != null) {
                                emv.maskedTags.put("", maskedValue);
                                emv.unencryptedTags.remove("");
                            }
                            if (encryptedValue != null) {
                                emv.encryptedTags.put("", encryptedValue);
                                emv.unencryptedTags.remove("");
                            }
                        } catch (Exception e) {
                            // A bad container is only logged; the checks below then run on
                            // whatever tags were already present.
                            Logger.e(LOG_TAG, "FF8105 Parse exception: " + e.getMessage());
                        }
                    }
                    break;
                }

                // Online and offline approvals are handled the same way: the page gets the ICC tag
                // string, then a kTransaction event that ends the transaction.
                case APPROVED_OFFLINE:
                case APPROVED: {
                    sendJSEvent(IDTechEventType.kMessage, "Transaction Approved", true);
                    JSONObject creditCard = new JSONObject();

                    try {
                        creditCard.put("", convertTagsToICC(emv.unencryptedTags));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // sendJSData inserts the JSON as a raw object, so creditCard.toString() must
                    // be valid JSON.
                    sendJSData(IDTechEventType.kEMVResult, creditCard.toString(), true);
                    sendJSEvent(IDTechEventType.kTransaction, "", false);
                    return;
                }

                // Declines send the same ICC tag string with success false, then end the
                // transaction.
                case DECLINED_OFFLINE:
                case DECLINED: {
                    sendJSEvent(IDTechEventType.kMessage, "Transaction Declined", true);
                    JSONObject creditCard = new JSONObject();
                    try {
                        creditCard.put("", convertTagsToICC(emv.unencryptedTags));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendJSData(IDTechEventType.kEMVResult, creditCard.toString(), false);
                    sendJSEvent(IDTechEventType.kTransaction, "", false);
                    return;
                }

                // Both results continue as a swipe: magstripeFallback is set before the call so
                // the card JSON built in swipeMSRData carries MSR_FALLBACK true.
                case USE_MAGSTRIPE:
                case MSR_SUCCESS: {
                    magstripeFallback = true;
                    sendJSEvent(IDTechEventType.kMessage, "Magstripe Used", true);
                    swipeMSRData(emv.msr_cardData);
                    return;
                }

                default: {
                    // Results built with terminate true end the transaction with their label; all
                    // others only show the label, and the reader goes on.
                    if (result.getTerminate()) {
                        sendJSEvent(IDTechEventType.kTransaction, result.getLabel(), false);
                        return;
                    }
                    sendJSEvent(IDTechEventType.kMessage, result.getLabel(), true);
                }
                return;
            }

            // Go online: collect the card data for the host
            boolean CARD_ID1;
            boolean CARD_PASS_BIOM;
            // Derives CARD_ID1 and CARD_PASS_BIOM from the first two bytes of this entry; without
            // the entry, CARD_ID1 is true and CARD_PASS_BIOM is false.
            byte[] cardIdBytes = emv.unencryptedTags.get("");
            if (cardIdBytes != null && cardIdBytes.length > 0) {
                // CARD_ID1 is true when the low five bits of the first byte are clear. For
                // example, 0x20 & 0x1f = 0 gives true, and 0x21 gives false.
                CARD_ID1 = (cardIdBytes[0] & 0x1f) == 0;
                // Either bit 0x80 or 0x02 in the second byte sets CARD_PASS_BIOM; a one-byte value
                // leaves it false.
                CARD_PASS_BIOM = cardIdBytes.length > 1 && (cardIdBytes[1] & 0x82) > 0;
            } else {
                CARD_ID1 = true;
                CARD_PASS_BIOM = false;
            }

            // A second TLV container is flattened into unencryptedTags the same way, and a parse
            // failure is only logged.
            byte[] additionalTLVTAGS = emv.unencryptedTags.get("");
            if (additionalTLVTAGS != null && additionalTLVTAGS.length > 0) {
                try {
                    for (BerTlv tlv : new BerTlvParser().parse(additionalTLVTAGS, 0, additionalTLVTAGS.length).getList()) {
                        emv.unencryptedTags.put(Helper.bytesToHex(tlv.getTag().bytes), Helper.getTlvValue(tlv));
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "FF8106 Parse exception: " + e.getMessage());
                }
            }

            String errorMessage;
            String KSN;
            // DFEE12 supplies the KSN. Without it, the error is recorded but the method goes on,
            // so the encrypted data check below can still replace the message.
            byte[] bytesKSN = emv.unencryptedTags.get("DFEE12");
            if (bytesKSN != null && bytesKSN.length > 0) {
                KSN = Helper.bytesToHex(bytesKSN);
                errorMessage = "";
            } else {
                errorMessage = "Transaction KSN not retrieved from card. Please try again.";
                KSN = "";
            }
            byte[] bytesAppID = emv.unencryptedTags.get("84");
            // Tag 84 is sent as hex; tag 50 is decoded as ASCII text for APP_NAME, falling back to
            // a second entry and then to "".
            String APP_ID = bytesAppID != null && bytesAppID.length > 0 ? Helper.bytesToHex(bytesAppID) : "";
            String APP_NAME;
            byte[] bytesAppName = emv.unencryptedTags.get("50");
            if (bytesAppName != null && bytesAppName.length > 0) {
                APP_NAME = Helper.asciiToString(bytesAppName);
            } else {
                byte[] bytesAltAppName = emv.unencryptedTags.get("");
                APP_NAME = bytesAltAppName != null && bytesAltAppName.length > 0 ? Helper.asciiToString(bytesAltAppName) : "";
            }

            boolean FINISHED = false;
            byte[] cryptogramInfo = emv.unencryptedTags.get("");
            if (cryptogramInfo != null && cryptogramInfo.length > 0) {
                // A first byte of 0 is treated as the AAC (decline) cryptogram: the ICC string
                // goes out as a failed kEMVResult and the transaction ends without going online.
                if (cryptogramInfo[0] == 0) {
                    Logger.d(LOG_TAG, "Got AAC cryptogram");
                    try {
                        jsonCreditCard.put("", convertTagsToICC(emv.unencryptedTags));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendJSEvent(IDTechEventType.kMessage, "Declined.", false);
                    sendJSData(IDTechEventType.kEMVResult, jsonCreditCard.toString(), false);
                    sendJSEvent(IDTechEventType.kTransaction, "", false);
                    return;
                }
                // FINISHED is true only when the first byte is exactly 64 and the application name
                // is not the single name excluded here.
                FINISHED = cryptogramInfo[0] == 64 && !APP_NAME.equals("VISA CREDIT");
            }

            boolean takeSignature = false;
            boolean pinRequired = false;
            byte[] cvmResults = emv.unencryptedTags.get("");
            if (cvmResults != null && cvmResults.length > 0) {
                // Only the low six bits of the first CVM result byte are used. For example, 0x5E &
                // 0x3f = 0x1E = 30, which sets takeSignature; a code of 2 sets pinRequired.
                int cvmCode = cvmResults[0] & 0x3f;
                takeSignature = cvmCode == 3 || cvmCode == 5 || cvmCode == 30;
                pinRequired = cvmCode == 2;
            }
            byte[] cvmList = emv.unencryptedTags.get("");
            if (cvmList != null && cvmList.length > 0) {
                // These checks only add flags: bit 0x40 of the list's first byte adds a signature
                // and bit 0x80 adds a PIN, and neither clears what the CVM results set.
                takeSignature = takeSignature || (cvmList[0] & 0x40) > 0;
                pinRequired = pinRequired || (cvmList[0] & 0x80) > 0;
            }

            String TVR;
            String TVR_MEANING;
            byte[] bytesTVR = emv.unencryptedTags.get("95");
            if (bytesTVR != null && bytesTVR.length > 0) {
                // A TVR of at least three bytes with bit 0x04 of its third byte set also sets
                // pinRequired.
                if (bytesTVR.length > 2) {
                    pinRequired = pinRequired || (bytesTVR[2] & 4) == 4;
                }
                TVR = Helper.bytesToHex(bytesTVR);
                // decodeTVR reads five bytes, so a shorter TVR throws there and is reported by the
                // outer catch as an EMV result error.
                TVR_MEANING = decodeTVR(bytesTVR);
            } else {
                TVR_MEANING = "";
                TVR = "";
            }
            byte[] bytesExtraTag = emv.unencryptedTags.get("");
            String EXTRA_TAG = bytesExtraTag != null && bytesExtraTag.length > 0 ? Helper.bytesToHex(bytesExtraTag) : "";
            String SRED_PIN;
            byte[] bytesSredPin = emv.unencryptedTags.get("99");
            // Tag 99 already holds an encrypted PIN, so pinRequired is set, but because SRED_PIN
            // is not empty, no new PIN prompt is started below.
            if (bytesSredPin != null && bytesSredPin.length > 0) {
                SRED_PIN = Helper.bytesToHex(bytesSredPin);
                pinRequired = true;
            } else {
                SRED_PIN = "";
            }
            // Called after every flag above is final, because decodeCVM uses the flags only when
            // neither CVM source is present.
            String CVM = decodeCVM(cvmResults, cvmList, pinRequired, takeSignature);
            byte[] bytesDFEE51 = emv.unencryptedTags.get("DFEE51");
            String DFEE51 = bytesDFEE51 != null && bytesDFEE51.length > 0 ? Helper.bytesToHex(bytesDFEE51) : "";
            String SRED;
            byte[] bytesSred = emv.unencryptedTags.get("");
            if (bytesSred != null && bytesSred.length > 0) {
                SRED = Helper.bytesToHex(bytesSred);
            } else {
                // The encrypted data error is assigned last, so when both KSN and encrypted data
                // are missing, the page sees this message.
                errorMessage = "Encrypted card data not retrieved from card. Ensure that the card type is supported.";
                SRED = "";
            }
            byte[] bytesDefault = emv.unencryptedTags.get("");
            if (bytesDefault == null || bytesDefault.length == 0) {
                emv.unencryptedTags.put("", Helper.hexToBytes(""));
            }
            // Either error sends a failed message and a stop command; if another command is still
            // running, that stop is rejected as "Busy."
            if (errorMessage.length() > 0) {
                sendJSEvent(IDTechEventType.kMessage, errorMessage, false);
                sendCommand(IDTechCommand.kStopTransaction, null, 0, null);
                return;
            }

            byte[] resultTrack = emv.maskedTags.get("57");
            MXPCreditCard creditCard = null;
            if (resultTrack != null && resultTrack.length > 0) {
                // Builds a track 2 string from the masked tag 57 bytes: hex text with characters
                // swapped by the two replaceAll calls, wrapped in ';' and '?', then parsed as
                // track type 0x02.
                String magStripe = ";" + Helper.bytesToHex(resultTrack).replaceAll("", "*").replaceAll("", "=") + "?";
                creditCard = new MXPCreditCard(magStripe, 0x02);
            }
            // The parsed card replaces the JSON only when it is valid; otherwise the fields below
            // go into the object created in the go-online branch.
            if (creditCard != null && creditCard.valid) {
                jsonCreditCard = creditCard.getJSONRepresentation();
            }
            try {
                jsonCreditCard.put("TAKE_SIGNATURE", takeSignature);
                jsonCreditCard.put("", KSN);
                jsonCreditCard.put("SRED", SRED);
                jsonCreditCard.put("", DFEE51);
                jsonCreditCard.put("SRED_PIN", SRED_PIN);
                jsonCreditCard.put("APP_ID", APP_ID);
                jsonCreditCard.put("APP_NAME", APP_NAME);
                jsonCreditCard.put("", TVR);
                jsonCreditCard.put("", EXTRA_TAG);
                jsonCreditCard.put("", CVM);
                jsonCreditCard.put("CARD_ID1", CARD_ID1);
                jsonCreditCard.put("CARD_PASS_BIOM", CARD_PASS_BIOM);
                jsonCreditCard.put("TVR_MEANING", TVR_MEANING);
                jsonCreditCard.put("FINISHED", FINISHED);
                // The card type is compared with 1, the same test the log line below uses to print
                // "Contactless".
                jsonCreditCard.put("", emv.cardType == 1);
                jsonCreditCard.put("", convertTagsToICC(emv.unencryptedTags));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String tvrLog = String.format("", TVR, TVR_MEANING);
            Logger.d(LOG_TAG, tvrLog);
            Logger.d(LOG_TAG, String.format("", EXTRA_TAG));
            Logger.d(LOG_TAG, String.format("", CVM, cvmResults != null ? Helper.bytesToHex(cvmResults) : ""));
            Logger.d(LOG_TAG, String.format("APP_ID: %s", APP_ID));
            Logger.d(LOG_TAG, String.format("APP_NAME: %s", APP_NAME));
            Logger.d(LOG_TAG, String.format("CARD_ID1: %s", CARD_ID1));
            Logger.d(LOG_TAG, String.format("CARD_PASS_BIOM: %s", CARD_PASS_BIOM));
            Logger.d(LOG_TAG, String.format("Finished: %s", FINISHED ? "Yes" : ""));
            Logger.d(LOG_TAG, String.format("Contactless: %s", emv.cardType != 1 ? "" : "Yes"));
            // The JSON is stored in pendingCreditCard before the PIN decision, so pinpadData can
            // add the KSN and PIN to it and send it.
            pendingCreditCard = jsonCreditCard;
            // A required PIN with no PIN value yet defers the go-online event: after one second on
            // the main thread, a PIN prompt opens and a beep command is queued, and pinpadData
            // sends the card later.
            if (pinRequired && SRED_PIN.length() == 0) {
                // The card data is sent once the encrypted PIN arrives in pinpadData
                Logger.d(LOG_TAG, "Online PIN request.");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ResDataStruct resData = new ResDataStruct();
                    int nResult = NEO2Reader.pin_displayMessageGetEncryptedPIN((byte)1, null, (byte)12, (byte)4, null, resData);
                    pinEntry = resultSuccess(nResult);
                    Logger.d(LOG_TAG, "Online PIN request result: " + NEO2Reader.device_getResponseCodeString(nResult));
                    // The beep goes through sendCommand, so if another command is running, it is
                    // dropped as "Busy."
                    sendCommand(IDTechCommand.kBeep, null, 0, null);
                }, 1000);
                return;
            }
            // Without a pending PIN, the card JSON goes to the page at once as a kEMVGoOnline
            // event.
            sendJSData(IDTechEventType.kEMVGoOnline, jsonCreditCard.toString(), true);
        }
        catch (Exception e) {
            Logger.d(LOG_TAG, "Error on EMV result: " + e.getMessage());
            sendJSEvent(IDTechEventType.kMessage, "Error on EMV result: " + e.getMessage(), false);
        }
    }



    /**
     * Three SDK codes count as success here: 0 and the two other values listed. Every command and
     * callback uses this test.
     */
    private static boolean resultSuccess(int idtech_result) {
        return (idtech_result == 0) ||  (idtech_result == 61027) ||  (idtech_result == 60928);
    }

    /**
     * Default transaction timeout used when a command's timeout is 0, and for kSetConfiguration;
     * ApproveTimeout is used only by approve and decline.
     */
    private final int TransactionTimeout = 60;
    private final int ApproveTimeout = 15;
    private final String LOG_TAG = "";

    @Override
    public void deviceConnected() {
        // Connection changes go to the page as kConnection events, with success true on connect
        // and false on disconnect.
        sendJSEvent(IDTechEventType.kConnection, "", true);
    }

    @Override
    public void deviceDisconnected() {
        sendJSEvent(IDTechEventType.kConnection, "", false);
    }

    @Override
    public void timeout(int i) {
        // A reader timeout ends the transaction on the page, with the timeout value in the
        // message.
        sendJSEvent(IDTechEventType.kTransaction, String.format("Timeout: %d", i), false);
    }

    @Override
    public void msgBatteryLow() {
        sendJSEvent(IDTechEventType.kMessage, "Battery low.", true);
    }

    @Override
    public void msgToConnectDevice() {
        sendJSEvent(IDTechEventType.kMessage, "msgToConnectDevice", true);
    }

    @Override
    public void msgAudioVolumeAjustFailed() {
        sendJSEvent(IDTechEventType.kMessage, "msgAudioVolumeAjustFailed", true);
    }

    @Override
    public void lcdDisplay(int mode, String[] arrStrContent, int contentAlignment) {
        // Answers the reader's display requests. Modes 1, 2, 4 and 8 show a choice dialog whose
        // answer goes back through emv_lcdControlResponse; mode 3 only shows an alert; mode 16
        // closes an open dialog; any other mode is sent to the page as a message.
        switch (mode) {
            case 1:
                // The choice index is sent one-based. For example, picking the first item sends 1
                // with the mode; a cancelled dialog (index -1) sends status 0 and item 0.
                Helper.listDialog(activity, "Attention", "Please select an item:", Helper.ListDialogMode.RADIO, arrStrContent, (index) -> NEO2Reader.emv_lcdControlResponse((byte) (index == -1 ? 0 : mode), (byte) (index + 1)), contentAlignment);
                break;
            case 16:
                // Closes and clears the shared list dialog only if one is showing, so a repeated
                // close request does nothing.
                if(Helper.ListDialog != null && Helper.ListDialog.isShowing()) {
                    Helper.ListDialog.dismiss();
                    Helper.ListDialog = null;
                }
                break;
            case 2:
                // The two choices map to 'E' for Enter and 'C' for Cancel; a cancelled dialog also
                // sends 'C', with status 0.
                Helper.listDialog(activity, "Attention", "Please select a function (" + Arrays.toString(arrStrContent) + "):", Helper.ListDialogMode.RADIO, new String[] {"Enter", "Cancel"}, (index) -> NEO2Reader.emv_lcdControlResponse((byte) (index == -1 ? 0 : mode), (byte) (index == 0 ? 'E' : 'C')), contentAlignment);
                break;
            case 3:
                Helper.alert(activity, "Attention", Arrays.toString(arrStrContent), null);
                break;
            case 8:
            case 4:
                // Modes 8 and 4 share the same selection dialog and the same one-based reply as
                // mode 1.
                Helper.listDialog(activity, "Attention", "Please select a language:", Helper.ListDialogMode.RADIO, arrStrContent, (index) -> NEO2Reader.emv_lcdControlResponse((byte) (index == -1 ? 0 : mode), (byte) (index + 1)), contentAlignment);
                break;
            default:
                sendJSEvent(IDTechEventType.kMessage, String.format("Unknown lcdDisplay mode: %d %s", mode, Arrays.toString(arrStrContent)), true);
                break;
        }
    }

    /**
     * This and the following empty callbacks meet the listener interfaces; their events are
     * ignored.
     */
    @Override
    public void ICCNotifyInfo(byte[] bytes, String s) {

    }

    @Override
    public void LoadXMLConfigFailureInfo(int i, String s) {

    }

    @Override
    public void autoConfigProgress(int i) {

    }

    @Override
    public void autoConfigCompleted(StructConfigParameters structConfigParameters) {

    }

    /**
     * This lcdDisplay overload with extra arguments does nothing; only the three-argument form
     * above shows dialogs.
     */
    @Override
    public void lcdDisplay(int i, String[] strings, int i1, byte[] bytes, byte b) {

    }

    @Override
    public void ctlsEvent(byte b, byte b1, byte b2) {

    }

    @Override
    public void dataInOutMonitor(byte[] bytes, boolean b) {

    }

    @Override
    public void msgRKICompleted(String s) {

    }

    @Override
    public void emvTransactionData(IDTEMVData idtemvData) {
        // All EMV results go through generateResult, which sends the page events.
        generateResult(idtemvData);
    }

    @Override
    public void swipeMSRData(IDTMSRData idtmsrData) {
        Logger.d(LOG_TAG, "MSR Transaction");
        // A failed swipe ends the transaction with the SDK's text and skips the magstripeFallback
        // reset at the end of this method.
        if (!resultSuccess(idtmsrData.result)) {
            sendJSEvent(IDTechEventType.kTransaction, NEO2Reader.device_getResponseCodeString(idtmsrData.result), false);
            return;
        }

        try {
            sendJSEvent(IDTechEventType.kMessage, NEO2Reader.device_getResponseCodeString(idtmsrData.result), true);

            // The card is parsed from the first source that gives a valid card, in this order:
            // track 1 (type 0x01), track 2 (type 0x02), masked DFEF17 as track 1, and masked
            // DFEF18 as track 2.
            MXPCreditCard creditCard = null;
            // Try to load from track1 as effective credit card
            if (idtmsrData.track1 != null && idtmsrData.track1.length() > 0) {
                creditCard = new MXPCreditCard(idtmsrData.track1, 0x01);
            }
            if((creditCard == null || !creditCard.valid)) {
                // Try to load from track2 as effective credit card
                if(idtmsrData.track2 != null && idtmsrData.track2.length() > 0) {
                    creditCard = new MXPCreditCard(idtmsrData.track2, 0x02);
                }
            }
            if(idtmsrData.maskedTags != null && (creditCard == null || !creditCard.valid)) {
                // Try to load from DFEF17 and DFEF18 as effective credit card
                byte[] resultTrack1 = idtmsrData.maskedTags.get("DFEF17");
                if (resultTrack1 != null && resultTrack1.length > 0) {
                    creditCard = new MXPCreditCard(Helper.asciiToString(resultTrack1), 0x01);
                }
                if((creditCard == null || !creditCard.valid)) {
                    byte[] resultTrack2 = idtmsrData.maskedTags.get("DFEF18");
                    if (resultTrack2 != null && resultTrack2.length > 0) {
                        creditCard = new MXPCreditCard(Helper.asciiToString(resultTrack2), 0x02);
                    }
                }
            }
            // The KSN comes from the swipe's KSN field, or else from tag DFEE12 in the plain tags;
            // without either it stays "" and fails the check below.
            String KSN = "";
            if (idtmsrData.KSN != null && idtmsrData.KSN.length > 0) {
                KSN = Helper.bytesToHex(idtmsrData.KSN);
            }
            else {
                if (idtmsrData.unencryptedTags != null) {
                    byte[] resultKSN = idtmsrData.unencryptedTags.get("DFEE12");
                    if (resultKSN != null && resultKSN.length > 0) {
                        KSN = Helper.bytesToHex(resultKSN);
                    }
                }
            }
            // The encrypted data comes from the encrypted track 2, or else from a plain-tag entry,
            // as hex.
            String SRED = "";
            if (idtmsrData.encTrack2 != null && idtmsrData.encTrack2.length > 0) {
                SRED = Helper.bytesToHex(idtmsrData.encTrack2);
            }
            else {
                if (idtmsrData.unencryptedTags != null) {
                    byte[] resultTrack2 = idtmsrData.unencryptedTags.get("");
                    if (resultTrack2 != null && resultTrack2.length > 0) {
                        SRED = Helper.bytesToHex(resultTrack2);
                    }
                }
            }
            String APP_ID = "";
            String APP_NAME = "";
            String EMV_TAGS = "";
            // Plain tags are handled the same way as in the EMV go-online branch: the container is
            // flattened, and track entries are moved to the masked and encrypted maps, here only
            // when those maps exist.
            if(idtmsrData.unencryptedTags != null) {
                byte[] resultBERTLVTAGS = idtmsrData.unencryptedTags.get("");
                if (resultBERTLVTAGS != null && resultBERTLVTAGS.length > 0) {
                    try {
                        BerTlvParser parser = new BerTlvParser();
                        BerTlvs tlvs = parser.parse(resultBERTLVTAGS, 0, resultBERTLVTAGS.length);
                        List<BerTlv> list = tlvs.getList();
                        for (BerTlv tlv : list) {
                            BerTag tag = tlv.getTag();
                            byte[] value = Helper.getTlvValue(tlv);
                            idtmsrData.unencryptedTags.put(Helper.bytesToHex(tag.bytes), value);
                        }
                        byte[] maskedTrack2 = idtmsrData.unencryptedTags.get("");
                        byte[] encryptedTrack2 = idtmsrData.unencryptedTags.get("");
                        byte[] maskedValue = idtmsrData.unencryptedTags.get("");
                        byte[] encryptedValue = idtmsrData.unencryptedTags.get("");
                        if (maskedTrack2 != null && idtmsrData.maskedTags != null) {
                            idtmsrData.maskedTags.put("57", maskedTrack2);
                            idtmsrData.unencryptedTags.remove("");
                        }
                        if (encryptedTrack2 != null && idtmsrData.encryptedTags != null) {
                            idtmsrData.encryptedTags.put("57", encryptedTrack2);
                            idtmsrData.unencryptedTags.remove("");
                        }
                        if (maskedValue != null && idtmsrData.maskedTags != null) {
                            idtmsrData.maskedTags.put("", maskedValue);
                            idtmsrData.unencryptedTags.remove("");
                        }
                        if (encryptedValue != null && idtmsrData.encryptedTags != null) {
                            idtmsrData.encryptedTags.put("", encryptedValue);
                            idtmsrData.unencryptedTags.remove("");
                        }
                    } catch (Exception e) {
                        Logger.e(LOG_TAG, "FF8105 Parse exception: " + e.getMessage());
                    }
                }
                byte[] resultEMVTAGS = idtmsrData.unencryptedTags.get("");
                if (resultEMVTAGS != null && resultEMVTAGS.length > 0) {
                    // The ICC string covers every supported tag in unencryptedTags, not only the
                    // container, but it is built only when this entry is present.
                    EMV_TAGS = convertTagsToICC(idtmsrData.unencryptedTags);
                }
                byte[] bytesAppID = idtmsrData.unencryptedTags.get("84");
                if(bytesAppID != null && bytesAppID.length > 0){
                    APP_ID = Helper.bytesToHex(bytesAppID);
                } else {
                    // Without tag 84, the application ID comes from another entry in the same map.
                    APP_ID = Helper.bytesToHex(idtmsrData.unencryptedTags.get(""));
                }
                byte[] bytesAppName = idtmsrData.unencryptedTags.get("50");
                if(bytesAppName != null && bytesAppName.length > 0){
                    APP_NAME = Helper.asciiToString(bytesAppName);
                } else {
                    byte[] bytesAltAppName = idtmsrData.unencryptedTags.get("");
                    if (bytesAltAppName != null && bytesAltAppName.length > 0) {
                        APP_NAME = Helper.asciiToString(bytesAltAppName);
                    }
                }
            }
            // A missing KSN or missing encrypted data ends the swipe with a failed message; only
            // contactless swipes also send a stop command, and these returns skip the final
            // kTransaction event.
            if(KSN.length() == 0) {
                sendJSEvent(IDTechEventType.kMessage, "Transaction KSN not retrieved from card. Please try again.", false);
                if(idtmsrData.isCTLS) sendCommand(IDTechCommand.kStopTransaction, null, 0, null);
                return;
            }
            if(SRED.length() == 0) {
                sendJSEvent(IDTechEventType.kMessage, "Encrypted card data not retrieved from card. Ensure that the card type is supported.", false);
                if(idtmsrData.isCTLS) sendCommand(IDTechCommand.kStopTransaction, null, 0, null);
                return;
            }
            // A swipe with no valid card still sends the KSN, encrypted data and application
            // fields in an otherwise empty object.
            JSONObject jsonCreditCard = creditCard != null && creditCard.valid ? creditCard.getJSONRepresentation() : new JSONObject();
            try {
                jsonCreditCard.put("", KSN);
                jsonCreditCard.put("SRED", SRED);
                jsonCreditCard.put("TAKE_SIGNATURE", false);
                jsonCreditCard.put("APP_ID", APP_ID);
                jsonCreditCard.put("APP_NAME", APP_NAME);
                jsonCreditCard.put("", idtmsrData.isCTLS);
                jsonCreditCard.put("", true);
                // MSR_FALLBACK is true only when this swipe came through the magstripe branch of
                // generateResult.
                jsonCreditCard.put("MSR_FALLBACK", magstripeFallback);
                if (EMV_TAGS.length() > 0)
                    jsonCreditCard.put("", EMV_TAGS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Card JSON goes to the page as a raw object in a kCard event.
            sendJSData(IDTechEventType.kCard, jsonCreditCard.toString(), true);
        }
        catch (Exception e) {
            Logger.d(LOG_TAG, "Error on MSR result: " + e.getMessage());
            sendJSEvent(IDTechEventType.kMessage, "Error on MSR result: " + e.getMessage(), false);
        }
        // After the card is sent or an error is caught, the transaction ends on the page and the
        // magstripe fallback flag is cleared for the next card.
        sendJSEvent(IDTechEventType.kTransaction, "", false);
        magstripeFallback = false;
    }

    @Override
    public void pinpadData(byte[] bytes) {
        // Receives the encrypted PIN result of a prompt opened by kCapturePIN or by the go-online
        // path.
        Logger.d(LOG_TAG, "" + Helper.bytesToHex(bytes));
        String errorMessage;
        try {
            // The bytes are read as ASCII text, and the replace call strips characters before the
            // length check.
            String pinString = Helper.asciiToString(bytes).replace("", "");
            if (pendingCreditCard != null) {
                // A PIN result of exactly 36 characters splits into a 20-character KSN (indices 0
                // to 19) and a 16-character encrypted PIN block (indices 20 to 35); any other
                // length is an error.
                if (pinString.length() == 36) {
                    String KSN = pinString.substring(0, 20);
                    String encryptedPIN = pinString.substring(20, 36);
                    try {
                        pendingCreditCard.put("", KSN);
                        pendingCreditCard.put("SRED_PIN", encryptedPIN);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // The stored card is sent once, now with the PIN's KSN and block, and cleared
                    // so a second PIN result reports "No pending transaction".
                    sendJSData(IDTechEventType.kEMVGoOnline, pendingCreditCard.toString(), true);
                    pendingCreditCard = null;
                    return;
                } else {
                    errorMessage = "Incorrect encrypted PIN block length: " + pinString;
                }
            } else {
                errorMessage = "No pending transaction on PIN result";
            }
        }
        catch(Exception pex) {
            pex.printStackTrace();
            errorMessage = "PINPad Data Exception";
        }
        // With a PIN prompt open, the error is shown and a stop is queued one second later on the
        // main thread; without one, the error ends the transaction directly.
        if(pinEntry) {
            sendJSEvent(IDTechEventType.kMessage, errorMessage, false);
            new Handler(Looper.getMainLooper()).postDelayed(() -> sendCommand(IDTechCommand.kStopTransaction, null, 0, null), 1000);
        }
        else sendJSEvent(IDTechEventType.kTransaction, errorMessage, false);
        pinEntry = false;
    }

    /**
     * Only map keys in this list go into the ICC tag string built by convertTagsToICC; all other
     * tags are left out.
     */
    List<String> FexcoSupportedTags = Arrays.asList(
            "", "", "", "", "", "",
            "", "", "", "", "", "", "50", "", "", "", "", "82", "84",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "95"
    );

    /**
     * Builds a hex TLV string of the supported tags in the map's iteration order, so the order
     * follows the map, not this list.
     */
    private String convertTagsToICC(Map<String, byte[]> tags) {
        StringBuilder stringBuilder = new StringBuilder();
        for(Map.Entry<String, byte[]> entry : tags.entrySet()) {
            String key = entry.getKey();
            if(FexcoSupportedTags.contains(key)) {
                String value = Helper.bytesToHex(entry.getValue());
                // Each entry is written as tag, one length byte and value. For example, key "84"
                // with bytes 01 02 03 04 gives "840401020304"; a single length byte covers values
                // up to 255 bytes.
                stringBuilder.append(key).append(Helper.bytesToHex(new byte[]{(byte) (value.length() / 2) })).append(value);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Lists the label of every set bit in the first five TVR bytes, each followed by a space; set
     * bits whose label is empty add only the space.
     */
    private String decodeTVR(byte tvr[]) {
        StringBuilder tvrMeaning = new StringBuilder();
        for(int iByteTVR = 0 ; iByteTVR < TVRMeaning.length ; iByteTVR++) {
            for(int iBitTVR = 7 ; iBitTVR >= 0 ; iBitTVR--) {
                // Bit 7 - i of a byte uses column i. For example, byte 0 = 0x40 has bit 6 set, so
                // column 1, "SDA failed", is added.
                if((tvr[iByteTVR] & 1 << iBitTVR) != 0) tvrMeaning.append(TVRMeaning[iByteTVR][7 - iBitTVR]).append(" ");
            }
        }
        return tvrMeaning.toString();
    }

    /**
     * Chooses the CVM text from the first CVM result byte when present, else from the first CVM
     * list byte, and only when neither exists from the pinRequest and signatureRequired flags.
     */
    private String decodeCVM(byte[] cvmResults, byte[] cvmList, boolean pinRequest, boolean signatureRequired) {
        if(cvmResults != null && cvmResults.length > 0) {
            // CVM Method
            switch(cvmResults[0] & 0x3f) {
                case 0x1:
                case 0x2:
                    return "PIN";
                case 0x3:
                case 0x5:
                    return "PIN+SIGN";
                case 0x04:
                    return "PIN";
                case 0x1e:
                    return "SIGNATURE";
                case 0x1f:
                    return "NONE";
            }
        }
        else if(cvmList != null && cvmList.length > 0) {
            // CVM Method
            switch((cvmList[0] & 0xd0) >> 4) {
                case 0x01:
                    return "NONE";
                case 0x04:
                    return "SIGNATURE";
                case 0x08:
                    return "PIN";
                case 0x0c:
                    return "PIN+SIGN";
            }
        }
        else {
            if(pinRequest && signatureRequired) {
                return "PIN+SIGN";
            }
            else if(pinRequest) {
                return "PIN";
            }
            else if(signatureRequired) {
                return "SIGNATURE";
            }
            else {
                return "NONE";
            }
        }
        return "";
    }

    // Fix issuer scripts tags 9F18
    public static byte[] fixIssuerScriptTag(List<BerTlv> templates) {
        // Rebuilds each issuer script template under its own tag from the inner TLVs that pass the
        // tag test, then joins all templates into one buffer; an empty list gives an empty buffer,
        // which the caller sends as null.
        BerTlvBuilder valueBuilder = new BerTlvBuilder();
        for(BerTlv tag : templates) {
            BerTlvBuilder scriptBuilder = new BerTlvBuilder();
            for (BerTlv inner : tag.getValues()) {
                if(inner.getTag().bytes.length != 2 || (inner.getTag().bytes[0] != (byte) 0x9f && inner.getTag().bytes[1] != 0x18))
                    scriptBuilder.addBerTlv(inner);
            }
            // The template keeps its original tag (71 or 72), and only its contents are rebuilt.
            valueBuilder.addBytes(tag.getTag(), scriptBuilder.buildArray());
        }
        return valueBuilder.buildArray();
    }

    /**
     * The page receives each type as its ordinal, so adding or reordering constants changes the
     * numbers the page sees.
     */
    enum IDTechEventType {
        kConnection, kTransaction, kMessage, kSearching, kCard, kEMVGoOnline, kEMVResult, kEMVComplete
    }

    private void sendJSEvent(IDTechEventType type, String message, boolean success) {
        // Single quotes are removed because the message is placed inside a single-quoted
        // JavaScript string; for example, "Can't read" becomes "Cant read".
        message = message.replaceAll("'", "");
        jsInterface.sendJSEvent(String.format("NativeEvent('IDTech', {type:%d,result:'%s',success:%s})", type.ordinal(), message, success  ? "true" : "false"));
    }

    private void sendJSData(IDTechEventType type, String message, boolean success) {
        // The message is inserted without quotes as a JavaScript value, so it must be valid JSON,
        // as the card JSON strings passed here are.
        jsInterface.sendJSEvent(String.format("NativeEvent('IDTech', {type:%d,result:%s,success:%s})", type.ordinal(), message, success  ? "true" : "false"));
    }

    /**
     * Go-online card JSON kept until pinpadData adds the encrypted PIN and sends it; that call
     * sets it back to null.
     */
    private JSONObject pendingCreditCard;
}
