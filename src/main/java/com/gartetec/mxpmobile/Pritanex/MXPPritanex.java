package com.gartetec.mxpmobile.Pritanex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import at.valtedor.android.apps.imagedecoder.BitmapImageFactory;

import com.pritanex.Pritanex;
import com.pritanex.PritanexBarcode;
import com.pritanex.PritanexBarcodeListener;
import com.pritanex.PritanexBarcodeSymbology;
import com.pritanex.PritanexBerTlv;
import com.pritanex.PritanexBusyException;
import com.pritanex.PritanexButtonListener;
import com.pritanex.PritanexConnectionListener;
import com.pritanex.PritanexDriverNotInstalledException;
import com.pritanex.PritanexFunctionNotSupportedException;
import com.pritanex.PritanexIOException;
import com.pritanex.PritanexMRTD;
import com.pritanex.PritanexMRTDProgressListener;
import com.pritanex.PritanexMagstripe;
import com.pritanex.PritanexMagstripeListener;
import com.pritanex.PritanexNoExclusiveAccessException;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.PritanexPassport;
import com.pritanex.PritanexPassportListener;
import com.pritanex.PritanexProxcard;
import com.pritanex.PritanexProxcardListener;
import com.pritanex.PritanexProxcardNoCardInFieldException;
import com.pritanex.PritanexUHF;
import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.CreditCard.MXPCreditCard;
import com.gartetec.mxpmobile.Passport.Passport;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MXPPritanex implements
        PritanexBarcodeListener, PritanexConnectionListener,
        PritanexMagstripeListener, PritanexProxcardListener,
        PritanexPassportListener, PritanexButtonListener,
        PritanexMRTDProgressListener
{
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Variables to hold the daemon objects.
    private Pritanex mPritanex;
    private PritanexPassport mPritanexPassport;
    private PritanexMagstripe mPritanexMagstripe;
    private PritanexBarcode mPritanexBarcode;
    private PritanexMRTD mPritanexMRTD;
    private PritanexProxcard mPritanexProxcard;

    // Reader state and the last known MRZ data.
    private boolean readingMRTD = false;
    private boolean readingProxcard = false;
    private String lastMRZTrack = "";
    private boolean waitingFoundMRTD = false;
    private boolean offeredToInstallDriver = false;
    private boolean isInstalled = false;

    private Activity mActivity;
    private JSInterface mJSInterface;
    private JSONObject mConfig;

    public MXPPritanex(Activity activity, JSInterface jsInterface, JSONObject config)
    {
        mActivity = activity;
        mJSInterface = jsInterface;
        mConfig = config;
        register();
    }

    // Opens the Pritanex API and registers this object as listener for its events.
    public void register()
    {
        try
        {
            // Try to initalize Pritanex.
            Pritanex.open(mActivity, "MXP Mobile");
            mPritanex = Pritanex.getInstance();
            mPritanex.addConnectionListener(this);
            mPritanex.addButtonListener(this);

            // Initialze and register listeners for the available Pritanex capabilities.
            mPritanexPassport = PritanexPassport.getInstance();
            mPritanexPassport.addEventListener(this);

            mPritanexMagstripe = PritanexMagstripe.getInstance();
            mPritanexMagstripe.addEventListener(this);

            mPritanexBarcode = PritanexBarcode.getInstance();
            mPritanexBarcode.addEventListener(this);

            mPritanexMRTD = PritanexMRTD.getInstance();
            mPritanexMRTD.addEventListener(this);

            mPritanexProxcard = PritanexProxcard.getInstance();
            mPritanexProxcard.addEventListener(this);

            // Only reached when every getInstance and listener call succeeded. All other methods
            // that use mPritanex check this flag, because mPritanex stays null when the driver is
            // missing.
            isInstalled = true;

            // If the Pritanex driver is not installed, offer to download it.
        } catch (PritanexDriverNotInstalledException e) {
            offerDownloadDriver();
        }
    }

    private void offerDownloadDriver()
    {
        // Shows at most one confirmation at a time. The flag is reset only when the user confirms,
        // so after a decline the dialog is not offered again by this object.
        if (!offeredToInstallDriver) {
            offeredToInstallDriver = true;
            Helper.confirm(mActivity, "Pritanex Driver not found", "Would you like to download it from Play Store?", new Helper.DialogDelegate() {
                @Override
                public void onFinish() {
                    offeredToInstallDriver = false;
                    try {
                        // Opens the market: link first. If no app handles it, the https store page
                        // is used instead.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pritanex")));
                    } catch (ActivityNotFoundException ignore) {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pritanex")));
                    }
                }
            }, null);
        }
    }

    // Stop listening for Pritanex events.
    public void destroy()
    {
        // Every listener register() added is removed, so the singletons keep no reference to
        // this object or its Activity.
        if (isInstalled) {
            mPritanex.removeConnectionListener(this);
            mPritanex.removeButtonListener(this);
            mPritanexPassport.removeEventListener(this);
            mPritanexMagstripe.removeEventListener(this);
            mPritanexBarcode.removeEventListener(this);
            mPritanexMRTD.removeEventListener(this);
            mPritanexProxcard.removeEventListener(this);
        }
    }

    public boolean isInstalled()
    {
        return isInstalled;
    }

    public void open()
    {
        if (isInstalled)
            mPritanex.acquirePritanex();
    }

    public void close()
    {
        if (isInstalled)
            mPritanex.releasePritanex();
    }

    // This method sets up the various preferences needed to handle the different capabilities of
    // Pritanex in a proper way. We're setting up the preferences for the magstripe reader,
    // rf reader, barcode, and the Pritanex device as a whole.
    private void initializePritanex()
    {
        try {
            // Magnetic stripe card reader preferences.
            boolean vibrateMagstripe = Helper.getArgsBoolean(mConfig, "magstripeVibrate", false);
            boolean beepMagstripe = Helper.getArgsBoolean(mConfig, "magstripeBeep", false);

            // RF reader preferences.
            boolean vibrateProxcard = Helper.getArgsBoolean(mConfig, "proxcardVibrate", false);
            boolean beepProxcard = Helper.getArgsBoolean(mConfig, "proxcardBeep", false);

            // Barcode reader preferences.
            boolean vibrateBarcode = Helper.getArgsBoolean(mConfig, "barcodeVibrate", false);
            boolean beepBarcode = Helper.getArgsBoolean(mConfig, "barcodeBeep", false);

            // Timeout settings.
            int barcodeTimeout = Helper.getArgsInt(mConfig, "barcodeTimeout", 5000);
            int proxcardTimeout = Helper.getArgsInt(mConfig, "proxcardTimeout", 5000);

            // Other
            int externalCharge = Helper.getArgsInt(mConfig, "externalCharge", 0);

            // Set up the preferences accordingly.
            mPritanex.setBoolPreference("PritanexMagstripePreferences.vibrateOnScanBool true", vibrateMagstripe);
            mPritanex.setBoolPreference("PritanexMagstripePreferences.beepOnScanBool true", beepMagstripe);

            mPritanex.setBoolPreference("PritanexProxcardPreferences.vibrateOnScanBool true", vibrateProxcard);
            mPritanex.setBoolPreference("PritanexProxcardPreferences.beepOnScanBool true", beepProxcard);

            mPritanex.setBoolPreference("PritanexBarcodePreferences.vibrateOnScanBool true", vibrateBarcode);
            mPritanex.setBoolPreference("PritanexBarcodePreferences.beepOnScanBool true", beepBarcode);

            mPritanex.setIntPreference("PritanexProxcardPreferences.scanTimeoutInt 5000", proxcardTimeout);
            mPritanex.setIntPreference("PritanexBarcodePreferences.scanTimeoutInt 5000", barcodeTimeout);

            // The config key externalCharge drives the extended battery mode preference.
            mPritanex.setIntPreference("PritanexPreferences.extendedBatteryModeInt 0", externalCharge);

            // Saves the values set above. Any failure here or earlier is shown as one alert, and
            // the rest of the settings are then skipped.
            mPritanex.savePreferences();
        } catch(Exception e) {
            Helper.alert(mActivity, "Pritanex initialization error", e.getMessage(), null);
            e.printStackTrace();
        }
    }

    public boolean isMRTDSupported()
    {
        // Returns false before register has succeeded, instead of dereferencing null.
        return mPritanexMRTD != null && mPritanexMRTD.isPritanexMRTDSupported();
    }

    public void getCapabilities()
    {
        // Runs off the calling thread because the support queries go to the device. The event is
        // sent even if a put fails, in which case the JSON holds only the keys added before the
        // failure.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject capabilities = new JSONObject();
                try {
                    // Without the driver (registration failed) nothing is supported.
                    capabilities.put("BARCODE", isInstalled && mPritanexBarcode.isBarcodeSupported());
                    capabilities.put("MAGSTRIPE", isInstalled && mPritanexMagstripe.isMagstripeSupported());
                    capabilities.put("PASSPORT", isInstalled && mPritanexPassport.isPassportSupported());
                    capabilities.put("PROXCARD", isInstalled && mPritanexProxcard.isProxcardSupported());
                    capabilities.put("MRTD", isInstalled && mPritanexMRTD.isPritanexMRTDSupported());
                    // UHF is queried directly, since this class holds no UHF instance or listener.
                    capabilities.put("UHF", isInstalled && PritanexUHF.getInstance().isPritanexUHFSupported());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mJSInterface.sendJSEvent(String.format("PritanexCapabilities(%s);", capabilities.toString()));
            }
        });
    }

    public void setMRZ(String docNum, String dob, String exp)
    {
        // Any missing part clears the key instead of keeping an older one, so the next chip read
        // asks for a passport scan.
        if (docNum == null || dob == null || exp == null) {
            lastMRZTrack = null;
            return;
        }
        // Builds a two-line MRZ where only document number, birth date and expiry carry data, each
        // followed by its check digit. This is enough input for getDataFromMRZ to derive the chip
        // access key. Both lines end in a carriage return. A shorter document number is filled
        // with '<' to its nine places (fillers count 0 in the check digit).
        docNum = StringUtils.rightPad(docNum, 9, '<');
        lastMRZTrack = String.format("" +
                "P<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\r" +
                "%s%d<<<%s%d<%s%d<<<<<<<<<<<<<<<<\r",
                docNum, Passport.getChecksum(docNum),
                dob,    Passport.getChecksum(dob),
                exp,    Passport.getChecksum(exp));
    }

    // Check if Pritanex is connected at the moment.
    public boolean isConnected()
    {
        try {
            // Lack of exclusive access is reported as not connected.
            return(mPritanex != null && mPritanex.isConnected());
        } catch (PritanexNoExclusiveAccessException e) {
            return false;
        }
    }

    public void setWaitingFoundMRTD() {
        waitingFoundMRTD = true;
    }

    // Start reading the RF receiver after a passport.
    public void startProxcardRead()
    {
        if(!readingProxcard) {
            // Start read.
            try {
                mPritanexProxcard.trigger(true);
            } catch (Exception e) {
                Helper.toast(mActivity, e.getMessage());
            }
            // The flag is set even when trigger throws, so a later stopProxcardRead still tries to
            // turn the trigger off.
            readingProxcard = true;
        }
    }

    private void stopProxcardRead()
    {
        if (readingProxcard) {
            try {
                mPritanexProxcard.trigger(false);
            } catch (Exception e) {
                Helper.toast(mActivity, e.getMessage());
            }
            // Cleared even if trigger(false) fails, so the next button press can trigger again.
            readingProxcard = false;
        }
    }

    // Reads the passport chip using the last known MRZ data and, if successful,
    // sends the face image to the JavaScript controller.
    private void startMRTDRead()
    {
        if(!readingMRTD) {
            // Both null and empty count as "no key", since setMRZ clears to null while the field
            // starts out empty.
            if (lastMRZTrack == null || lastMRZTrack.length() <= 0) {
                Helper.alert(mActivity, "Attention", "Please scan a passport first using the MRZ reader or set the key manually.", null);
                return;
            }
            // Set before the read so a second card event during this blocking call does not start
            // another read. It is cleared after hideMask on every path, because all exceptions are
            // caught above.
            readingMRTD = true;
            ((WebActivity)mActivity).showMask("Reading NFC chip");
            try {
                // 0x0102 is passed through to the library unchanged. The result is handled on this
                // same thread, so the mask stays up until decoding finishes.
                handleImageTLVFromPritanex(PritanexMRTD.getDataFromMRZ(lastMRZTrack, 0x0102));
            } catch (PritanexIOException e) {
                Helper.alert(mActivity, "Attention", "BAC authentication failed. Try swiping the passport.", null);
            } catch (PritanexNotConnectedException e) {
                Helper.alert(mActivity, "Attention", "Pritanex device not connected.", null);
            } catch (PritanexFunctionNotSupportedException e) {
                Helper.alert(mActivity, "Attention", "Pritanex device does not support this function.", null);
            } catch (PritanexBusyException e) {
                Helper.alert(mActivity, "Attention", "Pritanex device is busy. Try again or try reconnecting device.", null);
            } catch (PritanexProxcardNoCardInFieldException e) {
                Helper.alert(mActivity, "Attention", "Passport chip lost.", null);
            } catch (PritanexNoExclusiveAccessException e) {
                Helper.alert(mActivity, "Attention", "App does not have exclusive access. Try reconnecting device.", null);
            } catch (IllegalArgumentException e) {
                Helper.alert(mActivity, "Attention", "Bad BAC authentication provided. Try swiping the passport.", null);
            } catch (Exception e) {
                Helper.alert(mActivity, "Attention", String.format("Passport decoding failed (%s)", e.getMessage()), null);
            }
            ((WebActivity)mActivity).hideMask();
            readingMRTD = false;
        }
    }

    // Method for handling the image TLV data given by Pritanex. When done, it decodes the face
    // image, encodes it as a Base64 JPEG string and passes the result to the JavaScript.
    private void handleImageTLVFromPritanex(PritanexBerTlv mrtdData)
    {
        // Tag 0x7F2E is tried first, then 0x5F2E. If neither is present the user is alerted and
        // nothing is sent to JavaScript.
        PritanexBerTlv image = mrtdData.findObjectByTag((short) 0x7F2E);
        if (image == null) {
            image = mrtdData.findObjectByTag((short) 0x5F2E);
        }
        if (image == null) {
            Helper.alert(mActivity, "Attention", "Could not read biometric data from the passport.", null);
            return;
        }
        byte[] data = image.getPrimitiveValue();

        int faceImageSize = Helper.getInt(data, 14, 18);
        // Layout as read here: the image block length is the 4-byte value at offset 14, and the
        // count at 18 adds 8 bytes per entry before a further 20-byte header. With a count of 2,
        // the image starts at 26 + 16 + 20 = 62.
        int faceImageOffset = 26 + Helper.getShort(data, 18, 20) * 8 + 20;
        // The end is clamped to data.length so a declared size larger than the data only shortens
        // the copy. An offset past the end still throws from copyOfRange, and startMRTDRead
        // reports it as a decoding failure.
        BitmapImageFactory factory = BitmapImageFactory.get(Arrays.copyOfRange(data, faceImageOffset, Math.min(faceImageOffset + faceImageSize, data.length)));
        if (factory == null) {
            Helper.alert(mActivity, "Attention", "Image decoding failed", null);
            return;
        }
        Bitmap bitmap = factory.getImage();

        // Encoded at JPEG quality 100. Base64 output contains no single quote, so it fits inside
        // the quoted argument.
        mJSInterface.sendJSEvent(String.format("FaceResult('%s');", Helper.bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 100)));
    }

    private void checkWaitingFoundMRTD() {
        if (waitingFoundMRTD) {
            // Cleared before sending, so the event fires once for each setWaitingFoundMRTD call
            // whether the scan finds a card, times out or stops.
            waitingFoundMRTD = false;
            mJSInterface.sendJSEvent("NativeEvent('NFCPassport')");
        }
    }

    /* =============== *\
             EVENTS
    \* =============== */

    // Code to be run when Pritanex has been connected with mActivity.
    @Override
    public void pritanexConnectedEvent()
    {
        mJSInterface.sendJSEvent("GrabbaStart();");
        // Preferences are applied on every connection, not once. Missing config keys fall back to
        // off, 5000 ms timeouts and 0.
        initializePritanex();
    }

    // Code to be run when Pritanex has disconnected with mActivity.
    @Override
    public void pritanexDisconnectedEvent()
    {
        mJSInterface.sendJSEvent("GrabbaStop();");
    }

    // Code to be run when we have scanned a barcode.
    @Override
    public void barcodeScannedEvent(String data, int type)
    {
        // The scanned text is JSON-quoted so quotes in barcode data cannot break the generated
        // script. The index is sent both as a number and as its symbology name.
        mJSInterface.sendJSEvent(String.format("App_BarCodeEvent('%d', '%s', %s);", type, PritanexBarcodeSymbology.getSymbologyStringFromIndex(type), JSONObject.quote(data)));
    }

    // Code to be run when we have scanned a magnetic stripe card.
    @Override
    public void magstripeReadEvent(byte[] track1Array, byte[] track2Array, byte[] track3Array)
    {
        // Convert the three tracks to strings.
        String firstTrack = "";
        String secondTrack = "";
        String thirdTrack = "";

        if(track1Array != null) {
            firstTrack = new String(track1Array);
        }

        if(track2Array != null) {
            secondTrack = new String(track2Array);
        }

        if(track3Array != null) {
            thirdTrack = new String(track3Array);
        }

        MXPCreditCard wCreditCard = null;
        // Track 1 wins when both are present. Track 3 is never parsed and is only passed along
        // raw.
        if (firstTrack.length() > 0) {
            // Prefer the first track, it carries more data.
            wCreditCard = new MXPCreditCard(firstTrack, 1);
        } else if(secondTrack.length() > 0) {
            wCreditCard = new MXPCreditCard(secondTrack, 2);
        } else {
            Helper.alert(mActivity, "Magstripe Error", "Unable to read card (Track 1 and 2 information is empty)", null);
        }

        if(wCreditCard != null) {
            // Send the raw tracks and the parsed card data to the JavaScript App_MagCardEvent.
            mJSInterface.sendJSEvent(String.format("App_MagCardEvent(%s, %s, %s, %s, %s, %s);",
                    JSONObject.quote(firstTrack), JSONObject.quote(secondTrack), JSONObject.quote(thirdTrack),
                    JSONObject.quote(wCreditCard.cardName), JSONObject.quote(wCreditCard.cardNumber),
                    JSONObject.quote(wCreditCard.cardExpDate)));
        }
    }

    @Override
    public void magstripeRawReadEvent(byte[] track1raw, byte[] track2raw, byte[] track3raw) {}

    // Code to be run when we have scanned and read a passport.
    @Override
    public void passportReadEvent(String mrzStr)
    {
        // Remember the MRZ data and pass it in to the controller.
        lastMRZTrack = mrzStr;

        // Create a JSON object and add the data.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "Unknown");
            jsonObject.put("code", mrzStr);
            // The timestamp uses the device's default time zone in the format set on dateFormat.
            jsonObject.put("timestamp", dateFormat.format(new Date()));

            mJSInterface.sendJSEvent(String.format("BluetoothOcrResult(%s);", jsonObject.toString()));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Code to be run when we have scanned an external card.
    @Override
    public void proxcardScannedEvent(byte[] uid, int type)
    {
        // Order matters. The RF scan is stopped first, then JavaScript hears about the pending
        // passport event, then the chip is read with the last MRZ key.
        stopProxcardRead();
        checkWaitingFoundMRTD();
        startMRTDRead();
    }

    // Code to be run when Pritanex's right button has been pressed.
    @Override
    public void pritanexRightButtonEvent(boolean pressed)
    {
        // Start the RF read while the button is pressed, stop it on release.
        if (pressed)
            startProxcardRead();
        else
            stopProxcardRead();
    }

    @Override
    public void progressUpdate(int percentage) {}

    @Override
    public void pritanexLeftButtonEvent(boolean pressed) {}

    @Override
    public void barcodeScanningStopped() {}

    @Override
    public void barcodeTimeoutEvent() {}

    @Override
    public void barcodeTriggeredEvent() {}

    @Override
    public void proxcardScanTimeoutEvent()
    {
        // A timeout also releases the waiting flag, so JavaScript is notified even when no card
        // was found.
        checkWaitingFoundMRTD();
    }

    @Override
    public void proxcardScanTriggerEvent() {}

    @Override
    public void proxcardScanningStopped()
    {
        checkWaitingFoundMRTD();
    }

}
