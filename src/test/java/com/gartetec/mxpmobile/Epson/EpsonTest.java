/*
 * Tests label printing from the web page and several parts of the LW print SDK. The first test
 * runs the whole path. A print with no printer picked reports an error event. A bonded Bluetooth
 * printer is then picked through the accessory list activity, whose result is handed back to the
 * web activity. A second print follows, and the clock is advanced until an end event appears. The
 * other tests call SDK classes directly, and the hang-prone ones go through ends(), which counts a
 * step as hung after ten seconds.
 */
package com.gartetec.mxpmobile.Epson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.ListView;

import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDiscoverConnectionType;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.android.androidcore.DeviceConnectionPort9100UDP;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorCODE128;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorCODE39;
import com.epson.lwprint.sdk.formdata.ObjectDataFactory;
import com.epson.lwprint.sdk.formdata.ObjectDataFrame;
import com.epson.lwprint.sdk.formdata.ObjectDataString;
import com.epson.lwprint.sdk.formdata.PlistParser;

import com.gartetec.mxpmobile.Activity.ScannersActivity;
import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.ScriptRecorder;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J19: label printing on an LW printer picked in the accessory list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class EpsonTest {
    /**
     * Form and data as the page passes them to EpsonPrint: a single form object showing the "Name"
     * field, and one data row giving it "Ann". The same string is sent before and after a printer
     * is picked, so only the selection changes the outcome.
     */
    private static final String LABEL = "{\"form\":{\"Name\":\"Label\",\"Objects\":[{\"Text\":\"Name\"}]},\"data\":[{\"Name\":\"Ann\"}]}";

    @Test
    public void labelPrintOnPickedPrinterReportsItsEnd() throws Exception {
        WebActivity web = AppRun.start("", "1");
        AppRun.js(web, "EpsonPrint", LABEL);
        // With no printer picked, the print ends at once as a type 2 event with status 0.
        assertTrue(AppRun.scripts().contains("try{NativeEvent('EpsonMessage', {type: 2, message:'Printer not selected.', status:0});}catch(e){console.log(e)}"));

        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("LW-600P_A1");
        // The bonded set holds this one device, so it is the row that the click at position 0
        // below picks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        AppRun.js(web, "selectAccessory", "");
        // selectAccessory starts the list for a result. Its intent is taken from the shadow so it
        // can both build ScannersActivity and be paired with that activity's result.
        ShadowActivity.IntentForResult list = shadowOf(web).getNextStartedActivityForResult();
        ScannersActivity scanners = Robolectric.buildActivity(ScannersActivity.class, list.intent).setup().get();
        ((ListView) scanners.findViewById(R.id.bondedReadersList)).performItemClick(null, 0, 0);
        // Robolectric does not carry results between activities itself. receiveResult hands the
        // list's result code and intent to the web activity, as onActivityResult would.
        shadowOf(web).receiveResult(list.intent, shadowOf(scanners).getResultCode(), shadowOf(scanners).getResultIntent());
        // Runs the queued main-looper work that turns the pick into the type 0 event naming the
        // printer.
        AppRun.idle();
        assertTrue(AppRun.scripts().contains("try{NativeEvent('EpsonMessage', {type: 0, message:'LW-600P_A1', status:0});}catch(e){console.log(e)}"));

        AppRun.js(web, "EpsonPrint", LABEL);
        // The printer stays silent (its status reply is hidden data): the clock runs on a minute at a
        // time until the status read gives up and the job goes on.
        String end = null;
        // Each of at most 100 rounds gives the print thread 100 ms of real time and then moves the
        // clock on 61 s. If no end event ever comes, end stays null and the assertEquals below
        // fails.
        for (int i = 0; i < 100 && end == null; i++) {
            Thread.sleep(100);
            AppRun.later(61000);
            // Only the end event is written with "{type: 1,"; the earlier type 0 and type 2 events
            // do not match.
            end = AppRun.scripts().stream().filter(script -> script.contains("{type: 1,")).findFirst().orElse(null);
        }
        // The label's page stops on the emptied printable-size table, so the job ends as a communication error.
        assertEquals("try{NativeEvent('EpsonMessage', {type: 1, message:'Printing Failed. Status: -6, Device Status: 00', status:0});}catch(e){console.log(e)}",
                end);
        // The failure is reported as an event only; the web activity is not closed.
        assertFalse(web.isFinishing());
    }

    @Test
    public void providerTurnsFormIntoPlist() throws Exception {
        // The form mixes a string, an integer, a false boolean and an array of dicts holding a
        // true boolean, so each kind of plist element appears once.
        JSONObject form = new JSONObject("{\"Name\":\"Label\",\"Copies\":2,\"Vertical\":false,\"Objects\":[{\"Text\":\"Name\",\"Bold\":true},{\"Size\":9}]}");
        EpsonProvider provider = new EpsonProvider(form, new JSONArray("[{\"Name\":\"Ann\"}]"));
        // The expected text keeps the JSON key order. It writes integers as <integer>, booleans as
        // empty <true/> and <false/>, objects as dict and arrays as array. The stream of page 0 is
        // read as UTF-8.
        assertEquals("<plist version=\"1.0\"><dict><key>Name</key><string>Label</string><key>Copies</key><integer>2</integer>"
                        + "<key>Vertical</key><false/><key>Objects</key><array><dict><key>Text</key><string>Name</string>"
                        + "<key>Bold</key><true/></dict><dict><key>Size</key><integer>9</integer></dict></array></dict></plist>",
                IOUtils.toString(provider.getFormDataForPage(0), StandardCharsets.UTF_8));
        // Data is looked up by content ID and row index: "Name" in row 0 gives "Ann".
        assertEquals("Ann", provider.getStringContentData("Name", 0));
    }

    // The SDK's parts are driven directly: the printable-size table is emptied, and only the
    // 1300 model on tape kind 5 has a size without it.
    private static final Map<String, Object> PARAMETERS = Map.of("ObjectParameterResolution", 180,
            "ObjectParameterTapeWidth", 5, "ObjectParameterModelNumber", 1300);

    /** Runs the step on its own thread and tells whether it ended within ten seconds. */
    private static boolean ends(Runnable step) throws InterruptedException {
        Thread thread = new Thread(step);
        // As a daemon, a step that never returns does not keep the JVM alive after the run.
        thread.setDaemon(true);
        thread.start();
        // Waits at most 10 000 ms and returns sooner if the step finishes.
        thread.join(10000);
        // A thread still alive means the step hung. It is left running, and the result is false.
        return !thread.isAlive();
    }

    @Test
    public void plistWithEmptyElementsKeepsTheEntriesAfterThem() throws Exception {
        // Holds an empty integer, a self-closing dict and an empty array, then an ordinary string.
        // D comes last, so its presence shows that parsing went on past the empty elements.
        String plist = "<plist version=\"1.0\"><dict><key>A</key><integer></integer><key>B</key><dict/>"
                + "<key>C</key><array></array><key>D</key><string>d</string></dict></plist>";
        // A one-slot array because the lambda cannot assign a local variable.
        Object[] parsed = new Object[1];
        assertTrue(ends(() -> parsed[0] = PlistParser.parse(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)), true)));
        // The empty integer leaves no entry for A; B becomes an empty map, C an empty list and D
        // "d". Map equality ignores order.
        assertEquals(Map.of("B", Map.of(), "C", List.of(), "D", "d"), parsed[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barcodeImageHoldsItsBarsAndCode128TakesFunctionCharacters() {
        // the bars come from the native encoder, which is not here: the test gives them
        BarcodeGeneratorCODE39 code39 = new BarcodeGeneratorCODE39() {
            @Override
            protected byte[] getBarcodeData(byte[] code, int type, int ratio, boolean useCheckDigit) {
                // The test supplies one byte of bar data in place of the native encoder's output.
                return new byte[]{(byte) 0xF0};
            }
        };
        // setParameters has to succeed before makeImage has anything to draw.
        assertTrue(code39.setParameters("A1".getBytes(StandardCharsets.UTF_8), LWPrintBarcode.Width.Small, LWPrintBarcode.Ratio.Medium, false, false, 10, 400));
        Bitmap image = code39.makeImage();
        // Width and pixel checks tie the image to the one byte supplied above: it is 88 pixels
        // wide, and column 41 of row 5 is black.
        assertEquals(88, image.getWidth());
        assertEquals(Color.BLACK, image.getPixel(41, 5));

        // U+0080 becomes two bytes in UTF-8 (C2 80) ahead of "AB", and setParameters must still
        // return true for them.
        assertTrue(new BarcodeGeneratorCODE128().setParameters("\u0080AB".getBytes(StandardCharsets.UTF_8), LWPrintBarcode.Width.Standard, LWPrintBarcode.Ratio.Medium, false, false, 100, 180));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void formDrawingHidesFramesAndWrapsTextInANarrowBox() throws Exception {
        // A copy, because PARAMETERS comes from Map.of and put on it would throw
        // UnsupportedOperationException.
        Map<String, Object> parameters = new HashMap<>(PARAMETERS);
        parameters.put("ObjectParameterShowFrame", false);
        parameters.put("ObjectParameterBaseHeight", 100f);
        // The instance initializer sets the bounds when the frame is built: 10,10 to 50,30.
        ObjectDataFrame frame = new ObjectDataFrame(Map.of("LWBorderType", "Square"), parameters, new ObjectDataFactory(null)) {{
            setBounds(new RectF(10, 10, 50, 30));
        }};
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        frame.drawContent(new Canvas(bitmap));
        // Point 10,20 lies on the left edge of the bounds. With ShowFrame false nothing is drawn
        // there, so it keeps the 0 of a fresh ARGB_8888 bitmap.
        assertEquals(0, bitmap.getPixel(10, 20));

        // a box narrower than one character: each character takes a row of its own
        ObjectDataString text = new ObjectDataString(Map.of("LWContentID", "Name", "LWLineBreakMode", "Paragraph"), parameters) {{
            setBounds(new RectF(0, 0, 6, 100));
        }};
        // The provider answers "WW" for the "Name" content ID of row 0.
        text.setDataProvider(new EpsonProvider(new JSONObject(), new JSONArray("[{\"Name\":\"WW\"}]")));
        // Passes only if drawing returns within ten seconds, so a wrapping loop that never ends
        // fails the test instead of hanging it.
        assertTrue(ends(() -> text.drawContent(new Canvas(bitmap))));
    }

    @Test
    public void udpOpenThatCantResolveTheHostFailsAgainWhenRetried() {
        // The reserved .invalid domain never resolves, so open cannot reach a host.
        DeviceConnectionPort9100UDP udp = new DeviceConnectionPort9100UDP(new HashMap<>(Map.of("host", "printer.invalid")));
        assertFalse(udp.open());
        // A second open must fail the same way and not pass on state left by the first.
        assertFalse(udp.open());
    }

    @Test
    public void discoveryStoppedAtOnceStartsNoWifiDirectSearch() {
        // AsyncTasks now run inline on the calling thread, so the network search runs inside
        // startDiscover.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LWPrintDiscoverPrinter discover = new LWPrintDiscoverPrinter(null, null, EnumSet.of(LWPrintDiscoverConnectionType.ConnectionTypeNetwork));
        discover.startDiscover(RuntimeEnvironment.getApplication());
        // Stopped before the main looper has run any queued work.
        discover.stopDiscover();
        // the Wi-Fi Direct search is started once the network search has run
        shadowOf(Looper.getMainLooper()).idle();
        // No receiver for the peers-changed action means no Wi-Fi Direct search was started.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)).isEmpty());
    }
}
