/*
 * Hosts a web application in a WebView and connects it to the device. The page calls native code
 * through a JavaScript interface registered as "Android". Native results go back to the page as
 * JavaScript calls through jsInterface.sendJSEvent: NFC reads, camera OCR and barcodes, credit
 * card scans, fingerprint checks, pooling notifications and the back key. Start-up runs through
 * onResume, which checks root status and runtime permissions before startWebView picks the URL,
 * configures the WebView and loads it. The WebViewClient follows each page load and collects
 * failed scripts, styles and fonts, and URLInvalid turns those into one silent reload, then a
 * dialog. Lifecycle callbacks pause and resume the NFC handler, rotation sensor, camera view and
 * TSL reader, and many public methods post their UI changes with runOnUiThread.
 */
package com.gartetec.mxpmobile.Activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import cards.pay.paycardsrecognizer.sdk.Card;

import com.gartetec.mxpmobile.Activity.MainActivity.ApplicationMode;
import com.gartetec.mxpmobile.Audio.SpeechRecognition;
import com.gartetec.mxpmobile.Barcode.BarcodeOCR;
import com.gartetec.mxpmobile.CreditCard.MXPCreditCard;
import com.gartetec.mxpmobile.DGC.DGCVerification;
import com.gartetec.mxpmobile.Epson.Epson;
import com.gartetec.mxpmobile.NFC.NFCHandler;
import com.gartetec.mxpmobile.Passport.Passport;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Service.MessagingService;
import com.gartetec.mxpmobile.TSL.TSLRFID;
import com.gartetec.mxpmobile.Util.Constants;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.gartetec.mxpmobile.Util.Storage;
import com.gartetec.mxpmobile.View.CameraView;
import com.gartetec.mxpmobile.Zebra.ZebraEMDK;
import com.gartetec.mxpmobile.Zebra.ZebraRFID;
import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSInterface, Epson and NFCHandler are constructed with this activity, so its public fields and
 * methods are reachable from them.
 */
public class WebActivity extends Activity {
    public static final String LOG_TAG = "Web_Activity";

    // For continuous barcode
    public static float continousBarcodeSize = 0.25f;

    // Application mode
    public ApplicationMode mode;

    // Views and state
    private ProgressBar CProgress;
    private TextView LLoadingText;
    public WebView VWeb;
    public RelativeLayout VMain;
    public CameraView VCameraParent;
    private RelativeLayout VLoading;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * Address that is loaded. It is set from the intent extra in onCreate, otherwise chosen by
     * mode in startWebView, and it is also shown in error dialogs.
     */
    private String URL;
    /**
     * URL setting read by initializeSettings; a value containing ; or , switches the mode to
     * PRODUCTION_MULTI.
     */
    private String SettingsURL;
    /**
     * Obtained in initializeViews, so it is null until startWebView has inflated the layout;
     * enableCaching and disableCaching depend on that order.
     */
    private WebSettings webSettings;
    /**
     * Display size in pixels, filled once in initializeViews; its height is the base for the
     * camera and web view heights.
     */
    private Point mFullSize = new Point();

    /**
     * Either 0 or 1. URLInvalid sets it to 1 when it does its one silent reload after load errors,
     * and only the confirmed error dialog resets it to 0.
     */
    private int webAutoReloads = 0;
    /**
     * Same object as this, set in onCreate; the lambdas and anonymous delegates use it as their
     * Context.
     */
    private WebActivity activity;
    /**
     * True while the permission alert is showing, so onResume requests nothing and
     * onRequestPermissionsResult does not stack a second alert.
     */
    private boolean waitingDialog = false;
    /**
     * Guards the one-time set-up in startWebView, which onResume calls on every resume.
     */
    private boolean webViewInitialized = false;

    // For saving Zebra scanner settings
    public JSONObject rfidSettings;

    // Device rotation
    public boolean forceLandscape = false;
    /**
     * Read by setCorrectOrientation, where forceLandscape takes precedence over it.
     */
    public boolean allowOrientation = false;

    // Scanner Objects
    public NFCHandler nfcHandler;
    /**
     * Created in onCreate only when the EMDK class can be loaded, so it is null on other devices
     * and onDestroy checks it.
     */
    ZebraEMDK zebraEMDK;
    /**
     * Created in initializeBluetooth the first time an RFD8500 is picked; the methods that use it
     * check for null until then.
     */
    ZebraRFID zebraRFID;
    /**
     * Created in initializeBluetooth for a TSL 1128; the lifecycle callbacks check for null until
     * then.
     */
    TSLRFID tslRFID;
    public Epson epson;
    /**
     * Set once in onCreate; onResume refuses to continue on a rooted device unless Constants.DEBUG
     * is set.
     */
    private boolean rooted = false;
    /**
     * Once Storage.readPreferencesFile has returned true it is not called again for this activity.
     */
    private boolean preferencesRead = false;

    // Javascript interface
    JSInterface jsInterface;

