// Plain stand-in for the SDK's print engine, which is not in the project, nor is the printer's
// command data: it reaches the printer through DeviceConnection and draws the pages through
// LWPrintDraw, but has no print data to send, so no job completes.
package com.epson.lwprint.sdk.android.androidcore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintConnectionStatus;
import com.epson.lwprint.sdk.LWPrintDraw;
import com.epson.lwprint.sdk.LWPrintLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs print jobs for one LWPrint. It holds the callbacks and printer information, and reaches the
 * printer through a DeviceConnection chosen by the information's "type".
 */
public class PrintController {

    /** Phases reported to onChangePrintOperationPhase; callers take 4 as complete */
    private static final int PHASE_PREPARE = 1;
    private static final int PHASE_PROCESSING = 2;

    private final String TAG = this.getClass().getSimpleName();

    private LWPrint caller;
    private LWPrintCallback delegate;
    private LWPrintDraw drawCallback;
    private Map<String,String> printerInfo;
    private DeviceConnection connection;
    private volatile boolean printing;
    /**
     * cancelPrint sets this while doPrint runs on another thread. drawPages checks it before each
     * page.
     */
    private volatile boolean cancelRequest;
    private volatile int pageNumber;

    public void setCaller(LWPrint caller) {
        this.caller = caller;
    }

    public void setDelegate(LWPrintCallback delegate) {
        this.delegate = delegate;
    }

    public void setDrawCallback(LWPrintDraw drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void setPrinterInformation(Map<String,String> printerInfo) {
        // The map is copied so the caller's later changes don't reach this controller. The
        // connection is dropped so the next use builds one for the new information.
        this.printerInfo = printerInfo == null ? null : new HashMap<String,String>(printerInfo);
        connection = null;
    }

    public Map<String,String> getPrinterInformation() {
        return printerInfo;
    }

    public boolean isPrinting() {
        return printing;
    }

    /**
     * No page data reaches the printer, so the progress stays 0.
     */
    public float getProgressOfPrint() {
        return 0f;
    }

    public int getPageNumberOfPrinting() {
        // This is the 0-based page drawPages last began. It keeps that value after the job ends,
        // until the next doPrint resets it.
        return pageNumber;
    }

    /**
     * Opens the printer, reads its status through the access manager and closes it again.
     * @return the status, or null when the printer can't be opened or its status can't be read
     *         or decoded (the status keys are hidden data)
     */
    public Map<String,Integer> fetchPrinterStatus() {
        // The connection is built on first use and cached. It is null only when no printer
        // information is set.
        DeviceConnection conn = getConnection();
        if (conn == null) {
            return null;
        }
        AccessManager am = conn.accessManager;
        try {
            if (am.requestAccessForStatus() != AccessManager.DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
                return null;
            }
            return am.getPrinterStatus();
        } catch (RuntimeException e) {
            LWPrintLogger.w(TAG, "fetchPrinterStatus", e);
            return null;
        } finally {
            // This runs on every path, including after a failed open, and its result is ignored.
            am.releaseAccessForStatus();
        }
    }

    /**
     * The printer is asked for its device information with a command that is not in the
     * project: none is known.
     */
    public Map<String,String> getDeviceInformation() {
        return null;
    }

    /**
     * The status key that holds the device error is hidden data: no error is read.
     */
    public int getDeviceErrorFromStatus(Map<String,Integer> statusInfo) {
        return 0;
    }

    /**
     * Runs the job on the calling thread: draws every page through the draw callback onto a
     * canvas of the page's content size, then opens the printer. The raster and command data
     * that would carry the pages are not in the project, so the job ends with
     * onAbortPrintOperation: ConnectionFailed when the printer can't be opened, otherwise
     * CommunicationError (nothing reached the printer), with device status 0 (none was read).
     */
    public void doPrint(Map<String,Object> jobParameters) {
        // The check and the set happen under one lock, so concurrent doPrint calls can't both run.
        // The later call returns at once and gets no callback.
        synchronized (this) {
            if (printing) {
                return;
            }
            printing = true;
        }
        // This is reset after the job is claimed, so a cancel issued before this job does not
        // carry over.
        cancelRequest = false;
        pageNumber = 0;
        // The delegate is read once, so a setDelegate during the job can't split callbacks between
        // two delegates.
        LWPrintCallback callback = delegate;
        // This stays the result when a page fails to draw or the job is cancelled.
        int status = LWPrintConnectionStatus.CommunicationError;
        try {
            if (callback != null) {
                callback.onChangePrintOperationPhase(caller, PHASE_PREPARE);
            }
            drawPages(drawCallback);
            // A cancel skips opening the printer.
            if (!cancelRequest) {
                status = openForPrint(callback);
            }
        } catch (Throwable t) {
            // a page that can't be drawn ends the job here
            LWPrintLogger.w(TAG, "doPrint", t);
        } finally {
            // printing is cleared before the abort callback, so that callback may start a new
            // doPrint.
            printing = false;
        }
        if (callback != null) {
            // Every job ends here, including cancelled and failed ones. This class never reports
            // phase 4.
            callback.onAbortPrintOperation(caller, status, 0);
        }
    }

    /**
     * The printer's feed-and-cut command is not in the project: nothing can be sent.
     */
    public void doTapeFeed(int length) {
        // The abort is reported on the calling thread, with device status 0.
        if (delegate != null) {
            delegate.onAbortTapeFeedOperation(caller, LWPrintConnectionStatus.CommunicationError, 0);
        }
    }

    /**
     * No job is ever suspended here, so there is nothing to resume.
     */
    public void resumeOfPrint() {
    }

    /**
     * Stops the running job after the page being drawn.
     */
    public void cancelPrint() {
        cancelRequest = true;
    }

    private void drawPages(LWPrintDraw draw) {
        draw.beginJob();
        int pages = draw.getNumberOfPages();
        // Cancel is checked only between pages, so a page already being drawn finishes.
        for (int page = 0; page < pages && !cancelRequest; page++) {
            pageNumber = page;
            draw.beginPage(page);
            int width = draw.getContentWidthForPage(page);
            int height = draw.getContentHeightForPage(page);
            // A page with no area is not drawn, but beginPage and endPage still bracket it.
            if (width > 0 && height > 0) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The white fill makes undrawn areas read as blank paper.
                canvas.drawColor(Color.WHITE);
                draw.drawContent(canvas, page);
            }
            draw.endPage();
        }
        // endJob runs after a cancel too, but not when a draw call throws.
        draw.endJob();
    }

