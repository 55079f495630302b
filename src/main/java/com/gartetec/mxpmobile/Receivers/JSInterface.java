/*
 * Bridges a WebView page to native device features. The page calls jsRequest with a request type,
 * a callback name and URL-encoded JSON parameters, and one switch sends each type to the hosting
 * WebActivity, its NFC handler and camera, static helpers, or helper objects held in this
 * instance. Results go back through sendJSEvent, which runs generated script in the activity's web
 * view on the UI thread. The constructor stores itself in a static field for getSingleton and
 * builds the printer, web socket, face recognition, multipeer and papagena helpers at once, while
 * ranger, vp3600 and pritanex are created only on the requests that need them. The "ready" request
 * switches sleep, RFID, NFC, accessories, servers, orientation and background fetch on or off and
 * answers with an app info object, and resume, pause and destroy follow the activity lifecycle.
 */
package com.gartetec.mxpmobile.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartetec.mxpmobile.Activity.FingerprintActivity;
import com.gartetec.mxpmobile.Activity.MainActivity;
import com.gartetec.mxpmobile.Activity.PreferencesActivity;
import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.Audio.SpeechRecognition;
import com.gartetec.mxpmobile.Bluetooth.Ranger;
import com.gartetec.mxpmobile.CreditCard.CreditCardOCR;
import com.gartetec.mxpmobile.CreditCard.Papagena;
import com.gartetec.mxpmobile.CreditCard.VP3600;
import com.gartetec.mxpmobile.DGC.DGCVerification;
import com.gartetec.mxpmobile.FaceRecognition.FaceRecognitionHTTPInterface;
import com.gartetec.mxpmobile.Pritanex.MXPPritanex;
import com.gartetec.mxpmobile.NFC.NFCHandler;
import com.gartetec.mxpmobile.P2P.Multipeer;
import com.gartetec.mxpmobile.P2P.WebSockets;
import com.gartetec.mxpmobile.Service.BLEService;
import com.gartetec.mxpmobile.Service.MessagingService;
import com.gartetec.mxpmobile.Service.PoolingService;
import com.gartetec.mxpmobile.Util.Audio;
import com.gartetec.mxpmobile.Util.Constants;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.gartetec.mxpmobile.Util.Printer;
import com.gartetec.mxpmobile.Util.SecureUsers;
import com.gartetec.mxpmobile.Util.Storage;
import com.gartetec.mxpmobile.View.CameraView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {

    private final String LOG_TAG = "MXP Mobile JSInterface";
    /**
     * Holds the most recently constructed instance; each constructor call overwrites it, and it
     * stays null until the first one runs.
     */
    private static JSInterface jsInterface;
    private WebActivity activity;
    /**
     * Public so other code can print through it; it is built with a reference back to this
     * instance and the activity.
     */
    public Printer printer;
    private FaceRecognitionHTTPInterface faceRecognitionHTTPInterface;
    private MXPPritanex pritanex;
    /**
     * Set together with backgroundIntent when a ready request enables background fetch, and set
     * back to null when a later ready request disables it, so non-null means this instance
     * scheduled the repeating alarm.
     */
    private AlarmManager alarmManager;
    private PendingIntent backgroundIntent;
    private WebSockets webSockets;
    private Multipeer multipeer;
    /**
     * ranger and vp3600 stay null until the first StartBLERanging or IDTech ScanStart request,
     * then are reused by later requests; destroy releases ranger only if it was created.
     */
    private Ranger ranger;
    private VP3600 vp3600;
    private Papagena papagena;

    /**
     * Assigns the static instance before building any helper, so getSingleton already returns this
     * object while the helpers are constructed; multipeer and papagena also receive this instance.
     */
    public JSInterface(WebActivity activity) {
        jsInterface = this;
        this.activity = activity;
        this.printer = new Printer(this, activity);
        this.webSockets = new WebSockets();
        this.faceRecognitionHTTPInterface = new FaceRecognitionHTTPInterface();
        multipeer = new Multipeer(activity, this);
        papagena = new Papagena(this);
    }

    /**
     * Returns null until a JSInterface has been constructed, and afterwards the last one built.
     */
    public static JSInterface getSingleton() {
        return jsInterface;
    }

    /**
     * Receives the string that evaluateJavascript reports as the result of a script sent by
     * sendJSEvent.
     */
    public interface JSInterfaceCallback {
        public void call(final String value);
    }

    // Quotes a value as a JavaScript string literal so it cannot break out of the generated script
    private static String jsString(String value) {
        // String.valueOf turns a null into the text "null", so a missing value reaches the page as
        // the string "null" rather than JavaScript null; quotes and backslashes inside the value
        // are escaped.
        return JSONObject.quote(String.valueOf(value));
    }

    @JavascriptInterface
    public void jsRequest(final String type, final String callback, final String params) {
        // Two-argument-plus-callback form for pages that give no web socket id; the null id makes
        // send_websocket use -1.
        jsRequest(type, callback, params, null);
    }

    @JavascriptInterface
    public void jsRequest(final String type, final String callback, final String params, final String webSocketId) {
        // Null, "null" and "undefined" params all count as no parameters; anything else is
        // URL-decoded, then cleaned and parsed as one JSON object.
        try {
            JSONObject jsonParams = new JSONObject();
            String decodedParams = Uri.decode(null == params || params.equals("null") || params.equals("undefined") ? "" : params);
            // Strips one double quote at the very start and end, then turns each backslash-quote
            // into a plain quote; for example the decoded text "{\"url\":1}" becomes {"url":1},
            // which the JSON parser accepts.
            decodedParams = decodedParams.replaceAll("(^\")|(\"$)", "").replaceAll("\\\\\"", "\"");
            String logString = String.format("%s %s %s", type, callback, decodedParams);
            // Caps the logged line at its first 200 characters, so large payloads such as file
            // contents are logged only in part.
            Logger.d(LOG_TAG, logString.substring(0, Math.min(200, logString.length())));
            // Empty params leave jsonParams as an empty object, so has() checks fail and Helper
            // defaults apply; text that is not a JSON object throws here and the outer catch ends
            // the request before any case runs.
            if(!decodedParams.equals("")) {
                jsonParams = new JSONObject(decodedParams);
            }
            // Collects error text from the Storage calls; only SaveFile and LoadFile send it back
            // to the page.
            Helper.Error error = new Helper.Error();
            // A type with no matching case does nothing and sends no reply; fetch_completed is
            // accepted but has no action.
            switch (type) {
                case "ready":
                    webAppReady(jsonParams, callback);
                    break;
                case "selectAccessory":
                    activity.connectAccessory();
                    break;
                case "disconnectAccessory":
                    activity.disconnectAccessory();
                    break;
                case "reload":
                    activity.reload();
                    break;
                case "fetch_completed":
                    break;
                case "send_websocket":
                    // A missing web socket id becomes -1; an id that is not a whole number throws
                    // NumberFormatException, which the outer catch logs.
                    webSockets.sendMessage(null == webSocketId ? -1 : Integer.parseInt(webSocketId), decodedParams);
                    break;
                case "print":
                    printer.Print(jsonParams);
                    break;
                case "authenticateWithTouchID":
                    Intent intentFingerprint = new Intent(activity, FingerprintActivity.class);
                    // The outcome comes back through the activity's onActivityResult under
                    // Constants.ACTIVITY_REQUEST_FINGERPRINT, not through this method.
                    activity.startActivityForResult(intentFingerprint, Constants.ACTIVITY_REQUEST_FINGERPRINT);
                    break;
                case "printPdf":
                    // getString throws JSONException when "url" is absent, so the request ends
                    // with only a log entry.
                    printer.PrintPdf(jsonParams.getString("url"), activity);
                    break;
                case "beep":
                    // A missing "type" plays beep type 0.
                    Audio.PlayBeep(activity, Helper.getArgsInt(jsonParams, "type", 0));
                    break;
                case "barcodeSettings":
                    Helper.toast(activity, "Functionality not supported yet");
                    break;
                case "exitApplication":
                    activity.backToList();
                    break;
                case "lineaCapabilities":
                    Helper.toast(activity, "Functionality not supported yet");
                    break;
                case "pritanexCapabilities":
                    // pritanex is non-null only after a ready request with the Pritanex flag set,
                    // so this case does nothing until then.
                    if(null != pritanex) {
                        pritanex.getCapabilities();
                    }
                    break;
                case "custombeep":
                    Helper.toast(activity, "Functionality not supported yet");
                    break;
                case "audio":
                    Audio.PlayURL(jsonParams.getString("url"));
                    break;
                case "OcrRecognize":
                    // Passport capture defaults to quality 0.3 and a maximum resolution of 500;
                    // the two false values fill the same positions that DetectFace fills from
                    // faceDetection and captureRectangle.
                    activity.VCameraParent.startCapture(CameraView.CameraRequestMode.PASSPORT, Helper.getArgsDouble(jsonParams, "quality", 0.3),
                            Helper.getArgsInt(jsonParams, "maxResolution", 500), false, false);
                    break;
                case "EnablePeer":
                    // Discovery is enabled only when enableDiscovery is present and true; a
                    // missing key counts as false.
                    multipeer.startBoth(jsonParams.has("enableDiscovery") && jsonParams.getBoolean("enableDiscovery"));
                    break;
                case "SearchPeer":
                    Helper.toast(activity, "Functionality not supported yet");
                    break;
                case "PeerMessage":
                    // Both message and peerName are required; either one missing throws and is
                    // logged.
                    multipeer.sendMultipeerMessage(jsonParams.getString("message"), jsonParams.getString("peerName"));
                    break;
                case "BarcodeRecognize":
                    activity.VCameraParent.startCapture(CameraView.CameraRequestMode.BARCODE);
                    break;
                case "CovidQRRecognize":
                    activity.VCameraParent.startCapture(CameraView.CameraRequestMode.COVID_QR);
                    break;
                case "CovidQRUpdateData":
                    // Each of the eight data sets defaults to an empty string when its key is
                    // absent.
                    DGCVerification.GetInstance(activity).importCertificates(Helper.getArgsString(jsonParams, "certificates", ""),
                            Helper.getArgsString(jsonParams, "vaccinations", ""), Helper.getArgsString(jsonParams, "manufacturers", ""),
                            Helper.getArgsString(jsonParams, "vaccineTypes", ""), Helper.getArgsString(jsonParams, "diseases", ""),
                            Helper.getArgsString(jsonParams, "results", ""), Helper.getArgsString(jsonParams, "testTypes", ""),
                            Helper.getArgsString(jsonParams, "testNames", ""));
                    break;
                case "DetectFace":
                    activity.VCameraParent.startCapture(CameraView.CameraRequestMode.FACE, Helper.getArgsDouble(jsonParams, "quality", 0.3),
                            Helper.getArgsInt(jsonParams, "maxResolution", 300), Helper.getArgsBoolean(jsonParams, "faceDetection", true),
                            Helper.getArgsBoolean(jsonParams, "captureRectangle", true));
                    break;
                case "SearchBT":
                    Helper.toast(activity, "Functionality not supported yet");
                    break;
                case "ScanCreditCard":
                    boolean scanDate = Helper.getArgsBoolean(jsonParams, "scanDate", true);
                    boolean scanName = Helper.getArgsBoolean(jsonParams, "scanName", true);
                    CreditCardOCR.StartRecognition(activity, scanDate, scanName);
                    break;
                case "NFCCreditCardStart":
                    activity.nfcHandler.setMode(NFCHandler.NFCMode.CREDIT_CARD);
                    break;
                case "SetPassportKey":
                    // Each missing key is passed as null, so the passport key can be set from only
                    // some of its parts.
                    activity.nfcHandler.passportNFC.setPassportKey(
                        jsonParams.has("number") ? jsonParams.getString("number") : null,
                        jsonParams.has("dob") ? jsonParams.getString("dob") : null,
                        jsonParams.has("expiration") ? jsonParams.getString("expiration") : null
                    );
                    // The same MRZ data also goes to the Pritanex reader when one is configured, so
                    // either reader can open the passport chip.
                    if(null != pritanex) {
                        pritanex.setMRZ(
                                Helper.getArgsString(jsonParams, "number"),
                                Helper.getArgsString(jsonParams, "dob"),
                                Helper.getArgsString(jsonParams, "expiration")
                        );
                    }
                    break;
                case "ClearPassportKey":
                    activity.nfcHandler.passportNFC.clearBACKey();
                    if(null != pritanex) {
                        pritanex.setMRZ(null, null, null);
                    }
                    break;
                case "NFCPassportStart":
                    // The Pritanex reader is used only when it is connected and reports MRTD
                    // support; in every other case the phone's own NFC switches to passport mode.
                    if(null != pritanex && pritanex.isConnected() && pritanex.isMRTDSupported()) {
                        pritanex.setWaitingFoundMRTD();
                        pritanex.startProxcardRead();
                    } else {
                        activity.nfcHandler.setMode(NFCHandler.NFCMode.PASSPORT);
                    }
                    break;
                case "NFCTagStart":
                    activity.nfcHandler.setMode(NFCHandler.NFCMode.TAG);
                    break;
                case "NFCTagWrite":
                    // The payload must be a JSON array; it is stored for the next write rather
                    // than written here.
                    activity.nfcHandler.setNextWriteCommand(jsonParams.getJSONArray("payload"));
                    break;
                case "NFCSerialStart":
                    activity.nfcHandler.setMode(NFCHandler.NFCMode.SERIAL);
                    break;
                case "NFCStop":
                    activity.nfcHandler.setMode(NFCHandler.NFCMode.OFF);
                    break;
                case "rfidPower":
                    // Chooses one of three setRFIDPower overloads by which keys are present; with
                    // neither key nothing changes.
                    if(jsonParams.has("power") && jsonParams.has("dynamic")) {
                        activity.setRFIDPower(jsonParams.getDouble("power"), jsonParams.getBoolean("dynamic"));
                    } else if(jsonParams.has("power")) {
                        activity.setRFIDPower(jsonParams.getDouble("power"));
                    } else if(jsonParams.has("dynamic")) {
                        activity.setRFIDPower(jsonParams.getBoolean("dynamic"));
                    }
                    break;
                case "DeviceBattery":
                    activity.getRFIDBattery();
                    break;
                case "BarcodeContinuousStart":
                    // cameraHeight is clamped to the range 0.2 to 0.8 and defaults to 0.25, so 0.9
                    // becomes 0.8 and 0.1 becomes 0.2; drawOver and onBottom count as false when
                    // absent.
                    activity.cameraOnScreen(jsonParams.has("cameraHeight") ? Math.min(Math.max(jsonParams.getDouble("cameraHeight"), .2), .8) : .25,
                            jsonParams.has("drawOver") && jsonParams.getBoolean("drawOver"), jsonParams.has("onBottom") && jsonParams.getBoolean("onBottom"));
                    activity.VCameraParent.startCapture(CameraView.CameraRequestMode.BARCODE_CONTINUOUS);
                    break;
                case "BarcodeContinuousStop":
                    activity.VCameraParent.stopCapture();
                    break;
                case "SaveFile":
                    if(jsonParams.has("filename") && jsonParams.has("file")) {
                        // The result event below is sent in every case, so the page hears back
                        // even when parameters are missing or saving fails.
                        Storage.saveFile(activity, jsonParams.getString("filename"), jsonParams.getString("file"), error);
                    } else {
                        error.setError("Incorrect parameters");
                    }
                    // Every value is quoted through jsString, so the page gets the callback name
                    // and the decoded params as plain strings and must pick its own handler from
                    // them; with filename missing, error carries "Incorrect parameters".
                    sendJSEvent(String.format("NativeEvent('SaveFileResult', {error: %s, params: %s, callback: %s});", jsString(error.getError()), jsString(decodedParams), jsString(callback)));
                    break;
                case "LoadFile":
                    // fileData stays empty when filename is missing, so the page then gets an
                    // empty data string together with the error.
                    String fileData = "";
                    if(jsonParams.has("filename")) {
                        fileData = Storage.loadFile(activity, jsonParams.getString("filename"), error);
                    } else {
                        error.setError("Incorrect parameters");
                    }
                    sendJSEvent(String.format("NativeEvent('LoadFileResult', {data: %s, error: %s, params: %s, callback: %s});", jsString(fileData), jsString(error.getError()), jsString(decodedParams), jsString(callback)));
                    break;
                case "DeleteFile":
                    // DeleteFile and ClearLocalStorage send no reply; any error stays in the local
                    // error object.
                    if(jsonParams.has("filename")) {
                        Storage.deleteFile(activity, jsonParams.getString("filename"), error);
                    }
                    break;
                case "ClearLocalStorage":
                    if(jsonParams.has("app")) {
                        Storage.clearLocalStorage(activity, jsonParams.getString("app"), error);
                    }
                    break;
                case "ClearCache":
                    activity.clearCacheFolder();
                    break;
                case "EpsonPrint":
                    // Both form and data are required; getJSONObject and getJSONArray throw when
                    // their key is absent, and the outer catch logs it.
                    JSONObject jsonForm = jsonParams.getJSONObject("form");
                    JSONArray jsonData = jsonParams.getJSONArray("data");
                    if(null != jsonForm && null != jsonData) {
                        activity.epson.print(jsonForm, jsonData);
                    }
                    break;
                case "StartBLEAdvertizing":
                    // A missing id is passed as -1.
                    BLEService.Start(activity, Helper.getArgsString(jsonParams, "guid"), Helper.getArgsInt(jsonParams, "id", -1));
                    break;
                case "StopBLEAdvertizing":
                    BLEService.Stop(activity);
                    break;
                case "StartBLERanging":
                    // The ranger is created on first use and kept, so later start and stop
                    // requests and destroy act on the same object.
                    if(null == ranger) {
                        ranger = new Ranger(activity, this);
                    }
                    ranger.startRanging(Helper.getArgsString(jsonParams, "guid"), Helper.getArgsInt(jsonParams, "id", -1));
                    break;
                case "StopBLERanging":
                    if(null != ranger) {
                        ranger.stopRanging();
                    }
                    break;
                case "OpenSettings":
                    // Opens the settings screen and then finishes this activity, leaving the web
                    // page.
                    Intent intentSettings = new Intent(activity, PreferencesActivity.class);
                    activity.startActivity(intentSettings);
                    activity.finish();
                    break;
                case "UsersSave":
                    String DataBase64 = Helper.getArgsString(jsonParams, "DataBase64");
                    String usersStore = Helper.getArgsString(jsonParams, "store");
                    // The IV defaults to null when absent, unlike the data and store values.
                    String IVBase64 = Helper.getArgsString(jsonParams, "IVBase64", null);
                    SecureUsers.SaveUsers(activity, DataBase64, usersStore, IVBase64);
                    break;
                case "UsersCheck":
                    String userCode = Helper.getArgsString(jsonParams, "USER_CODE");
                    String userPin = Helper.getArgsString(jsonParams, "USER_PIN");
                    String userStore = Helper.getArgsString(jsonParams, "store");
                    JSONArray user = SecureUsers.CheckUser(activity, userCode, userPin, userStore);
                    // A null result is sent as the JavaScript literal null; otherwise the array's
                    // JSON text is inlined unquoted as an array literal.
                    sendJSEvent(String.format("NativeEvent('User', %s);", null == user ? "null" : user.toString()));
                    break;
                case "UsersClear":
                    String usersStoreClear = Helper.getArgsString(jsonParams, "store");
                    SecureUsers.ClearUsers(activity, usersStoreClear);
                    break;
                case "RegisterNotifications":
                    // The whole parameter object is saved as user information before push
                    // registration starts; RemoveUserInformation below saves null instead.
                    MessagingService.saveUserInformation(activity, jsonParams);
                    MessagingService.registerPushNotifications(activity, true);
                    break;
                case "RemoveUserInformation":
                    MessagingService.saveUserInformation(activity, null);
                    break;
                case "SendToIP":
                    String ip = Helper.getArgsString(jsonParams, "ip");
                    JSONObject json = Helper.getArgsJSON(jsonParams, "data");
                    WebSockets.sendDataToIP(activity, json, ip);
                    break;
                case "HTTPResponse":
                    // A missing id becomes -1; webSockets is set in the constructor, so the
                    // response is always passed on.
                    int HTTPId = Helper.getArgsInt(jsonParams, "id", -1);
                    JSONObject data = Helper.getArgsJSON(jsonParams, "data");
                    if(null != webSockets) {
                        webSockets.respondToRequest(HTTPId, data);
                    }
                    break;
                case "PoolServerStart":
                    String url = Helper.getArgsString(jsonParams, "url");
                    JSONObject serverData = Helper.getArgsJSON(jsonParams, "data");
                    // interval defaults to 30, and a null or empty url shows an alert instead of
                    // starting the service.
                    int interval = Helper.getArgsInt(jsonParams, "interval", 30);
                    if(null != url && url.length() > 0) {
                        PoolingService.Start(activity, url, serverData, interval);
                    } else {
                        Helper.alert(activity, "Attention", "Pooling service needs a valid URL.", null);
                    }
                    break;
                case "PoolServerStop":
                    PoolingService.Stop(activity);
                    break;
                case "SpeechRecognition":
                    SpeechRecognition.getSingleton(activity).startSpeechRecognition();
                    break;
                case "SpeechRecognitionContinuous":
                    String keyword = Helper.getArgsString(jsonParams, "keyword", "");
                    // An empty or missing keyword leaves the method at once, without starting
                    // recognition.
                    if(keyword.length() == 0) {
                        return;
                    }
                    SpeechRecognition.getSingleton(activity).startBackgroundSpeechRecognition(keyword);
                    break;
                case "FaceRecognitionScanner":
                    String action = Helper.getArgsString(jsonParams, "action");
                    String pass = Helper.getArgsString(jsonParams, "pass", "123456");
                    String host = Helper.getArgsString(jsonParams, "ip");
                    int FRId = Helper.getArgsInt(jsonParams, "id", -1);
                    // Both action and ip are required; any action other than the two checked below
                    // is ignored, and only one of them can match a single action string.
                    if(action == null || host == null) {
                        break;
                    }
                    if(action.equals("setInterfaceCallback")) {
                        faceRecognitionHTTPInterface.SetInterfaceCallback(activity, pass, host, FRId);
                    }
                    if(action.equals("getScanConfiguration")) {
                        faceRecognitionHTTPInterface.GetScanConfiguration(activity, pass, host, FRId);
                    }
                    break;
                case "SetRFIDSettings":
                    if(jsonParams.has("RFIDSettings")) {
                        // The inner catch keeps a bad RFIDSettings object from reaching the outer
                        // handler; the toast appears only when setting succeeds.
                        try {
                            activity.setRFIDSettings(jsonParams.getJSONObject("RFIDSettings"));
                            Helper.toast(activity, "RFID Settings set.");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }
                    break;
                case "PapagenaTokenize":
                    String deviceIP = Helper.getArgsString(jsonParams, "deviceIp", "");
                    // An empty or missing deviceIp skips tokenizing.
                    if(deviceIP.length() > 0) {
                        papagena.Tokenize(deviceIP);
                    }
                    break;
                case "PapagenaStop":
                    papagena.Stop();
                    break;
                case "IDTech":
                    // A missing action defaults to an empty string, which matches no case, so
                    // nothing happens.
                    switch (Helper.getArgsString(jsonParams, "action", "")) {
                        case "ScanStart":
                            if(null == vp3600) {
                                vp3600 = new VP3600(activity, this);
                            }
                            // The scanner is created on the first ScanStart and reused; ScanStop
                            // and Command do nothing until then.
                            vp3600.startScanningBLE(Helper.getArgsString(jsonParams, "name", ""));
                            break;
                        case "ScanStop":
                            if(null != vp3600) {
                                vp3600.stopScanningBLE();
                            }
                            break;
                        case "Command":
                            if(null != vp3600) {
                                vp3600.sendCommand(
                                        VP3600.IDTechCommand.values()[Helper.getArgsInt(jsonParams, "commandType", 0)],
                                        VP3600.IDTechTransactionType.values()[Helper.getArgsInt(jsonParams, "transactionType", 0)],
                                        Helper.getArgsDouble(jsonParams, "amount", 0),
                                        Helper.getArgsInt(jsonParams, "timeout", 0),
                                        Helper.getArgsJSON(jsonParams, "extra")
                                );
                            }
                            break;
                    }

            }
        } catch (Exception e) {
            // Every failure in parsing or in a case is only logged; the page gets no error event.
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    public void sendJSEvent(final String event) {
        // Sends the event without waiting for its result.
        sendJSEvent(event, null);
    }

    public void sendJSEvent(final String event, final JSInterfaceCallback callback) {
        // Posts to the UI thread because WebView calls must run there, so this method can be
        // called from any thread and returns before the script runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.d(LOG_TAG, event);
                // The try/catch wrapper keeps a failing script from surfacing as an uncaught page
                // error and logs it to the console; the callback gets the script's result as the
                // string evaluateJavascript reports.
                activity.VWeb.evaluateJavascript(String.format("try{%s}catch(e){console.log(e)}", event), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if(null != callback) {
                            callback.call(value);
                        }
                    }
                });
            }
        });
    }
    /**
     * Each flag has an on branch and an off branch, so a later ready call with a flag turned off
     * undoes what an earlier call set up; the reply to the page is sent only after all switches
     * are applied.
     */
    private void webAppReady(JSONObject jsonParams, String callback) {
        JSONObject appInfo = new JSONObject();
        if(Helper.getArgsBoolean(jsonParams, "OpenLinea")) {
            Logger.d(LOG_TAG, "TODO OpenLinea");
        }
        if(Helper.getArgsBoolean(jsonParams, "disableSleep")) {
            activity.disableSleep();
        } else {
            activity.enableSleep();
        }
        // Without RFIDSettings the activity's settings are reset with null rather than left as
        // they were.
        if(jsonParams.has("RFIDSettings")) {
            try {
                activity.setRFIDSettings(jsonParams.getJSONObject("RFIDSettings"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        } else {
            activity.setRFIDSettings(null);
        }
        if(jsonParams.has("nfcType")) {
            try {
                // nfcType must match an NFCMode constant name exactly, for example "PASSPORT"; any
                // other value makes valueOf throw, which shows a toast and keeps the current
                // default mode.
                activity.nfcHandler.setDefaultMode(NFCHandler.NFCMode.valueOf(Helper.getArgsString(jsonParams, "nfcType")));
            } catch (Exception e) {
                Helper.toast(activity, "Selected NFC mode not valid.");
            }
        }
        if(Helper.getArgsBoolean(jsonParams, "OpenRFID")) {
            // With OpenRFID off, any connected accessory is disconnected.
            activity.initializeBluetooth(null, false);
        } else {
            activity.disconnectAccessory();
        }
        if(Helper.getArgsBoolean(jsonParams, "Pritanex")) {
            // The config is read only for the first construction; when the reader already exists,
            // a new PritanexConfig is not applied.
            JSONObject pritanexConfig = Helper.getArgsJSON(jsonParams, "PritanexConfig");
            if(null == pritanex) {
                // Pritanex is built only once; on later ready calls it is re-registered if it is no
                // longer installed, then opened again.
                pritanex = new MXPPritanex(activity, this, pritanexConfig);
            } else {
                if(!pritanex.isInstalled()) {
                    pritanex.register();
                }
            }
            // open runs on every ready call with the flag set, whether the reader was just built
            // or already existed.
            pritanex.open();
        } else {
            if(null != pritanex) {
                pritanex.close();
                // Setting pritanex to null after closing makes resume and pause skip it and lets the
                // other cases fall back to phone NFC.
                pritanex = null;
            }
        }
        if(Helper.getArgsBoolean(jsonParams, "OpenSocketServer")) {
            webSockets.openSocketServer();
        } else {
            webSockets.closeSocketServer();
        }
        if(Helper.getArgsBoolean(jsonParams, "FaceRecognitionScanner")) {
            faceRecognitionHTTPInterface.startServer();
        } else {
            faceRecognitionHTTPInterface.stopServer();
        }
        // Both orientation flags are stored on the activity and applied by setCorrectOrientation
        // near the end of this method.
        activity.allowOrientation = Helper.getArgsBoolean(jsonParams, "AllowOrientations");
        activity.forceLandscape = Helper.getArgsBoolean(jsonParams, "ForceLandscape");
        activity.toggleFullScreen(Helper.getArgsBoolean(jsonParams, "drawOverStatusBar"));
        if(Helper.getArgsBoolean(jsonParams, "backgroundFetch")) {
            // Schedules a repeating alarm that first fires one hour from now and then every hour,
            // waking the device, and broadcasts the BACKGROUND_FETCH action to
            // BackgroundFetchReceiver.
            alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(activity, BackgroundFetchReceiver.class);
            intent.setAction("com.gartetec.mxpmobile.BACKGROUND_FETCH");
            // Request code 0 and FLAG_IMMUTABLE give one fixed PendingIntent; the same object is
            // kept in backgroundIntent so cancel matches it later.
            backgroundIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, backgroundIntent);
        } else {
            // A null alarmManager means this instance has no scheduled alarm, so there is nothing
            // to cancel.
            if(null != alarmManager) {
                alarmManager.cancel(backgroundIntent);
                alarmManager = null;
            }
        }
        // If any step throws, the rest is skipped and the partly filled appInfo is still sent
        // below.
        try {
            JSONObject nativeSupport = new JSONObject();
            // Every capability flag is fixed at true, whatever hardware or accessories are
            // present.
            nativeSupport.put("passportOcr", true);
            nativeSupport.put("passportNfc", true);
            nativeSupport.put("creditCardOcr", true);
            nativeSupport.put("creditCardNfc", true);
            nativeSupport.put("barcodeOcr", true);
            nativeSupport.put("faceDetection", true);
            nativeSupport.put("webSocket", true);
            nativeSupport.put("webPrint", true);
            nativeSupport.put("webAudio", true);
            nativeSupport.put("zebraRfid", true);
            nativeSupport.put("tlsRfid", true);
            nativeSupport.put("deviceAuthentication", true);
            nativeSupport.put("wifiState", true);
            nativeSupport.put("multipeer", true);
            nativeSupport.put("localFiles", true);
            nativeSupport.put("beep", true);
            nativeSupport.put("secureUsers", true);
            nativeSupport.put("ble", true);
            nativeSupport.put("pooling", true);
            nativeSupport.put("frScanner", true);
            nativeSupport.put("bluetoothPrint", true);
            nativeSupport.put("idtech", true);
            nativeSupport.put("speechRecognition", true);
            nativeSupport.put("nfcWrite", true);
            nativeSupport.put("covidQr", true);
            appInfo.put("appVersion", "1.62");
            // Puts the country before the language, for example "US_en" for US English.
            appInfo.put("locale", Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage());
            appInfo.put("nativeSupport", nativeSupport);
            // multiUrl is true only in the PRODUCTION_MULTI and DEVELOPER modes.
            appInfo.put("multiUrl", activity.mode == MainActivity.ApplicationMode.PRODUCTION_MULTI ||
                    activity.mode == MainActivity.ApplicationMode.DEVELOPER);
            appInfo.put("deviceIp", Helper.getIPAddress(true));
            appInfo.put("deviceMac", Helper.getMACAddress("wlan0"));
            appInfo.put("deviceName", Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME));
            appInfo.put("androidVersion", Helper.getDeviceVersion());
            appInfo.put("UUID", Helper.getDeviceId(activity));
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
        // The callback name is inserted unquoted as a function to call, so it must name a function
        // the page can reach; for callback "onReady" the script is onReady({...}); with appInfo's
        // JSON as the argument.
        sendJSEvent(String.format("%s(%s);", callback, appInfo.toString()));
        // PritanexStart is sent only after the ready callback so the page has finished setting up
        // before it gets the event.
        if(null != pritanex && pritanex.isConnected()) {
            sendJSEvent("GrabbaStart();");
        }
        // Applies the orientation flags stored above, after the reply has been queued.
        activity.setCorrectOrientation();
        // sendBroadcastSync runs the matching local receivers before it returns, so advertising
        // and pooling state are checked again before this method ends.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("CheckAdvertizing"));
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("CheckPooling"));
    }

    /**
     * Re-opens the Pritanex reader when the activity resumes, registering it again first if needed.
     */
    public void resume() {
        // Does nothing unless a ready request enabled pritanex; it follows the same
        // re-register-then-open steps as the ready request.
        if(null != pritanex) {
            if(!pritanex.isInstalled()) {
                pritanex.register();
            }
            pritanex.open();
        }
    }

    /**
     * Closes the Pritanex reader while paused but keeps the object so resume can reopen it.
     */
    public void pause() {
        // Does nothing unless a ready request enabled pritanex.
        if(null != pritanex) {
            pritanex.close();
        }
    }

    /**
     * Releases the ranger's beacon service binding and the Pritanex listeners when the activity is destroyed.
     */
    public void destroy() {
        // Each helper is released only if it was created; vp3600 and the helpers built in the
        // constructor are left as they are.
        if(null != ranger) {
            ranger.unbind();
        }
        if(null != pritanex) {
            pritanex.destroy();
        }
    }
}
