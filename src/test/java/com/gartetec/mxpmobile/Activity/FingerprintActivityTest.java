/*
 * Drives the page's fingerprint request from WebActivity through FingerprintActivity and back,
 * using Robolectric's fingerprint shadow in place of the sensor. Each case triggers the request,
 * makes the shadow succeed or fail, then hands the finished screen's result to WebActivity and
 * reads the script the app last sent to the page.
 */
package com.gartetec.mxpmobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.ScriptRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

/** J31: authenticateWithTouchID through FingerprintActivity (request 2), the sensor played by Robolectric's shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class FingerprintActivityTest {
    private WebActivity web;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        // Draining the started-activity queue here means the first one read in authenticate is the
        // fingerprint request.
        web = AppRun.start("", "1");
        // The launcher's start of WebActivity is on the record too.
        while (shadowOf(web).getNextStartedActivityForResult() != null) {
        }
        // The shadow is taken from the app's own FingerprintManager so FingerprintActivity sees
        // what the tests set.
        sensor = Shadow.extract(AppRun.app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // A detected sensor with one enrolled finger is the baseline;
        // missingFingerOrSensorIsReported removes each in turn.
        sensor.setDefaultFingerprints(1);
    }

    /** The page asks; FingerprintActivity opens and the sensor acts; its result goes back to WebActivity. */
    private FingerprintActivity authenticate(Runnable finger) {
        AppRun.js(web, "authenticateWithTouchID", "{}");
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        // setup takes the screen through create, start and resume before the finger acts.
        FingerprintActivity screen = Robolectric.buildActivity(FingerprintActivity.class, started.intent).setup().get();
        finger.run();
        AppRun.later(1000);
        // A screen still open, as after three failures, is returned without delivering any result.
        if (screen.isFinishing()) {
            // Delivers the result as onActivityResult would, since Robolectric does not route it
            // back by itself.
            shadowOf(web).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            AppRun.idle();
        }
        return screen;
    }

    @Test
    public void authenticateWithTouchIdSendsSuccess() {
        authenticate(sensor::authenticationSucceeds);
        assertEquals("try{App_AuthenticateEvent({message: \"Authentication Successful\", status: true});}catch(e){console.log(e)}", AppRun.lastScript());
    }

    @Test
    public void wrongFingerFailsAfterFourTries() {
        FingerprintActivity screen = authenticate(() -> {
            // Three failures leave one try, as the message checks; the fourth at the next step
            // finishes the screen.
            for (int i = 0; i < 3; i++) {
                sensor.authenticationFails();
            }
        });
        assertFalse(screen.isFinishing());
        assertEquals("Fingerprint Authentication Failed.\n(1 tries left)", ((TextView) screen.findViewById(R.id.errorText)).getText().toString());
        sensor.authenticationFails();
        assertTrue(screen.isFinishing());
        // This path is taken by hand because authenticate returned before the screen finished.
        shadowOf(web).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.idle();
        assertEquals("try{App_AuthenticateEvent({message: \"Authentication Unsuccessful\", status: false});}catch(e){console.log(e)}", AppRun.lastScript());
    }

    @Test
    public void missingFingerOrSensorIsReported() {
        // Fingers are removed first and hardware second, so each message is checked alone; each
        // authenticate call expects a new request.
        sensor.setHasEnrolledFingerprints(false);
        authenticate(() -> { });
        assertEquals("try{App_AuthenticateEvent({message: \"No fingerprint enrolled\", status: false});}catch(e){console.log(e)}", AppRun.lastScript());
        sensor.setIsHardwareDetected(false);
        authenticate(() -> { });
        assertEquals("try{App_AuthenticateEvent({message: \"Fingerprint hardware not available\", status: false});}catch(e){console.log(e)}", AppRun.lastScript());
    }
}
