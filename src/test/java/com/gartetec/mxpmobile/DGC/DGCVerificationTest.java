/*
 * Builds signers with Dcc, loads a trust list holding a valid and an expired one through the
 * CovidQRUpdateData request, then gives QR texts straight to DGCVerification and parses the object
 * the last evaluated script carried. An expired signer still yields data, flagged expired; an
 * unlisted signer and a broken signature each yield their own error text.
 */
package com.gartetec.mxpmobile.DGC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.ScriptRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The certificate checks behind CovidQRRecognize: each failing DCC gets its own answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class DGCVerificationTest {
    /** The CovidQR event's argument the page got for the QR text. */
    private static JSONObject check(WebActivity web, String qr) throws Exception {
        // decodeQrCode is called directly, not through the bridge; idle runs what it posted to the
        // main thread.
        DGCVerification.GetInstance(web).decodeQrCode(qr);
        AppRun.idle();
        List<String> scripts = AppRun.scripts();
        String last = scripts.get(scripts.size() - 1);
        // Cuts the argument object from "{type" to just before ")}catch"; org.json's parser also
        // accepts unquoted keys.
        return new JSONObject(last.substring(last.indexOf("{type"), last.lastIndexOf(")}catch")));
    }

    @Test
    public void expiredUnknownAndBrokenCertificates() throws Exception {
        Dcc valid = new Dcc(false), expired = new Dcc(true);
        WebActivity web = AppRun.start("", "1");
        AppRun.js(web, "CovidQRUpdateData", Dcc.updateData(valid, expired));

        JSONObject old = check(web, expired.sign(false));
        assertEquals("data", old.getString("type"));
        assertTrue(old.getJSONObject("result").getBoolean("expired"));

        // A new Dcc has a kid missing from the trust list.
        JSONObject unknown = check(web, new Dcc(false).sign(false));
        assertEquals("error", unknown.getString("type"));
        assertEquals("QR code could not be verified. Public keys are missing.", unknown.getString("result"));

        // A listed signer, but one byte of the signature is flipped.
        JSONObject broken = check(web, valid.sign(true));
        assertEquals("error", broken.getString("type"));
        assertTrue(broken.getString("result").startsWith("QR code could not be verified. Public key is missing. ("));
    }
}
