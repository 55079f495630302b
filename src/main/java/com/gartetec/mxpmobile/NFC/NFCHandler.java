/*
 * Routes NFC tag intents for one activity to a passport, credit-card or generic tag reader, and
 * all three share one delegate for progress, results and errors. The activity calls enable and
 * disable to start and stop foreground dispatch, and passes each new intent to onNewIntent.
 * handleNFC then picks a reader by the current mode, and falls back to the default mode while the
 * current one is OFF. A pending write command makes tag handling run even when no mode is set.
 */
package com.gartetec.mxpmobile.NFC;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.provider.Settings;

import com.gartetec.mxpmobile.CreditCard.CreditCardNFC;
import com.gartetec.mxpmobile.Passport.PassportNFC;
import com.gartetec.mxpmobile.Util.Helper;

import org.json.JSONArray;

public class NFCHandler {

    private final Activity activity;
    private final NfcAdapter mAdapter;
    private final NFCHandlerDelegate delegate;
    private final PendingIntent pendingIntent;
    private final IntentFilter[] mFilters;
    private final String[][] mTechLists;
    public PassportNFC passportNFC;
    public TagNFC tagNFC;
    private NFCMode defaultMode = NFCMode.OFF;
    private NFCMode mode = NFCMode.OFF;
    private final CreditCardNFC creditCardNFC;

    /**
     * The three readers are built before the adapter lookup. mAdapter is null on a device without
     * NFC, and every adapter call below checks for that.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public NFCHandler(Activity activity, NFCHandlerDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
        passportNFC = new PassportNFC(delegate);
        creditCardNFC = new CreditCardNFC(delegate);
        tagNFC = new TagNFC(delegate);

        this.mAdapter = NfcAdapter.getDefaultAdapter(activity);
        // Relaunches this same activity with SINGLE_TOP, so a discovered tag arrives through
        // onNewIntent instead of starting a new instance. From Android 12 the intent must be
        // mutable so the system can add the tag extras.
        this.pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        this.mFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
        };

        // Each inner array holds one technology, so a tag matches if it supports any one of them.
        this.mTechLists = new String[][] {
                new String[] { IsoDep.class.getName() },
                new String[] { NfcA.class.getName() },
                new String[] { NfcB.class.getName() },
                new String[] { NfcF.class.getName() },
                new String[] { NfcV.class.getName() },
                new String[] { Ndef.class.getName() },
                new String[] { NdefFormatable.class.getName() },
                new String[] { MifareClassic.class.getName() },
                new String[] { MifareUltralight.class.getName() },
        };
    }

    /**
     * When a non-OFF mode is asked for while NFC is off or absent, an alert offers to open
     * wireless settings, but the mode is stored either way.
     */
    public void setMode(NFCMode mode) {
        if (mode != NFCMode.OFF && !isNFCOn()) {
            Helper.alert(activity, "Attention", "Please enable NFC through settings. Press OK to go to settings.", () -> {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                activity.startActivity(intent);
            });
        }
        this.mode = mode;
    }

    public void setNextWriteCommand(JSONArray writeCommand) {
        this.tagNFC.setNextWriteCommand(writeCommand);
    }

    public void disable() {
        if (this.mAdapter != null) {
            this.mAdapter.disableForegroundDispatch(this.activity);
        }
    }

    /**
     * Android allows foreground dispatch only while the activity is in the foreground, so enable
     * and disable pair with resume and pause.
     */
    public void enable() {
        if (this.mAdapter != null) {
            this.mAdapter.enableForegroundDispatch(this.activity, this.pendingIntent, this.mFilters, this.mTechLists);
        }
    }

    private boolean isNFCOn() {
        return this.mAdapter != null && this.mAdapter.isEnabled();
    }

    public void onNewIntent(Intent intent) {
        
        // Only tag-discovered and tech-discovered actions go on; any other intent delivered to the
        // activity is ignored here.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            handleNFC(intent);
        }
    }

    private void handleNFC(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            this.delegate.nfcError("No Tag Present");
            return;
        }

        // For example, mode OFF with default TAG is handled as TAG, while mode PASSPORT wins over
        // any default.
        NFCMode handlerMode = this.mode == NFCMode.OFF ? this.defaultMode : this.mode;

        switch (handlerMode) {
            case PASSPORT:
                this.passportNFC.handlePassportNFC(tag);
                break;
            case CREDIT_CARD:
                this.creditCardNFC.handleCreditCardNFC(tag);
                break;
            case TAG:
                this.tagNFC.handleTag(tag);
                break;
            case SERIAL:
                this.tagNFC.handleSerial(tag);
                break;
            // Reached only when both modes are OFF. A queued write still goes to handleTag;
            // otherwise the delegate gets an error.
            default:
                if (this.tagNFC.hasNextWriteCommand()) {
                    this.tagNFC.handleTag(tag);
                    break;
                }
                this.delegate.nfcError("No NFC Mode Selected");
        }
    }

    public void setDefaultMode(NFCMode defaultMode) {
        this.defaultMode = defaultMode;
    }

    public interface NFCHandlerDelegate {
        void nfcStart();
        void nfcProgress(String message);
        void nfcEnd();
        void nfcResult(NFCResultType resultType, Object resultObject);
        void nfcError(String error);
    }

    public enum NFCMode {
        OFF,
        TAG,
        PASSPORT,
        CREDIT_CARD,
        SERIAL
    }

    public enum NFCResultType {
        CREDIT_CARD,
        CREDIT_CARD_NUMBER,
        PASSPORT,
        PASSPORT_MRZ,
        PASSPORT_IMAGE,
        TAG
    }
}
