package com.gartetec.mxpmobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.gartetec.mxpmobile.Util.Constants;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/** J3: the web container. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class WebActivityTest {

    /**
     * A GET with no gesture and no headers; only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(String description) {
        return new WebResourceError() {
            // The code is fixed; the tests check only the description.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return description; }
        };
    }

    private static WebViewClient client(WebActivity web) {
        // The client the activity installed on its WebView, called directly to play the load
        // events.
        return ((ShadowWebView) shadowOf(web.VWeb)).getWebViewClient();
    }

    private static int reloads(WebActivity web) {
        return ((ShadowWebView) shadowOf(web.VWeb)).getReloadInvocations();
    }

    private static String lastDialog() {
        // String.valueOf turns a dialog without a message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppRun.idle();
    }

    @Test
    public void urlIsCheckedAndGetsHttp() throws Exception {
        WebActivity web = AppRun.start("example.test/app", "0");
        assertEquals("http://example.test/app", shadowOf(web.VWeb).getLastLoadedUrl());

        web = AppRun.start("not a url", "0");
        // Text that is not a URL loads nothing; OK on the dialog ends the activity.
        assertNull(shadowOf(web.VWeb).getLastLoadedUrl());
        assertEquals("Please check the URL and contact the IT department.", lastDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(web.isFinishing());
    }

    @Test
    public void permissionsAreAskedAndARefusalLeadsToSettings() throws Exception {
        AppRun.settings("", "1");
        Intent intent = new Intent(AppRun.app(), WebActivity.class);
        // Built without grantAll, so the activity asks for permissions itself.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        String[] asked = shadowOf(web).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // A single denied result is enough for the dialog leading to the app's settings page.
        web.onRequestPermissionsResult(shadowOf(web).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
    }

    @Test
    public void loadErrorsReloadOnceThenAskAndHttpErrorsClearTheCache() throws Exception {
        WebActivity web = AppRun.start("http://example.test/", "0");
        WebViewClient client = client(web);

        // main frame: a dialog whose Reload reloads
        client.onPageStarted(web.VWeb, "http://example.test/", null);
        // A main-frame error shows a dialog; only its Reload button reloads.
        client.onReceivedError(web.VWeb, request("http://example.test/", true), error("net::ERR_CONNECTION_REFUSED"));
        AppRun.idle();
        assertTrue(lastDialog().contains("net::ERR_CONNECTION_REFUSED"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, reloads(web));

        // a failed script: one silent reload, then a dialog
        for (int attempt = 0; attempt < 2; attempt++) {
            // The first failed sub-resource reloads silently and the second shows a dialog: 1
            // reload from the dialog above plus 1 silent makes 2.
            client.onPageStarted(web.VWeb, "http://example.test/", null);
            client.onReceivedError(web.VWeb, request("http://example.test/app.js", false), error("timeout"));
            client.onPageFinished(web.VWeb, "http://example.test/");
            AppRun.idle();
        }
        assertEquals(2, reloads(web));
        // The dialog names the error and the path of the failed resource.
        assertTrue(lastDialog().contains("timeout /app.js"));

        // an HTTP error: the cache is cleared before the reload
        File cached = new File(web.getCacheDir(), "page.css");
        // The cache directory belongs to the app, so the next activity sees this file.
        assertTrue(cached.createNewFile());
        // A new activity, so the reload count starts again at zero.
        web = AppRun.start("http://example.test/", "0");
        client = client(web);
        client.onPageStarted(web.VWeb, "http://example.test/", null);
        client.onReceivedHttpError(web.VWeb, request("http://example.test/app.css", false), new WebResourceResponse("text/css", "utf-8", 500, "Server Error", null, null));
        client.onPageFinished(web.VWeb, "http://example.test/");
        AppRun.idle();
        // HTTP 500 on a sub-resource deletes cached files, then reloads once.
        assertFalse(cached.exists());
        assertEquals(1, reloads(web));
    }

    @Test
    public void securePagesLoadNoPlainHttpContent() throws Exception {
        WebActivity web = AppRun.start("https://example.test/", "0");
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.VWeb.getSettings().getMixedContentMode());
    }

    @Test
    public void sslWarningIsRememberedOnceTrusted() throws Exception {
        WebActivity web = AppRun.start("https://example.test/", "0");
        SslCertificate certificate = certificate();
        // Arrays, so the anonymous handler can count its calls.
        int[] proceeded = {0};
        int[] cancelled = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0]++; }
            @Override public void cancel() { cancelled[0]++; }
        };

        client(web).onReceivedSslError(web.VWeb, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://example.test/"));
        AppRun.idle();
        // Refusing cancels the load and says so in a toast.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, cancelled[0]);
        assertEquals("SSL Certificate Denied", ShadowToast.getTextOfLatestToast());

        client(web).onReceivedSslError(web.VWeb, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://example.test/"));
        AppRun.idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, proceeded[0]);

        // Reset, so the absence of a new dialog can be checked.
        ShadowAlertDialog.reset();
        client(web).onReceivedSslError(web.VWeb, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://example.test/"));
        AppRun.idle();
        // The certificate trusted above proceeds without a dialog.
        assertEquals(2, proceeded[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The earlier dialog shows trust was given by a person, not by default.
        assertTrue(warning != null);

        // another certificate with the same names and dates is asked about again
        client(web).onReceivedSslError(web.VWeb, handler, new SslError(SslError.SSL_UNTRUSTED, certificate(), "https://example.test/"));
        AppRun.idle();
        // A new key alone is enough to ask again.
        assertEquals(2, proceeded[0]);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A self-signed certificate for example.test, each with its own key. */
    private static SslCertificate certificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        // Serial, names and dates are fixed, so two calls differ only in the key.
        builder.setSerialNumber(BigInteger.ONE);
        builder.setIssuerDN(new X500Principal("CN=Test CA"));
        builder.setSubjectDN(new X500Principal("CN=example.test"));
        builder.setNotBefore(new Date(0));
        builder.setNotAfter(new Date(4102444800000L));
        builder.setPublicKey(keys.getPublic());
        builder.setSignatureAlgorithm("SHA256withECDSA");
        return new SslCertificate(builder.generate(keys.getPrivate()));
    }

    @Test
    public void pageRequestsAndButtons() throws Exception {
        WebActivity web = AppRun.start("", "1");

        // Back is passed to the page as a script call.
        web.onBackPressed();
        AppRun.idle();
        assertTrue(AppRun.scripts().contains("try{NativeEvent('BackButton');}catch(e){console.log(e)}"));

        AppRun.js(web, "reload", "");
        assertEquals(1, reloads(web));

        // Each of these only shows a toast.
        for (String type : new String[]{"barcodeSettings", "lineaCapabilities", "custombeep"}) {
            ShadowToast.reset();
            AppRun.js(web, type, "");
            assertEquals("Functionality not supported yet", ShadowToast.getTextOfLatestToast());
        }

        File cached = new File(web.getCacheDir(), "cached.js");
        assertTrue(cached.createNewFile());
        AppRun.js(web, "ClearCache", "");
        // ClearCache deletes files in the app's cache directory.
        assertFalse(cached.exists());

        // file chooser: request 7, the picked file goes back to the page
        Uri[][] chosen = {null};
        ((ShadowWebView) shadowOf(web.VWeb)).getWebChromeClient().onShowFileChooser(web.VWeb, uris -> chosen[0] = uris, null);
        Intent picker = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(web).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/photo.jpg")));
        assertEquals("content://files/photo.jpg", chosen[0][0].toString());

        AppRun.js(web, "OpenSettings", "");
        assertEquals(PreferencesActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // Opening the settings screen ends the web activity.
        assertTrue(web.isFinishing());
    }

    @Test
    public void exitApplicationGoesBackToTheList() throws Exception {
        WebActivity web = AppRun.start("", "1");
        AppRun.js(web, "exitApplication", "");
        // In mode "1" exit just finishes.
        assertTrue(web.isFinishing());

        AppRun.settings("", "2");
        // Opened with a URL extra, as from the list in developer mode.
        Intent intent = new Intent(AppRun.app(), WebActivity.class).putExtra("com.gartetec.mxpmobile.url", Constants.HTTP_DATA_FILE);
        web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        AppRun.js(web, "exitApplication", "");
        // Here exit starts the list screen again.
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsFileIsImportedThroughTheDocumentPicker() throws Exception {
        File documents = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS);
        assertTrue(documents.mkdirs() || documents.isDirectory());
        File ini = new File(documents, Constants.START_INI_FILE);
        java.nio.file.Files.write(ini.toPath(), "setting_mode=0\nno separator\nsetting_url=example.test/start?b=c\n".getBytes());
        // the device's shared storage, where the picker starts
        shadowOf(AppRun.app().getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                new org.robolectric.shadows.StorageVolumeBuilder("primary", documents.getParentFile(), "Internal storage",
                        android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        AppRun.settings("", "1");
        AppRun.grantAll();
        org.robolectric.android.controller.ActivityController<WebActivity> controller =
                Robolectric.buildActivity(WebActivity.class, new Intent(AppRun.app(), WebActivity.class)).setup();
        WebActivity web = controller.get();
        // The positive button of the dialog shown on start opens the document picker, request 8.
        press(DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(8, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(web).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ini)));
        // The loaded URL is checked after a pause and resume, where the imported settings take
        // effect.
        controller.pause().resume();
        AppRun.idle();
        assertEquals("http://example.test/start?b=c", shadowOf(web.VWeb).getLastLoadedUrl());
        assertFalse(androidx.preference.PreferenceManager.getDefaultSharedPreferences(web).contains("no separator"));
    }

    @Test
    public void aRootedDeviceIsRefused() throws Exception {
        // Build tags "test-keys" make the device count as rooted; no WebView is created.
        org.robolectric.shadows.ShadowBuild.setTags("test-keys");
        WebActivity web = AppRun.start("", "1");
        assertNull(web.VWeb);
        assertTrue(lastDialog().contains("not allowed to run on a rooted device"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(web.isFinishing());
    }
}