    private void startWebView() {
        // Onresume is called multiple times, do a manual check to see if the application has executed already.
        if (!this.webViewInitialized) {
            if (!this.preferencesRead && Storage.readPreferencesFile(this)) {
                this.preferencesRead = true;
                return;
            }

            this.webViewInitialized = true;
            Storage.copyAssets(this);

            setContentView(R.layout.activity_web);
            initializeViews();
            // initializeSettings must run before the switch, because it sets mode. The mode is
            // read even when the intent supplied the URL, so caching and debugging still follow
            // it.
            initializeSettings();

            if (URL == null) {
                // Define URL based on application's mode of operation
                switch (mode) {
                    case PRODUCTION:
                        URL = SettingsURL;
                        break;
                    case DEMONSTRATION:
                        URL = Constants.HTTP_DATA_FILE;
                        break;
                    case DEVELOPER:
                    case PRODUCTION_MULTI:
                        // webViewInitialized is already true here, so no later resume repeats the
                        // set-up before MainActivity takes over.
                        startMainActivity();
                        return;
                }
            }

            // Web activity initialization
            VWeb.addJavascriptInterface(jsInterface, "Android");
            VWeb.setWebViewClient(this.webViewClient);
            VWeb.setWebChromeClient(this.webChromeClient);
            // Remote debugging of page content is on in debug builds and in the developer and
            // demonstration modes, and off in the production modes.
            WebView.setWebContentsDebuggingEnabled(Constants.DEBUG || mode == ApplicationMode.DEVELOPER || mode == ApplicationMode.DEMONSTRATION);

            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // HTTPS pages load no HTTP content
            webSettings.setJavaScriptEnabled(true); // Enables JavaScript
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            // These two settings let pages loaded from file URLs, which the check below accepts,
            // load and read other local files.
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);

            MessagingService.registerPushNotifications(this, false);

            // Enable caching based on current mode and URL parameters
            if ((mode == ApplicationMode.DEVELOPER || mode == ApplicationMode.DEMONSTRATION) || URL.contains("?noCaching") || URL.contains("&noCaching")) {
                disableCaching();
            } else {
                enableCaching();
            }

            // A URL starting with file skips the pattern check; anything else must match the web
            // URL pattern, or the close dialog appears and its button finishes the activity.
            if (URL.startsWith("file") || Patterns.WEB_URL.matcher(URL).matches()) {
                if (!URL.startsWith("http") && !URL.startsWith("file:///")) {
                    URL = "http://" + URL;
                }

                showMask("Loading...", true);
                VWeb.loadUrl(URL);
            } else {
                URLInvalid(true);
            }
        }
    }

    /**
     * Shortcut with no error text and no load errors; with close false it goes straight to the
     * Reload dialog.
     */
    public void URLInvalid(boolean close) {
        URLInvalid(close, "", "", false);
    }

    public void URLInvalid(boolean close, String error) {
        URLInvalid(close, error, "", false);
    }

    /**
     * Chooses between four outcomes. With close set, it shows an alert whose button finishes the
     * activity. With load errors and no auto reload done yet, it reloads once without a dialog,
     * clearing the cache first when hasErrorCode is set. With load errors after that, it asks
     * whether to clear the cache and reload, listing the errors. Otherwise it offers Reload and
     * shows the error and the URL. Example: "404 /app.js" with hasErrorCode true first sets
     * webAutoReloads to 1, clears the cache and reloads; if the reload fails the same way, the
     * dialog appears.
     */
    public void URLInvalid(boolean close, String error, String loadErrors, boolean hasErrorCode) {
        // Runs on the dialog's positive button; resetting webAutoReloads here gives the next load
        // error one more silent reload.
        Helper.DialogDelegate delegate = () -> {
            if (loadErrors.length() > 0) {
                this.webAutoReloads = 0;

                // Should clear cache
                if (hasErrorCode) {
                    this.clearCacheFolder();
                }
            }

            // When the page is kept, the reload runs behind the white mask, and onPageFinished
            // hides the mask again.
            if (close) {
                finish();
            } else {
                showMask("Loading...", true);
                VWeb.reload();
            }
        };

        if (close) {
            Helper.alert(activity, "Failed to load " + URL + ".", "Please check the URL and contact the IT department.", delegate, "Close");
        } else if (loadErrors.length() > 0 && this.webAutoReloads == 0) {
            this.webAutoReloads = 1;

            if (hasErrorCode) {
                this.clearCacheFolder();
            }

            VWeb.reload();
        } else if (loadErrors.length() > 0) {
            Helper.confirm(activity, "Website returned an error.", "Some files have not been loaded and a clear cache and reload did not help:\n\n" + loadErrors, delegate, null, "Clear cache and reload", "Cancel");
        } else {
            Helper.confirm(activity, "Website returned an error.", "Press Reload to retry and Cancel to close the dialog. MXP Mobile will have to be restarted in this case.\n\n(" + error + ")\n\n" + URL, delegate, null, "Reload", "Cancel");
        }
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        activity = this;

        // When this extra is present, it takes the place of the mode-based URL choice in
        // startWebView.
        Intent intent = getIntent();
        URL = intent.getStringExtra("com.gartetec.mxpmobile.url");

        // mNfcHandlerDelegate is a field initializer, so it is already set when onCreate runs.
        nfcHandler = new NFCHandler(this, mNfcHandlerDelegate);

        jsInterface = new JSInterface(this);

        // Epson shares jsInterface, so jsInterface has to be created first.
        epson = new Epson(this, jsInterface);

        // Create sensor manager
        try {
            // A failure here is only logged and leaves sensorManager null, which onPause and
            // onResume check; getDefaultSensor gives null when there is no rotation vector sensor.
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getMessage());
        }

        // Try to initialize Zebra EMDK
        try {
            // Class.forName throws when the EMDK library is absent, which leaves zebraEMDK null.
            Class.forName("com.symbol.emdk.EMDKManager");
            zebraEMDK = new ZebraEMDK(this);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Device is not a Zebra Handheld Scanner.");
        }
        
        // Checked once per activity; onResume acts on the result.
        rooted = new RootBeer(this).isRooted();
    }

    @Override
    protected void onPause() {
        // Each component paused here is resumed in onResume. The null checks cover the camera
        // view, which exists only after startWebView, and the TSL reader, which exists only after
        // a connection.
        super.onPause();
        jsInterface.pause();

        nfcHandler.disable();

        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }

        if (VCameraParent != null) {
            VCameraParent.onPause();
        }

        if (tslRFID != null) {
            tslRFID.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        jsInterface.resume();

        nfcHandler.enable();

        if (sensorManager != null) {
            // Starts the updates that keep deviceOrientation current; onPause unregisters the
            // listener again.
            sensorManager.registerListener(sensorListener, rotationSensor, Constants.ROTATION_SENSOR_DELAY);
        }

        if (VCameraParent != null) {
            VCameraParent.onResume();
        }

        if (tslRFID != null) {
            tslRFID.resume();
        }

        // Runs after the components are resumed. The Exit button finishes the activity, and
        // nothing else is started.
        if (rooted && !Constants.DEBUG) {
            Helper.alert(this, "Attention", "MXP Mobile is not allowed to run on a rooted device because of security concerns.", () -> activity.finish(), "Exit");
            return;
        }

        // Just started the app or returned from settings.
        // While the permission dialog is pending, nothing is started.
        if (!this.waitingDialog) {
            // hasAllPermissions also requests any missing permissions. When it returns false the
            // page is not started now, and the check repeats on a later resume.
            if (hasAllPermissions()) {
                startWebView();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Before a TSL 1128 is connected there is no reader to start.
        if (tslRFID != null) {
            tslRFID.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (tslRFID != null) {
            tslRFID.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        jsInterface.destroy();

        // Disconnect EMDK
        if (zebraEMDK != null) {
            // zebraEMDK is released only when onCreate could create it.
            zebraEMDK.release();
        }
    }

    /**
     * super is not called, so the back key never closes the activity by itself; the page receives
     * NativeEvent('BackButton') and decides what to do.
     */
    @Override
    public void onBackPressed() {
        // Send to JS
        jsInterface.sendJSEvent("NativeEvent('BackButton');");
    }

    // Pick accessory result code
    static final int PICK_ACCESSORY_REQUEST = 1;

    /**
     * Dispatches by request code. The last branch handles the remaining codes only for RESULT_OK,
     * so a cancelled accessory pick or fingerprint prompt sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Import settings
        if (requestCode == Constants.ACTIVITY_REQUEST_INI_FILE) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Uri uri = intent.getData();
                PreferencesActivity.loadIniPreferences(activity, uri);
            }
        }
        // Printer bluetooth pairing result
        else if (requestCode == Constants.ACTIVITY_REQUEST_SCAN_BT_PRINTER) {
            // Tells the printer helper held by jsInterface whether the pairing succeeded.
            jsInterface.printer.BluetoothPrinterPaired(resultCode == Activity.RESULT_OK);
        }
        // Credit card result
        else if (requestCode == Constants.ACTIVITY_REQUEST_CREDIT_CARD) {
            if (resultCode == Activity.RESULT_OK) {
                Card scanResult = intent.getParcelableExtra("RESULT_PAYCARDS_CARD");
                MXPCreditCard mxpCreditCard = new MXPCreditCard(scanResult);
                // The card's JSON is written into the event call as an object literal.
                jsInterface.sendJSEvent(String.format("NativeEvent('OCRCreditCard', %s);", mxpCreditCard.getJSONRepresentation().toString()));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Helper.toast(this, "Credit Card Scan Cancelled");
            } else {
                Helper.toast(this, "Credit Card Scan Failed");
            }
        }

        // Bluetooth was enabled
        else if (requestCode == Constants.ACTIVITY_REQUEST_ENABLE_BT) {
            Logger.e(LOG_TAG, "BT WAS ENABLED");
        }

        // Speech recognition result
        else if (requestCode == Constants.ACTIVITY_REQUEST_SPEECH_RECOGNITION) {
            if (resultCode == Activity.RESULT_OK) {
                SpeechRecognition speech = SpeechRecognition.getSingleton();
                // Results go to the shared SpeechRecognition instance; a cancelled recognition is
                // ignored.
                speech.results(intent);
            }
        }

        // FILE INPUT
        else if (requestCode == Constants.ACTIVITY_REQUEST_CHOOSE_FILE) {
            // A cancelled pick answers the page with null. WebView expects every file chooser
            // callback to be answered once, and clearing it keeps a stale callback from being
            // reused.
            if (filePathCallback != null) {
                Uri[] results = null;

                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        }

        // ACTIVITY RESULT
        else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_ACCESSORY_REQUEST) {
                // The picked device goes to initializeBluetooth with reloadNatives false.
                initializeBluetooth(intent.getParcelableExtra(Constants.ACTIVITY_RESULT_DEVICE), false);
            } else if (requestCode == Constants.ACTIVITY_REQUEST_FINGERPRINT) {
                boolean authentication = intent.getBooleanExtra(Constants.ACTIVITY_RESULT_FINGERPRINT, false);
                String message = intent.getStringExtra(Constants.ACTIVITY_RESULT_FINGERPRINT_MESSAGE);
                // JSONObject.quote turns the message into a quoted JavaScript string. A missing
                // message becomes the text null, giving message: "null".
                jsInterface.sendJSEvent(String.format("App_AuthenticateEvent({message: %s, status: %s});", JSONObject.quote(String.valueOf(message)), authentication ? "true" : "false"));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The camera view gets key events first, and default handling runs only when it does not
        // consume them.
        if (VCameraParent != null && VCameraParent.onKeyDown(keyCode, keyEvent)) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Each new intent is offered to the NFC handler before the pooling notification check.
        this.nfcHandler.onNewIntent(intent);

        if ("NewNotificationPooling".equals(intent.getAction())) {
            String poolingID = intent.getStringExtra("PoolingID");

            if (poolingID != null && poolingID.length() > 0) {
                // The ID is sent as a quoted JavaScript string. An empty or missing ID sends no
                // event, but the broadcast below still goes out.
                jsInterface.sendJSEvent("NativeEvent('PoolingNotification', " + JSONObject.quote(poolingID) + ");");
            }

            // sendBroadcastSync delivers to local receivers before this method returns.
            LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("NotificationClickedPooling"));
        }
    }


    // INITIALIZATION

    private void startMainActivity() {
        // Calling finish lets MainActivity replace this activity instead of stacking on top of it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void initializeViews() {
        VMain = findViewById(R.id.VMain);
        VWeb = findViewById(R.id.VWeb);
        VLoading = findViewById(R.id.VLoading);
        LLoadingText = findViewById(R.id.LLoadingText);
        CProgress = findViewById(R.id.CProgress);
        VCameraParent = findViewById(R.id.VCameraParent);
        // webSettings comes from this view, so the settings calls in startWebView must follow
        // initializeViews.
        webSettings = VWeb.getSettings();

        // Set camera view delegate
        VCameraParent.setDelegate(mCameraViewDelegate);

        // Taken once here, so a later rotation does not change the height that cameraOnScreen and
        // cameraOnFull use.
        getWindowManager().getDefaultDisplay().getSize(mFullSize);
    }

    /**
     * Set by updateOrientationInformation: 0 is portrait, 1 landscape right, 2 upside down and 3
     * landscape left.
     */
    public int deviceOrientation = 0;

    /**
     * Turns a rotation vector into one of four orientations using the roll angle. Example: a roll
     * of -1.2 radians gives -68.4, then 291.6 after wrapping, which lies in the 225 to 315 band,
     * so deviceOrientation becomes 1.
     */
    private void updateOrientationInformation(float[] values) {
        float[] rotationMatrix = new float[9];
        float[] remappedRotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);

        // Remaps X and Z, the SensorManager arrangement for a device held upright, before the
        // angles are read.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotationMatrix);

        float[] orientationAngles = new float[3];
        SensorManager.getOrientation(remappedRotationMatrix, orientationAngles);

        float roll = orientationAngles[2];

        // getOrientation returns radians, and multiplying by 57 gives roughly degrees for the
        // 45-degree bands below.
        roll *= 57;

        // Wraps negative angles into 0 to 360; for example, -90 becomes 270.
        if (roll < 0) {
            roll = 360 + roll;
        }

        // Landscape right
        if (roll < 315 && roll > 225) {
            deviceOrientation = 1;
        }
        // Upside down
        else if (roll < 225 && roll > 135) {
            deviceOrientation = 2;
        }
        // Landscape left
        else if (roll < 135 && roll > 45) {
            deviceOrientation = 3;
        }
        // Portrait
        else {
            deviceOrientation = 0;
        }
    }

    /**
     * Landscape wins over sensor rotation, and portrait is used when neither flag is set.
     */
    public void setCorrectOrientation() {
        if (forceLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (allowOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void initializeSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The mode is stored as a string index into ApplicationMode, with a default of "0" for
        // values()[0]. A non-numeric value throws NumberFormatException, and an index past the end
        // throws ArrayIndexOutOfBoundsException.
        this.mode = ApplicationMode.values()[Integer.parseInt(settings.getString(getString(R.string.setting_mode), "0"))];
        this.SettingsURL = settings.getString(getString(R.string.setting_url), "");

        // Example: a URL setting of a.example;b.example turns PRODUCTION into PRODUCTION_MULTI,
        // which startWebView hands over to MainActivity.
        if (mode == ApplicationMode.PRODUCTION && (this.SettingsURL.contains(";") || this.SettingsURL.contains(","))) {
            this.mode = ApplicationMode.PRODUCTION_MULTI;
        }
    }

    public void connectAccessory() {
        Intent intent = new Intent(activity, ScannersActivity.class);
        // The result comes back in onActivityResult under PICK_ACCESSORY_REQUEST and connects the
        // chosen device.
        activity.startActivityForResult(intent, PICK_ACCESSORY_REQUEST);
    }

    /**
     * Disconnects only readers that were created; the Epson printer is not touched.
     */
    public void disconnectAccessory() {
        if (tslRFID != null) {
            tslRFID.disconnect();
        }

        if (zebraRFID != null) {
            zebraRFID.disconnect();
        }
    }

    public void reload() {
        // Posted to the UI thread, because WebView methods must be called there.
        activity.runOnUiThread(() -> {
            VWeb.reload();
        });
    }

    /**
     * Single-site modes close the activity, and the developer and multi-site modes return to
     * MainActivity.
     */
    public void backToList() {
        activity.runOnUiThread(() -> {
            switch (mode) {
                case PRODUCTION:
                case DEMONSTRATION:
                    finish();
                    break;
                case DEVELOPER:
                case PRODUCTION_MULTI:
                    startMainActivity();
                    break;
            }
        });
    }

    public void enableSleep() {
        activity.runOnUiThread(() -> {
            // Clearing FLAG_KEEP_SCREEN_ON lets the screen turn off again; disableSleep sets the
            // flag.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    public void disableSleep() {
        activity.runOnUiThread(() -> {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    private void enableCaching() {
        webSettings.setAppCachePath(getCacheDir().getPath());
        webSettings.setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they have expired and goes to
        // the network only on a miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    private void disableCaching() {
        webSettings.setAppCachePath(null);
        webSettings.setAppCacheEnabled(false);
        // LOAD_NO_CACHE fetches every resource from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Stores the settings for readers created later and passes them to the Zebra reader and the
     * NFC handler. A TSL reader that already exists keeps the settings it was created with.
     */
    public void setRFIDSettings(JSONObject settings) {
        rfidSettings = settings;

        // Pass settings to the Zebra RFID reader
        if (zebraRFID != null) {
            zebraRFID.setRFIDSettings(rfidSettings);
        }

        // Set NFC settings
        try {
            if (rfidSettings != null && nfcHandler != null) {
                if (rfidSettings.has("Sectors")) {
                    // A Sectors value that is not an array throws JSONException; the catch below
                    // then leaves nfcTech unchanged.
                    nfcHandler.tagNFC.Sectors = rfidSettings.getJSONArray("Sectors");
                } else {
                    nfcHandler.tagNFC.Sectors = null;
                }

                // Set technology
                if (rfidSettings.has("nfcTech")) {
                    String nfcTech = rfidSettings.getString("nfcTech");

                    // An empty string and none both mean no specific NFC technology, stored as
                    // null just like a missing key.
                    if (nfcTech.equals("") || nfcTech.equals("none")) {
                        nfcTech = null;
                    }

                    nfcHandler.tagNFC.nfcTech = nfcTech;
                } else {
                    nfcHandler.tagNFC.nfcTech = null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a driver from a substring of the Bluetooth name, tested in this order: RFD8500 for the
     * Zebra reader, 1128 for the TSL reader, then LW-600P for the Epson printer. Other names are
     * ignored, and a name holding both RFD8500 and 1128 goes to Zebra. Readers are created once
     * and reused. A null device with reloadNatives false reconnects the last device stored by
     * ScannersActivity.
     */
    public void initializeBluetooth(BluetoothDevice device, boolean reloadNatives) {
        if (device != null) {
            // A device that reports no name is none of the readers or printers below
            String deviceName = device.getName() != null ? device.getName() : "";

            // Zebra RFD8500
            if (deviceName.contains("RFD8500")) {
                if (zebraRFID == null) {
                    zebraRFID = new ZebraRFID(this, jsInterface);
                }

                // Settings are passed on every connect, so a reused reader gets the latest values.
                zebraRFID.setRFIDSettings(rfidSettings);

                // Open connection
                zebraRFID.connect(device, reloadNatives);
            }
            // TSL 1128
            else if (deviceName.contains("1128")) {
                if (tslRFID == null) {
                    // rfidSettings reaches the TSL reader only when the reader is created.
                    tslRFID = new TSLRFID(this, jsInterface, rfidSettings);
                }

                tslRFID.connect(device);
            } else if (deviceName.contains("LW-600P")) {
                epson.setPrinter(device);
            }
        } else if (!reloadNatives) {
            // Try to reconnect the last connected device.
            BluetoothDevice lastConnectedDevice = ScannersActivity.getLastConnectedDevice(this);
            if (lastConnectedDevice != null) {
                // Passes reloadNatives true, and since the device is not null, the recursion stops
                // after this call.
                initializeBluetooth(lastConnectedDevice, true);
            }
        }
    }

    /**
     * Does nothing until a Zebra reader exists, and forwards the parameters unchanged.
     */
    public void setRFIDPower(Object... parameters) {
        if (zebraRFID != null) {
            zebraRFID.setRFIDPower(parameters);
        }
    }

    public void getRFIDBattery() {
        if (zebraRFID != null) {
            zebraRFID.getBatteryLevel();
        }
    }

    /**
     * Set by hideMask when it schedules a hide and cleared by showMask; the pending hide runs only
     * while the flag is still set. Example: onPageFinished calls hideMask(2000), onPageStarted
     * shows the mask 1 s later, and the hide at 2 s does nothing.
     */
    boolean hideMaskDelay = false;

    public void showMask(String message) {
        showMask(message, false);
    }

    /**
     * lightTheme gives an opaque white cover for page loads; without it the background is
     * transparent, so the page shows behind the text.
     */
    public void showMask(String message, boolean lightTheme) {
        activity.runOnUiThread(() -> {
            VLoading.setBackgroundColor(lightTheme ? Color.WHITE : Color.TRANSPARENT);
            VLoading.setVisibility(View.VISIBLE);
            LLoadingText.setText(message);
            hideMaskDelay = false;
        });
    }

    public void hideMask() {
        this.hideMask(0);
    }

    /**
     * Does nothing when the mask is not visible at call time. delay is in milliseconds, and 0 or
     * less hides through runOnUiThread without waiting.
     */
    public void hideMask(int delay) {
        if (VLoading.getVisibility() == View.VISIBLE) {
            hideMaskDelay = true;

            Runnable hideMask = () -> {
                if (hideMaskDelay) {
                    hideMaskDelay = false;
                    VLoading.setVisibility(View.GONE);
                }
            };

            if (delay <= 0) {
                activity.runOnUiThread(hideMask);
            } else {
                // new Handler() binds to the looper of the calling thread, which posts the hide to
                // the UI thread once the delay is over.
                new Handler().postDelayed(() -> activity.runOnUiThread(hideMask), delay);
            }
        }
    }

    public void toggleFullScreen(boolean fullscreen) {
        activity.runOnUiThread(() -> {
            // Adds or clears FLAG_FULLSCREEN on the window, on the UI thread.
            if (fullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }

    /**
     * Clears the WebView cache, its database files and the app's cache directory on the UI thread;
     * URLInvalid calls it before reloading after HTTP errors.
     */
    public void clearCacheFolder() {
        activity.runOnUiThread(() -> {
            VWeb.clearCache(true);
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            clearCacheFolder(getCacheDir());
        });
    }

    /**
     * Deletes everything below dir and keeps dir itself, deleting children before their folder so
     * the folder is empty by then. Returns how many entries were removed: a subfolder holding two
     * files gives 2 + 1 = 3. A null or non-directory argument gives 0, and any exception stops the
     * walk and is logged.
     */
    public int clearCacheFolder(final File dir) {
        int deletedFiles = 0;

        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child);

                    }

                    if (child.delete()) {
                        deletedFiles++;
                    }
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }

        return deletedFiles;
    }

    /**
     * Shows the camera as a strip that is percent of the screen height. Example with a height of
     * 1920 and percent 0.25: the camera gets 480 px, and the web view gets 1440, or 1920 with
     * onTop, where the two overlap. If nativeRatio were 2, offset is (960 - 480) / -2 = -240,
     * which shifts the preview up by half its hidden part.
     */
    public void cameraOnScreen(double percent, boolean onTop, boolean belowWeb) {
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) VCameraParent.getLayoutParams();
            RelativeLayout.LayoutParams webLayoutParams = (RelativeLayout.LayoutParams) VWeb.getLayoutParams();

            // Kept in the shared static field, so any code reading continousBarcodeSize sees the
            // current strip size.
            WebActivity.continousBarcodeSize = (float) percent;

            int newBarcodeReaderHeight = (int) (mFullSize.y * WebActivity.continousBarcodeSize);
            int newWebHeight = mFullSize.y - (onTop ? 0 : newBarcodeReaderHeight);
            int offset = (int) ((mFullSize.y / VCameraParent.nativeRatio) - newBarcodeReaderHeight) / -2;

            layoutParams.height = newBarcodeReaderHeight;
            webLayoutParams.height = newWebHeight;

            // Without onTop the views stack: belowWeb places the camera under the web view,
            // otherwise the web view goes under the camera. With onTop and belowWeb, the camera's
            // bottom aligns with the web view's.
            if (!onTop) {
                if (belowWeb) {
                    layoutParams.addRule(RelativeLayout.BELOW, VWeb.getId());
                } else {
                    webLayoutParams.addRule(RelativeLayout.BELOW, VCameraParent.getId());
                }
            } else if (belowWeb) {
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, VWeb.getId());
            }

            // Set sizes
            VCameraParent.setLayoutParams(layoutParams);
            VWeb.setLayoutParams(webLayoutParams);
            VCameraParent.VCamera.setTranslationY(offset);
        });
    }

    /**
     * Reverses cameraOnScreen: both views return to full height, the positioning rules are removed
     * and the preview offset is reset. cameraContinuousStopped calls it.
     */
    public void cameraOnFull() {
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) VCameraParent.getLayoutParams();
            RelativeLayout.LayoutParams webLayoutParams = (RelativeLayout.LayoutParams) VWeb.getLayoutParams();

            layoutParams.height = mFullSize.y;
            webLayoutParams.height = mFullSize.y;

            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
            webLayoutParams.removeRule(RelativeLayout.BELOW);

            // Set sizes
            VCameraParent.setLayoutParams(layoutParams);
            VWeb.setLayoutParams(webLayoutParams);
            VCameraParent.VCamera.setTranslationY(0);
        });
    }

    /**
     * hide removes the bar from layout; the value is set in either case.
     */
    public void showProgress(int value, boolean hide) {
        runOnUiThread(() -> {
            CProgress.setVisibility(hide ? View.GONE : View.VISIBLE);
            CProgress.setProgress(value);
        });
    }


    // Permissions
    private final int PERMISSION_RESULT = 990;

    /**
     * Collects each listed runtime permission that is not yet granted and requests them all in one
     * dialog under PERMISSION_RESULT. Returns true only when none is missing. The Bluetooth
     * connect, scan and advertise permissions are checked only on Android 12 (API S) and later,
     * where they exist.
     */
    private boolean hasAllPermissions() {
        List<String> required = new ArrayList<>();

        if (this.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (this.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.CAMERA);
        }

        if (this.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (this.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (this.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (this.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (this.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.RECORD_AUDIO);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && this.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && this.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && this.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }

        // If there's nothing missing, everything has been granted.
        if (required.isEmpty()) {
            return true;
        }

        // At least one required permission has NOT been authorized by the user, ask again.
        ActivityCompat.requestPermissions(this, required.toArray(new String[0]), this.PERMISSION_RESULT);

        return false;
    }

    /**
     * waitingDialog stays true until Ok is pressed, so onResume starts nothing meanwhile. Ok opens
     * this app's system settings page, and coming back resumes the activity, which repeats the
     * check.
     */
    private void permissionAvoided() {
        this.waitingDialog = true;

        Helper.alert(this, "Some permissions not granted", "Press Ok to continue to Settings screen. From there, open Permissions and toggle every row.", () -> {
            this.waitingDialog = false;

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });
    }

    /**
     * The first denied result shows the alert and ends the loop. An empty results array, which
     * Android sends when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Same code sent in hasAllPermissions
        if (code == this.PERMISSION_RESULT) {
            // Check if at least one required permission has NOT been granted by the user
            for (int result : results) {
                if (result == PackageManager.PERMISSION_DENIED && !this.waitingDialog) {
                    permissionAvoided();
                    return;
                }
            }
        }
    }

    // Delegates
    NFCHandler.NFCHandlerDelegate mNfcHandlerDelegate = new NFCHandler.NFCHandlerDelegate() {
        // Maps each result type to a JavaScript call, casting the result object to the type that
        // belongs with it.
        @Override
        public void nfcResult(NFCHandler.NFCResultType type, Object result) {
            if (type == NFCHandler.NFCResultType.PASSPORT_IMAGE) {
                Bitmap passportImage = (Bitmap) result;

                // The face image is sent as JPEG at quality 80, Base64 in single quotes;
                // NFCPassport follows even when there is no image.
                if (result != null) {
                    jsInterface.sendJSEvent(String.format("FaceResult('%s')", Helper.bitmapToBase64(passportImage, Bitmap.CompressFormat.JPEG, 80)));
                }

                jsInterface.sendJSEvent("NativeEvent('NFCPassport')");
            } else if (type == NFCHandler.NFCResultType.CREDIT_CARD) {
                jsInterface.sendJSEvent(String.format("NativeEvent('NFCCreditCard', %s)", ((MXPCreditCard) result).getJSONRepresentation().toString()));
            } else if (type == NFCHandler.NFCResultType.TAG) {
                // String.valueOf turns a null tag into the text null before quoting.
                jsInterface.sendJSEvent(String.format("NativeEvent('NFCTag', %s)", JSONObject.quote(String.valueOf((String) result))));
            }
        }

        @Override
        public void nfcError(String error) {
            // An empty or null message gets a default so the toast is never blank.
            if (error == null || error.length() == 0) {
                error = "Unknown NFC error.";
            }
            Helper.toast(activity, error);
        }

        @Override
        public void nfcStart() {
            // nfcStart, nfcProgress and nfcEnd drive the transparent loading mask while a chip is
            // read.
            showMask("Reading NFC chip");
        }

        @Override
        public void nfcEnd() {
            hideMask();
        }

        @Override
        public void nfcProgress(String message) {
            showMask(message);
        }
    };

    /**
     * Forwards camera results to the page. A passport sends its type and formatted data, then its
     * document image when there is one.
     */
    private final CameraView.CameraViewDelegate mCameraViewDelegate = new CameraView.CameraViewDelegate() {
        @Override
        public void cameraResult(CameraView.CameraResultType type, Object result) {
            if (type == CameraView.CameraResultType.PASSPORT) {
                Passport passport = (Passport) result;
                String passportImage = passport.getDocumentImageBase64();
                jsInterface.sendJSEvent(String.format("OcrResult('%s', '%s');", passport.getType().toString(), passport.format()));

                if (passportImage != null && passportImage.length() > 0) {
                    jsInterface.sendJSEvent(String.format("PassportImageResult('%s');", passportImage));
                }
            } else if (type == CameraView.CameraResultType.FACE_IMAGE) {
                jsInterface.sendJSEvent(String.format("FaceResult('%s');", result));
            } else if (type == CameraView.CameraResultType.BARCODE) {
                BarcodeOCR.BarcodeInfo barcodeInfo = (BarcodeOCR.BarcodeInfo) result;
                // Barcode values and their types are passed as quoted JavaScript strings.
                jsInterface.sendJSEvent(String.format("OcrResult('%s', %s, %s);", "barcode", JSONObject.quote(barcodeInfo.barcodes), JSONObject.quote(barcodeInfo.types)));
            } else if (type == CameraView.CameraResultType.COVID_QR) {
                BarcodeOCR.BarcodeInfo barcodeInfo = (BarcodeOCR.BarcodeInfo) result;
                // COVID QR codes go to DGCVerification instead of to the page.
                DGCVerification.GetInstance(activity).decodeQrCode(barcodeInfo.barcodes);
            }
        }

        @Override
        public void cameraError(String message) {
            Helper.toast(activity, message);
        }

        @Override
        public void cameraContinuousStarted() {
            jsInterface.sendJSEvent("NativeEvent('barcodeContinuousStart');");
        }

        @Override
        public void cameraContinuousStopped() {
            jsInterface.sendJSEvent("NativeEvent('barcodeContinuousStop');");
            // Restores the full-height layout that cameraOnScreen changed.
            cameraOnFull();
        }
    };

    /**
     * Feeds rotation vector updates to updateOrientationInformation and ignores events from any
     * other sensor.
     */
    SensorEventListener sensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor == rotationSensor) {

                // Passes on only the first four values, the rotation quaternion; some devices add
                // more, such as the heading accuracy.
                if (event.values.length > 4) {
                    float[] truncatedRotationVector = new float[4];
                    System.arraycopy(event.values, 0, truncatedRotationVector, 0, 4);
                    updateOrientationInformation(truncatedRotationVector);
                } else {
                    updateOrientationInformation(event.values);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Alert, confirm and prompt keep the default WebView handling; only file choosing is replaced.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        // Returning true tells WebView the app will answer the callback, which onActivityResult
        // does with the picked file or null.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            activity.filePathCallback = callback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Offers images only, whatever accept types the page asks for.
            intent.setType("image/*");

            activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), Constants.ACTIVITY_REQUEST_CHOOSE_FILE);

            return true;
        }
    };

    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Follows the current page load and the errors that belong to it. onPageStarted and
     * shouldOverrideUrlLoading reset the state, the error callbacks collect entries from the same
     * host, and onPageFinished hands them to URLInvalid.
     */
    WebViewClient webViewClient = new WebViewClient() {
        // Host of the page being loaded; only errors from this host are recorded.
        String lastLoadedHost = "";
        // Normalized by formatUrl so it can be compared with failing main-frame requests.
        String lastLoadedURL = "";
        // Network failures of scripts, styles and fonts, each text listed once.
        List<String> loadErrors = new ArrayList<String>();
        // Status code plus path for failed page, script, style and font requests, each listed
        // once.
        List<String> httpErrors = new ArrayList<>();
        // Full URL of the last main-frame navigation seen by shouldOverrideUrlLoading;
        // onPageFinished compares against it and then clears it.
        String loadingPage = null;

        private String formatUrl(String url) {
            if (url == null) {
                return "";
            }

            return url.replaceAll("https://|http://|(/$)", "");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Uri url = request.getUrl();
            String fullUrl = url.toString();

            Logger.i(LOG_TAG, "onReceivedError " + fullUrl + " isForMainFrame: " + (request.isForMainFrame() ? "yes" : "no") + " " + request.getMethod());

            // Judges only GET requests over http or https; other schemes and methods are ignored.
            if (url.getScheme().startsWith("http") && request.getMethod().equals("GET")) {
                fullUrl = formatUrl(fullUrl);

                // A failure of the page itself opens the Reload dialog with the error text and
                // stops loading.
                if (request.isForMainFrame() && fullUrl.equals(lastLoadedURL)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        URLInvalid(false, error.getDescription().toString());
                    } else {
                        URLInvalid(false);
                    }

                    VWeb.stopLoading();
                    return;
                } else if (lastLoadedHost.equals(url.getHost())) {
                    String path = url.getPath();

                    // Other resources from the same host, such as images, are not recorded.
                    if (path.endsWith(".js") || path.endsWith(".css") || path.endsWith(".woff")) {
                        String description = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? error.getDescription().toString() : "Unknown Error") + " " + url.getPath();

                        if (!loadErrors.contains(description)) {
                            loadErrors.add(description);
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Uri url = request.getUrl();
            String fullUrl = url.toString();

            Logger.i(LOG_TAG, "onReceivedHttpError " + fullUrl + " isForMainFrame: " + (request.isForMainFrame() ? "yes" : "no") + " " + request.getMethod());

            if (url.getScheme().startsWith("http") && request.getMethod().equals("GET") && lastLoadedHost.equals(url.getHost())) {
                String path = url.getPath();

                // Counts the page itself (an empty path, /, .htm or .html) as well as scripts,
                // styles and fonts. For example, a 404 on /js/app.js is stored as 404 /js/app.js.
                if (path.length() == 0 || path.endsWith("/") || path.endsWith(".htm") || path.endsWith(".html") || path.endsWith(".js") || path.endsWith(".css") || path.endsWith(".woff")) {
                    String error = "" + errorResponse.getStatusCode() + " " + url.getPath();

                    if (!httpErrors.contains(error)) {
                        httpErrors.add(error);
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.i(LOG_TAG, "onPageStarted " + url);

            // We don't want to reset errors when only changing by hash
            if (url.contains("#")) {
                return;
            }

            // Reset the error detection system
            Uri uri = Uri.parse(url);
            // Stored in the same normalized form that onReceivedError compares against.
            lastLoadedURL = formatUrl(url);
            lastLoadedHost = uri.getHost();
            loadErrors.clear();
            httpErrors.clear();

            showMask("Loading...", true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.i(LOG_TAG, "onPageFinished " + url);

            // We don't want to reset errors when only changing by hash, unless a new page was requested
            if (url.contains("#")) {
                // A hash URL counts only when it matches loadingPage, the navigation recorded in
                // shouldOverrideUrlLoading.
                if (this.loadingPage == null || !this.loadingPage.equals(url)) {
                    return;
                }
            }

            // The mask is hidden after 2 s unless a new load shows it again before then.
            hideMask(2000);
            this.loadingPage = null;
            
            // Has occurred an HTTP error loading some files
            if (httpErrors.size() > 0) {
                StringBuilder output = new StringBuilder();

                for (String error : httpErrors) {
                    output.append(error);
                    output.append("\n");
                }

                httpErrors.clear();

                URLInvalid(false, "", output.toString(), true);
            }
            // Has some assets that failed loading
            else if (loadErrors.size() > 0) {
                StringBuilder output = new StringBuilder();

                for (String error : loadErrors) {
                    output.append(error);
                    output.append("\n");
                }

                loadErrors.clear();

                URLInvalid(false, "", output.toString(), false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            String fullUrl = url.toString();

            Logger.i(LOG_TAG, "shouldOverrideUrlLoading " + fullUrl);

            // Returns false in every case, so WebView loads the URL itself; only main-frame GET
            // navigations over http or https reset the tracking.
            if (!request.isForMainFrame() || !url.getScheme().startsWith("http") || !request.getMethod().equals("GET")) {
                return false;
            }

            lastLoadedURL = formatUrl(fullUrl);
            lastLoadedHost = url.getHost();
            loadErrors.clear();
            httpErrors.clear();
            showMask("Loading...", true);
            // Kept so that onPageFinished also handles this navigation when it ends in a hash URL.
            this.loadingPage = fullUrl;

            return false;
        }

        @Override
        public void onReceivedSslError(final WebView webView, final SslErrorHandler handler, SslError error) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
            SslCertificate certificate = error.getCertificate();
            String description = Helper.getCertificateError(error.getPrimaryError());

            if (certificate.getIssuedBy().getCName() != null) {
                description += "\nIssued by: " + error.getCertificate().getIssuedBy().getCName();
            }

            if (certificate.getIssuedTo().getCName() != null) {
                description += "\nIssued to: " + error.getCertificate().getIssuedTo().getCName();
            }

            if (certificate.getValidNotBeforeDate() != null) {
                description += "\nValid after: " + dateFormat.format(error.getCertificate().getValidNotBeforeDate());
            }

            if (certificate.getValidNotAfterDate() != null) {
                description += "\nValid until: " + dateFormat.format(error.getCertificate().getValidNotAfterDate());
            }

            description += "\nDo you wish to continue?";

            // What the user accepts is this very certificate: the warning is remembered with the whole
            // certificate (its DER encoding), so another one with the same names and dates is asked about again.
            byte[] encoded = SslCertificate.saveState(certificate).getByteArray("x509-certificate");
            // The key includes the description, and the dates in it follow the device's date
            // format, so a different error type or date format for the same certificate asks
            // again.
            String trusted = encoded == null ? null : description + "\n" + Base64.encodeToString(encoded, Base64.NO_WRAP);
            Set<String> trustedCertificates = Helper.getSettingsSet(activity, "trustedSSLCertificates");

            if (trustedCertificates.contains(trusted)) {
                Logger.i(LOG_TAG, description);
                handler.proceed();
            } else {
                Helper.confirm(activity, "SSL Certificate Warning", description, () -> {
                    if (trusted != null)
                        trustedCertificates.add(trusted);
                    Helper.setSettingsSet(activity, trustedCertificates, "trustedSSLCertificates");
                    handler.proceed();
                }, () -> {
                    handler.cancel();
                    Helper.toast(activity, "SSL Certificate Denied");
                });
            }
        }
    };
}
