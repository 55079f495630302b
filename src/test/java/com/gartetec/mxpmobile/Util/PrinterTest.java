/*
 * Covers the page's print requests. Bluetooth receipts reach Printooth's printer, whose recorded
 * byte jobs are compared with RECEIPT. PDF printing loads the URL in a separate WebView and, once
 * that page finishes, hands a job to PrintManager. Two shadows keep what happens: Views records
 * each WebView that loads a URL, and Spooler records print job names. When no printer is paired,
 * the app opens ScanningActivity for result with request code 5; pick runs that screen, taps the
 * first device and returns its result. The shadows' static lists persist across tests, so the PDF
 * test clears them before use.
 */
package com.gartetec.mxpmobile.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.ui.ScanningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J18: receipts on a Bluetooth printer (played by the Printooth stand-in) and PDF printing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterTest.Views.class, PrinterTest.Spooler.class})
public class PrinterTest {
    /** ScriptRecorder that also keeps each WebView loading a URL, so the hidden one's page load can be played. */
    @Implements(WebView.class)
    public static class Views extends ScriptRecorder {
        /**
         * Static and filled in load order; after a clear, index 0 is the first WebView that loaded
         * a URL.
         */
        static final List<WebView> loaded = new ArrayList<>();
        /**
         * Robolectric injects the WebView that this shadow instance belongs to.
         */
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so the shadow still records the URL for
            // getLastLoadedUrl.
            loaded.add(real);
            super.loadUrl(url);
        }
    }

    /** The print spooler behind PrintManager: keeps the name of each job handed to it. */
    @Implements(PrintManager.class)
    public static class Spooler {
        static final List<String> jobs = new ArrayList<>();

        /**
         * Records the name and returns no PrintJob.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    /** linesBefore 3 (ESC d 3), an 8x1 image of alternating black and white pixels, linesAfter 1 (+2 feeds). */
    private static final byte[] RECEIPT = {0x1b, 0x64, 3, 0x1d, 0x76, 0x30, 0, 1, 0, 1, 0, (byte) 0xaa, '\n', '\n', '\n'};

    // Eight pixels alternate black at even x and white at odd x, matching RECEIPT's image bytes.
    // PNG is lossless, so the quality of 100 has no effect. NO_WRAP keeps line breaks out of the
    // JSON string.
    private static String receipt() {
        Bitmap bitmap = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, x % 2 == 0 ? 0xff000000 : 0xffffffff);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        return "{\"bluetooth\":true,\"image\":\"" + image + "\",\"linesBefore\":3,\"linesAfter\":1}";
    }

    /** The app started with one bonded receipt printer and none paired in Printooth. */
    private static WebActivity start() throws Exception {
        // The printer is made known to the adapter only as a bonded device; no Printooth pairing
        // exists yet.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("MPT-II");
        WebActivity web = AppRun.start("", "1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        return web;
    }

    /** The printer picking screen the app opened since the last look (request 5), or null. */
    private static ShadowActivity.IntentForResult scanningScreen(WebActivity web) {
        // Drains every activity started for result until a ScanningActivity turns up, discarding
        // the others. Because entries are consumed, a later call sees only screens opened after
        // this one, and null means none was opened.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(web).getNextStartedActivityForResult()) != null; ) {
            if (ScanningActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                assertEquals(5, started.requestCode);
                return started;
            }
        }
        return null;
    }

    /** The user taps the printer on the picking screen; its result goes back to the app. */
    private static void pick(WebActivity web, ShadowActivity.IntentForResult screen) {
        // Builds the real picking screen from the app's intent and clicks position 0 of the list,
        // the content view's first child.
        Activity scanning = Robolectric.buildActivity(ScanningActivity.class, screen.intent).setup().get();
        ((ListView) ((ViewGroup) scanning.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // Hands the screen's result code and data to the app, as onActivityResult would.
        shadowOf(web).receiveResult(screen.intent, shadowOf(scanning).getResultCode(), shadowOf(scanning).getResultIntent());
        // Lets the app finish any work it posted in response to the result.
        AppRun.idle();
    }

    private static List<byte[]> printed() {
        return Printooth.INSTANCE.printer().getJobs();
    }

    @Test
    public void printsReceiptOnPairedPrinter() throws Exception {
        WebActivity web = start();
        // bluetoothPair only opens the picking screen; pick pairs the printer chosen there.
        AppRun.js(web, "print", "{\"bluetoothPair\":true}");
        pick(web, scanningScreen(web));

        AppRun.js(web, "print", receipt());
        // Once a printer is paired, a receipt prints without opening the picker again.
        assertNull(scanningScreen(web));
        assertEquals(1, printed().size());
        assertArrayEquals(RECEIPT, printed().get(0));
        assertTrue(AppRun.scripts().contains("try{NativeEvent('print', {type: 'success', message: 'Print order sent successfully.'})}catch(e){console.log(e)}"));
    }

    @Test
    public void printsPdfThroughPrintManager() throws Exception {
        WebActivity web = AppRun.start("", "1");
        Views.loaded.clear();
        Spooler.jobs.clear();
        // The page's URL is passed to the hidden WebView as is.
        AppRun.js(web, "printPdf", "{\"url\":\"http://127.0.0.1:1/receipt.pdf\"}");
        WebView hidden = Views.loaded.get(0);
        // The PDF loads in a separate WebView, not the page's VWeb.
        assertNotSame(web.VWeb, hidden);
        assertEquals("http://127.0.0.1:1/receipt.pdf", shadowOf(hidden).getLastLoadedUrl());
        // Nothing is spooled while the PDF page is still loading.
        assertTrue(Spooler.jobs.isEmpty());

        // Calling onPageFinished on the client the app installed plays the page finishing its
        // load.
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "http://127.0.0.1:1/receipt.pdf");
        AppRun.idle();
        assertEquals(1, Spooler.jobs.size());
        // The job name is "MXP Mobile " followed by digits.
        assertTrue(Spooler.jobs.get(0).matches("MXP Mobile \\d+"));
    }

    @Test
    public void queuedJobsPrintOncePrinterIsPicked() throws Exception {
        WebActivity web = start();
        // Picking cancelled: the queued job is dropped.
        AppRun.js(web, "print", receipt());
        ShadowActivity.IntentForResult screen = scanningScreen(web);
        // A cancelled result carries no data intent.
        shadowOf(web).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        AppRun.idle();

        // Two jobs while one picking screen is open: both print once a printer is picked.
        AppRun.js(web, "print", receipt());
        screen = scanningScreen(web);
        // A second print while the screen is open queues its job without opening another screen.
        AppRun.js(web, "print", receipt());
        assertNull(scanningScreen(web));
        pick(web, screen);
        // Exactly two jobs print, so the job dropped on cancel is not among them.
        assertEquals(2, printed().size());
        assertArrayEquals(RECEIPT, printed().get(1));
    }

    @Test
    public void unpairedPrinterIsPickedAgain() throws Exception {
        WebActivity web = start();
        AppRun.js(web, "print", "{\"bluetoothPair\":true}");
        pick(web, scanningScreen(web));

        // After unpairing, the next receipt opens the picker again and prints nothing.
        AppRun.js(web, "print", "{\"bluetoothUnpair\":true}");
        AppRun.js(web, "print", receipt());
        assertNotNull(scanningScreen(web));
        assertTrue(printed().isEmpty());
    }
}
