/*
 * Bridges print requests from the web page to two printing paths: Bluetooth receipt printing
 * through the Printooth library, and Android system printing of a page loaded into an off-screen
 * WebView. Print takes a JSON payload and routes it by which key it carries; Bluetooth images go
 * to BluetoothPrint, which prints at once when a printer is paired and otherwise queues the job
 * and opens the library's scanning screen. BluetoothPrinterPaired must then be called with the
 * scan result to flush or drop that queue. Printing progress and errors flow back to the page as
 * NativeEvent('print', …) JavaScript calls through JSInterface.
 */
package com.gartetec.mxpmobile.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.data.printable.ImagePrintable;
import com.mazenrashed.printooth.data.printable.Printable;
import com.mazenrashed.printooth.data.printable.RawPrintable;
import com.mazenrashed.printooth.ui.ScanningActivity;
import com.mazenrashed.printooth.utilities.PrintingCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Printer {

    private final String LOG_TAG = "MXP Mobile Printer";
    private WebActivity activity;
    private JSInterface jsInterface;
    /**
     * Stops a second scanning screen from opening while one is already open; set in
     * PairBluetoothPrinter and cleared only by BluetoothPrinterPaired.
     */
    private boolean waitingPairing = false;
    private WebView mWebView;
    /**
     * Every system print job created by createWebPrintJob is appended here.
     */
    private List<PrintJob> printJobs;
    /**
     * Bluetooth jobs requested before any printer was paired; each entry is one job's printable
     * list, printed in arrival order once pairing succeeds.
     */
    private List<ArrayList<Printable>> printData;
    /**
     * The library's error and message texts are quoted as JS string literals (JSONObject.quote).
     */
    private PrintingCallback btPrintingCallback = new PrintingCallback() {
        @Override
        public void connectingWithPrinter() {
            jsInterface.sendJSEvent("NativeEvent('print', {type: 'message', message: 'Connecting with printer.'})");
        }

        @Override
        public void printingOrderSentSuccessfully() {
            jsInterface.sendJSEvent("NativeEvent('print', {type: 'success', message: 'Print order sent successfully.'})");
        }

        @Override
        public void connectionFailed(String error) {
            // The library's error text is prefixed with "Connection failed: " before quoting, so
            // the page can tell connection errors from other errors.
            jsInterface.sendJSEvent(String.format("NativeEvent('print', {type: 'error', error: %s})", JSONObject.quote("Connection failed: " + error)));
        }

        @Override
        public void onError(String error) {
            jsInterface.sendJSEvent(String.format("NativeEvent('print', {type: 'error', error: %s})", JSONObject.quote(String.valueOf(error))));
        }

        @Override
        public void onMessage(String message) {
            jsInterface.sendJSEvent(String.format("NativeEvent('print', {type: 'message', message: %s})", JSONObject.quote(String.valueOf(message))));
        }
    };

    /**
     * Initialises Printooth with the activity, so it must run before any other method here; the
     * callback is attached now only if a printer is already paired, otherwise
     * BluetoothPrinterPaired attaches it.
     */
    public Printer(JSInterface interfaceBridge, WebActivity inActivity) {
        activity = inActivity;
        jsInterface = interfaceBridge;
        printJobs = new ArrayList<>();
        printData = new ArrayList<>();
        Printooth.INSTANCE.init(activity);
        if (Printooth.INSTANCE.hasPairedPrinter()) {
            Printooth.INSTANCE.printer().setPrintingCallback(btPrintingCallback);
        }
    }

    /**
     * One Bluetooth image job: the Base64 image is decoded to a Bitmap when the object is built,
     * along with the blank-line counts to print around it.
     */
    private static class BluetoothBase64 {
        Bitmap image;
        int linesBefore;
        int linesAfter;
        public BluetoothBase64(String data, int before, int after) {
            image = Helper.base64ToBitmap(data);
            linesBefore = before;
            linesAfter = after;
        }
    }

    /**
     * Builds the printable list for one image and either sends it to the paired printer or queues
     * it and starts pairing.
     */
    public void BluetoothPrint(BluetoothBase64 print) {
        ArrayList<Printable> printList = new ArrayList<>();
        // No raw command is added when linesBefore is zero or negative, so the image then starts
        // the job.
        if (print.linesBefore > 0) {
            // Raw command whose last byte is linesBefore cast to a byte, so only values up to 255
            // keep their meaning.
            printList.add(new RawPrintable.Builder(new byte[]{0x1b, 0x64, (byte) print.linesBefore}).build());
        }
        // Two extra lines are always added after the image; for example linesAfter 3 yields 5 new
        // lines after it.
        printList.add(new ImagePrintable.Builder(print.image).setNewLinesAfter(print.linesAfter + 2).build());
        if (Printooth.INSTANCE.hasPairedPrinter()) {
            Printooth.INSTANCE.printer().print(printList);
        }
        else {
            // Several calls made before pairing completes all queue here, while
            // PairBluetoothPrinter opens the scanner only once.
            printData.add(printList);
            PairBluetoothPrinter();
        }
    }

    /**
     * Meant to receive the scanning screen's result; on failure the queued jobs are discarded
     * rather than kept for a later pairing.
     */
    public void BluetoothPrinterPaired(boolean success) {
        waitingPairing = false;
        if (success) {
            // Attaches the callback now, because the constructor could only attach it when a
            // printer was already paired.
            Printooth.INSTANCE.printer().setPrintingCallback(btPrintingCallback);
            for (ArrayList<Printable> print : printData) {
                Printooth.INSTANCE.printer().print(print);
            }
        }
        // The queue is replaced on both outcomes, so no job is ever printed twice.
        printData = new ArrayList<>();
    }

    public void PairBluetoothPrinter() {
        if (!waitingPairing) {
            waitingPairing = true;
            // The result comes back to the activity under ACTIVITY_REQUEST_SCAN_BT_PRINTER, which
            // is expected to call BluetoothPrinterPaired.
            activity.startActivityForResult(new Intent(activity, ScanningActivity.class), Constants.ACTIVITY_REQUEST_SCAN_BT_PRINTER);
        }
    }

    public void UnpairBluetoothPrinter() {
        Printooth.INSTANCE.removeCurrentPrinter();
    }

    /**
     * A function to handle all configurations printing data
     * @param data Received print data
     */
    public void Print(JSONObject data) {
        // Keys are checked in a fixed order and only the first match is acted on, so a payload
        // carrying printLines is never treated as a Bluetooth job.
        try {
            if (data.has("printLines")) {
                JSONArray lines = data.getJSONArray("printLines");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.getJSONObject(i);

                    if (line.has("barCode")) {
                        // TODO: Handle bar code printing
                    }
                    else if (line.has("caption")) {
                        // TODO: Handle string printing
                    }
                    else if (line.has("feed")) {
                        // TODO: Handle feedline printing
                    }
                    else if (line.has("imgBase64")) {
                        // TODO: Handle image - base64 - printing.
                    }
                    else if (line.has("pdfBase64")) {
                        // TODO: Handle PDF - base64 - printing.
                    }
                    else if (line.has("pdfUrl")) {
                        // TODO: Handle PDF - online - printing.
                    }
                }
            }
            else if (data.has("feed") || data.has("wait")) {
                // TODO: Handle simple global commands
            }
            else if (data.has("bluetooth")) {
                // Missing keys fall back to an empty image string and zero lines before and after.
                BluetoothPrint(new BluetoothBase64(Helper.getArgsString(data, "image", ""), Helper.getArgsInt(data, "linesBefore", 0), Helper.getArgsInt(data, "linesAfter", 0)));
            }
            else if (data.has("bluetoothPair")) {
                PairBluetoothPrinter();
            }
            else if (data.has("bluetoothUnpair")) {
                UnpairBluetoothPrinter();
            }
        } catch (Exception e) {
            // Any parsing or printing exception is only logged, so the page receives no error
            // event for it.
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Loads the URL into a new WebView and starts a system print job once the page has finished
     * loading.
     */
    public void PrintPdf(String url, Activity activity) {
        activity.runOnUiThread(new Runnable() { //Ensure run only in UI thread.
            @Override
            public void run() {
                // Make a WebView instance and load the PDF file URL
                WebView webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        Logger.i(LOG_TAG, "Page finished loading " + url);
                        createWebPrintJob(webView, activity); // And when it finished loading, call Android.print action by making a print job.
                        mWebView = null;
                    }
                });
                webView.loadUrl(url);
                // The loading WebView is held in mWebView until onPageFinished clears it.
                mWebView = webView;
            }
        });
    }

    private void createWebPrintJob(WebView webView, Activity activity) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // The current time in milliseconds makes each job name differ between calls.
        String jobName = String.format("MXP Mobile %d", System.currentTimeMillis());
        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
        // Create a print job with name and adapter instance
        PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        // The job is kept so its state could be queried later; the shown code only adds to this
        // list.
        printJobs.add(printJob);
    }
}
