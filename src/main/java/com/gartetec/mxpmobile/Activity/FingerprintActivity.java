package com.gartetec.mxpmobile.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Util.Constants;
import com.gartetec.mxpmobile.Util.FingerprintHandler;

/**
 * Asks for a fingerprint and returns the outcome to WebActivity (request 2) as RESULT_OK with the
 * authentication flag and message; FingerprintHandler drives the text and calls finishAuthentication.
 */
public class FingerprintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // Without hardware or an enrolled finger the activity ends at once with the flag false.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            finishAuthentication(false, "Fingerprint hardware not available");
            return;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            finishAuthentication(false, "No fingerprint enrolled");
            return;
        }
        // No CryptoObject: nothing reads the authentication result's cipher, and authenticate
        // takes null when none is required.
        new FingerprintHandler(this).startAuth(fingerprintManager, null);
    }

    public void finishAuthentication(boolean authenticated, String message) {
        Intent intent = new Intent();
        intent.putExtra(Constants.ACTIVITY_RESULT_FINGERPRINT, authenticated);
        intent.putExtra(Constants.ACTIVITY_RESULT_FINGERPRINT_MESSAGE, message);
        // RESULT_OK even on failure: the caller has to read the flag extra, not the result code.
        setResult(RESULT_OK, intent);
        finish();
    }
}