    private int openForPrint(LWPrintCallback callback) {
        DeviceConnection conn = getConnection();
        if (conn == null) {
            return LWPrintConnectionStatus.ConnectionFailed;
        }
        AccessManager am = conn.accessManager;
        try {
            if (am.requestAccessForStatus() != AccessManager.DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
                return LWPrintConnectionStatus.ConnectionFailed;
            }
            if (callback != null) {
                // PROCESSING is reported only once the printer has opened.
                callback.onChangePrintOperationPhase(caller, PHASE_PROCESSING);
            }
            return LWPrintConnectionStatus.CommunicationError;
        } finally {
            am.releaseAccessForStatus();
        }
    }

    /**
     * The connection for the printer's "type": Bluetooth, Wi-Fi Direct, or port 9100 on the
     * network for the Bonjour types.
     */
    private DeviceConnection getConnection() {
        // The connection stays cached until setPrinterInformation clears it.
        if (connection == null && printerInfo != null) {
            String type = printerInfo.get("type");
            if ("_pdl-datastream._bluetooth.".equals(type)) {
                connection = new DeviceConnectionBluetooth(printerInfo);
            } else if ("_pdl-datastream._wifidirect.".equals(type)) {
                connection = new DeviceConnectionWifiDirect(printerInfo);
            } else {
                connection = new DeviceConnectionPort9100TCP(printerInfo);
            }
        }
        return connection;
    }
}
