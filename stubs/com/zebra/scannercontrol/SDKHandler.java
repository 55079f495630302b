// Stand-in for the Zebra scanner SDK (barcode side of the RFD8500). Scanners come in range and scan
// only when a run plays them (scannerAppeared, barcodeScanned);
// commands the app sends are kept in getSentCommands(). Events reach delegates on the main thread.
package com.zebra.scannercontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SDKHandler {
    private static final List<SDKHandler> handlers = new ArrayList<>();
    private static final List<DCSScannerInfo> scanners = new ArrayList<>();
    private static final List<String> sentCommands = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IDcsSdkApiDelegate delegate;
    private boolean detection;
    private int eventMask;

    public SDKHandler(Context context) {
        synchronized (scanners) {
            handlers.add(this);
        }
    }

    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        this.delegate = delegate;
    }

    public void dcssdkEnableAvailableScannersDetection(boolean enable) {
        detection = enable;
    }

    public void dcssdkSubsribeForEvents(int mask) {
        eventMask |= mask;
    }

    /** Only the Bluetooth mode exists here. */
    public void dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> list) {
        synchronized (scanners) {
            list.addAll(scanners);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> list) {
        synchronized (scanners) {
            for (DCSScannerInfo scanner : scanners) {
                if (scanner.session == this) {
                    list.add(scanner);
                }
            }
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerId) {
        synchronized (scanners) {
            DCSScannerInfo scanner = find(scannerId);
            if (scanner == null) {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
            if (scanner.session != this) {
                scanner.session = this;
                if (subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT)) {
                    IDcsSdkApiDelegate target = delegate;
                    mainHandler.post(() -> target.dcssdkEventCommunicationSessionEstablished(scanner));
                }
            }
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerId) {
        synchronized (scanners) {
            DCSScannerInfo scanner = find(scannerId);
            if (scanner == null || scanner.session != this) {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
            scanner.session = null;
            sessionTerminated(scannerId);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Sends the command to a scanner with an open session; the scanner's answer is not played. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, String inXml, StringBuilder outXml, int scannerId) {
        synchronized (scanners) {
            DCSScannerInfo scanner = find(scannerId);
            if (scanner == null || scanner.session != this) {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
            sentCommands.add(opcode + " " + scannerId + " " + inXml);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    private boolean subscribed(DCSSDKDefs.DCSSDK_EVENT event) {
        return delegate != null && (eventMask & event.value) != 0;
    }

    private void sessionTerminated(int scannerId) {
        if (subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION)) {
            IDcsSdkApiDelegate target = delegate;
            mainHandler.post(() -> target.dcssdkEventCommunicationSessionTerminated(scannerId));
        }
    }

    private static DCSScannerInfo find(int scannerId) {
        for (DCSScannerInfo scanner : scanners) {
            if (scanner.getScannerID() == scannerId) {
                return scanner;
            }
        }
        return null;
    }

    // The device side, played by a run.

    /** Commands sent to scanners, one "OPCODE scannerId inXml" entry each. */
    public static List<String> getSentCommands() {
        synchronized (scanners) {
            return new ArrayList<>(sentCommands);
        }
    }

    /** A scanner comes in range (paired and switched on). */
    public static void scannerAppeared(DCSScannerInfo scanner) {
        synchronized (scanners) {
            scanners.add(scanner);
            for (SDKHandler handler : handlers) {
                if (handler.detection && handler.delegate != null) {
                    IDcsSdkApiDelegate target = handler.delegate;
                    handler.mainHandler.post(() -> target.dcssdkEventScannerAppeared(scanner));
                }
            }
        }
    }

    /** The scanner reads a barcode; it reaches the app only over an open session. */
    public static void barcodeScanned(int scannerId, byte[] barcode, int barcodeType) {
        synchronized (scanners) {
            DCSScannerInfo scanner = find(scannerId);
            if (scanner == null || scanner.session == null || !scanner.session.subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE)) {
                return;
            }
            SDKHandler handler = scanner.session;
            IDcsSdkApiDelegate target = handler.delegate;
            handler.mainHandler.post(() -> target.dcssdkEventBarcode(barcode, barcodeType, scannerId));
        }
    }
}
