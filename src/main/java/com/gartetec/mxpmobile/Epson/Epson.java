/*
 * Drives label printing for a web page through the LWPrint SDK and reports back with JavaScript
 * events. setPrinter must run first: it turns a Bluetooth device into the SDK's
 * printer-information map. print then starts a PrintTask in the background and a timer that pushes
 * progress to the activity every second. The SDK calls back into this object, and the print end,
 * abort and suspend callbacks all go through printComplete, which may clear the processing flag,
 * stop the timer and send the outcome to the page.
 */
package com.gartetec.mxpmobile.Epson;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintConnectionStatus;
import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.Receivers.JSInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Epson implements LWPrintCallback {
    private WebActivity activity;
    private JSInterface jsInterface;
    private Map<String,String> printerInfo;

    private LWPrint print;
    private Timer timer;
    /**
     * True from the start of a job until printComplete sees it finished; while it is set, print
     * drops new requests.
     */
    private boolean processing;

    public Epson(WebActivity activity, JSInterface jsInterface) {
        this.jsInterface = jsInterface;

        this.activity = activity;

        this.print = new LWPrint(this.activity);

        this.processing = false;

        // Registers this object for the SDK's callbacks, which report each job's end through the
        // overrides below.
        this.print.setCallback(this);
    }

    public void print(JSONObject form, JSONArray data) {
        // A call made while a job is running is ignored, with no message to the page.
        if (this.processing) return;


        // printerInfo stays null until setPrinter has run; type 2 marks this error for the page.
        if (this.printerInfo == null) {
            this.jsMessage(2, "Printer not selected.");
            return;
        }

        this.processing = true;

        // The job runs on the task's background thread, so its result arrives later through the
        // callbacks, not from this call.
        new PrintTask(form, data, this.print).execute();

        // Any timer left from an earlier job is cancelled so only one progress loop runs.
        if(this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        this.timer = new Timer();

        TimerTask progressTask = new TimerTask() {
            @Override
            public void run() {
                Epson.this.updateProgress(true);
            }
        };

        // First update after one second, then every second, until printComplete cancels the timer.
        this.timer.schedule(progressTask, 1000, 1000);

    }

    /**
     * Progress is the SDK's fraction scaled to a percent, so 0.42 becomes 42; with printing false
     * it sends 0 and passes true as the second argument.
     */
    private void updateProgress(boolean printing) {
        float progress = 0.0f;
        if (printing) {
            progress = this.print.getProgressOfPrint();
        }

        this.activity.showProgress((int)(progress*100f), !printing);
    }

    private void printComplete(int status, int deviceStatus, boolean suspended) {
        int messageStatus = 0;
        // A normal end or an abort always finishes the job; a suspension finishes it only when
        // status is NoError and deviceStatus is 0. For example, a suspend with deviceStatus 18
        // leaves processing set and the timer running.
        boolean finished = (status == LWPrintConnectionStatus.NoError && deviceStatus == 0) || (!suspended);

        String message;

        if(finished) {
            this.processing = false;
            this.updateProgress(false);
            if(this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        }


        if (status == LWPrintConnectionStatus.NoError && deviceStatus == 0) {
            message = "Printing Complete.";
            messageStatus = 1;
        }
        else{
            // Device status is written as two-digit hex, so 18 appears as 12; any outcome reaching
            // this branch is sent with status 0.
            message = String.format(
                    "Printing %s. Status: %d, Device Status: %02x",
                    (suspended ? "Suspended" : "Failed"),
                    status,
                    deviceStatus
            );
        }

        // Type 1 carries a print result; status 1 means success.
        this.jsMessage(1, message, messageStatus);
    }

    /**
     * Type 0 reports the chosen device name to the page; the map is also handed to the SDK so
     * later jobs use this printer.
     */
    public void setPrinter(BluetoothDevice printer) {
        this.jsMessage(0,printer.getName());
        this.printerInfo = this.getMapFromDevice(printer);
        this.print.setPrinterInformation(this.printerInfo);
    }

    private void jsMessage(int type, String message) {
        jsMessage(type, message, 0);
    }
    private void jsMessage(int type, String message, int status) {
        // Only the message is escaped, because it sits inside single quotes in the script; type
        // and status are plain numbers.
        this.jsInterface.sendJSEvent(String.format("NativeEvent('EpsonMessage', {type: %d, message:'%s', status:%d});", type, escapeJS(message), status));
    }

    // Escapes text placed inside a single-quoted JavaScript string literal.
    private static String escapeJS(String text) {
        if (text == null) return null;
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The device name fills name, product and usbmdl, the Bluetooth address fills the serial
     * number, and host, port and device status stay empty.
     */
    private HashMap<String,String> getMapFromDevice(BluetoothDevice device) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", device.getName());
        map.put("product", device.getName());
        map.put("usbmdl", device.getName());
        map.put("host", "");
        map.put("port", "");
        map.put("type", "_pdl-datastream._bluetooth.");
        map.put("domain", "local.");
        map.put("Serial Number", device.getAddress());
        map.put("Device Class", "PRINTER");
        map.put("Device Status", "");

        return map;
    }

    @Override
    public void onChangePrintOperationPhase(LWPrint lwPrint, int phase) {
        // Only phase 4 ends a job, and it is reported as a success; every other phase is ignored.
        if(phase == 4) {
            this.printComplete(LWPrintConnectionStatus.NoError, 0, false);
        }
    }

    @Override
    public void onAbortPrintOperation(LWPrint lwPrint, int status, int deviceStatus) {
        // An abort is passed on as not suspended, so it always finishes the job.
        this.printComplete(status, deviceStatus, false);
    }

    @Override
    public void onAbortTapeFeedOperation(LWPrint lwPrint, int status, int deviceStatus) {

    }

    @Override
    public void onChangeTapeFeedOperationPhase(LWPrint lwPrint, int phase) {

    }

    @Override
    public void onSuspendPrintOperation(LWPrint lwPrint, int status, int deviceStatus) {
        this.printComplete(status, deviceStatus, true);
    }

    /**
     * Static, so it holds only the SDK object and the job's data, not the Epson instance.
     */
    private static class PrintTask extends AsyncTask<Void, Void, Void> {
        private JSONObject form;
        private JSONArray data;
        private LWPrint print;
        private Map<String,Integer> lwStatus;

        PrintTask(JSONObject form, JSONArray data, LWPrint print) {
            this.form = form;
            this.data = data;
            this.print = print;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each print creates a new task, so lwStatus is null here and the status is fetched on
            // every run.
            if(this.lwStatus == null) {
                this.lwStatus = this.print.fetchPrinterStatus();
            }

            // The tape width read from the fetched status is passed to the job so it matches the
            // loaded tape.
            int lwTapeWidth = this.print.getTapeWidthFromStatus(this.lwStatus);

            EpsonProvider provider = new EpsonProvider(this.form, this.data);

            Map<String,Object> params = new HashMap<>();
            params.put("ParameterKeyCopies", 1);
            params.put("ParameterKeyTapeCut", 0);
            params.put("ParameterKeyHalfCut", true);
            params.put("ParameterKeyPrintSpeed", false);
            params.put("ParameterKeyDensity", 0);
            params.put("ParameterKeyTapeWidth", lwTapeWidth);

            // Runs on the AsyncTask's background thread; progress is polled by the timer and
            // completion arrives through the Epson callbacks.
            this.print.doPrint(provider, params);
            return null;
        }
    }

}
