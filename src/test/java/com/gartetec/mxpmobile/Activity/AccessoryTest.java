package com.gartetec.mxpmobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;


import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.pritanex.IPritanexCallback;
import com.pritanex.Pritanex;
import com.pritanex.PritanexService;
import com.pritanex.preferences.*;
import com.symbol.emdk.ProfileManager;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.AsciiCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.SDKHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/** J20–J22: RFID readers (Zebra RFD8500, TSL 1128), the DataWedge scanner wedge, the Pritanex reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class AccessoryTest {
    /**
     * Kept across calls because setBondedDevices replaces the adapter's whole set; each bond()
     * adds to it and hands the full set back.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    @Test
    public void zebraReader() throws Exception {
        WebActivity web = AppRun.start("", "1");
        BluetoothDevice rfd8500 = device("RFD8500 123", "00:00:00:00:85:00", true);
        List<String> link = link(rfd8500);
        // The scanner id 8500 must match the id passed to barcodeScanned below for the scan to
        // reach the page.
        SDKHandler.scannerAppeared(new DCSScannerInfo(8500, "RFD8500 123"));
        select(web, s -> row(s, R.id.bondedReadersList, "RFD8500 123"));
        await(() -> sent("RFIDStart();"));

        reply(rfd8500, "Response_TagData{EPCId=E2003412, RSSI=-52, memoryBankData=1234ABCD}",
                "Response_TagData{EPCId=E2003413, RSSI=-61}", "Notification{notificationType=STOPOPERATION}");
        await(() -> sent("App_RFIDEvent("));
        // The last argument 3 appears as the type '3' in the expected App_BarCodeEvent.
        SDKHandler.barcodeScanned(8500, "4006381333931".getBytes(), 3);
        AppRun.js(web, "DeviceBattery", "");
        await(() -> link.contains("Command_GetDeviceInfo{battery=true}"));
        reply(rfd8500, "Notification_BatteryEvent{Level=80, Charging=false, Cause=Charger is Connected}");
        await(() -> sent("NativeEvent('DeviceBattery'"));
        AppRun.js(web, "SetRFIDSettings", "{\"RFIDSettings\":{\"dynamic\":false}}");
        // Only the last two of the three lines sent are compared; see power().
        assertEquals("disable Inventory power=150", power(link, () -> AppRun.js(web, "rfidPower", "{\"power\":0.5}"), 3));
        AppRun.js(web, "disconnectAccessory", "");
        await(() -> sent("RFIDStop();"));

        // Scripts are never cleared in this test, so these checks see everything sent since start.
        assertTrue(sent("App_RFIDEvent([{\"EPC\":\"E2003412\",\"RSSI\":-52,\"CODE\":\"1234ABCD\"},{\"EPC\":\"E2003413\",\"RSSI\":-61}]);"));
        assertTrue(sent("App_BarCodeEvent('','3','4006381333931');"));
        assertTrue(sent("NativeEvent('DeviceBattery', {\"Level\":80,\"Charging\":true,\"Cause\":\"Charger is Connected\"});"));
    }

    @Test
    public void tslReaderPairedThenReconnected() throws Exception {
        WebActivity web = AppRun.start("", "1");
        List<AsciiCommander> reader = tslReader();
        BluetoothDevice tsl = device("1128-00451", "00:00:00:00:11:28", false);
        // Not paired yet: found by discovery, paired from the list
        select(web, s -> {
            s.onBDeviceAddClick(null);
            AppRun.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, tsl));
            AppRun.idle();
            row(s, R.id.detectedReadersList, "1128-00451");
            bond(tsl);
            AppRun.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, tsl).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            AppRun.idle();
            // "Pairing successful" is a dialog on a device; Robolectric gives the receiver a non-activity context (a toast)
            AlertDialog pairing = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (pairing != null) {
                pairing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        });
        await(() -> sent("RFIDStart({"));
        reader.get(0).reportInventory(new TransponderData("E2801160", -60, new byte[]{0x12, 0x34}), new TransponderData("E2801161", -70, null));
        reader.get(0).reportBarcode("9780201379624");
        AppRun.idle();
        assertTrue(sent("App_RFIDEvent([{\"RSSI\":-60,\"EPC\":\"E2801160\",\"CODE\":\"1234\"},{\"RSSI\":-70,\"EPC\":\"E2801161\",\"CODE\":\"\"}]);"));
        assertTrue(sent("App_BarCodeEvent('','',\"9780201379624\");"));

        // Clears earlier scripts so the RFIDStop check below cannot match one sent before.
        ScriptRecorder.scripts.clear();
        AppRun.js(web, "disconnectAccessory", "");
        assertTrue(sent("RFIDStop();"));
        // The page starts again and asks for the last reader; a paired device without a name is passed over
        device(null, "00:00:00:00:00:01", true);
        AppRun.js(web, "ready", "{\"OpenRFID\":true}");
        await(() -> sent("RFIDStart({"));
    }

    @Test
    public void tslReaderReportsVersionAndBattery() throws Exception {
        WebActivity web = AppRun.start("", "1");
        AsciiCommander.setReader(new AsciiCommander.Reader() {
            public boolean open(AsciiCommander commander, BluetoothDevice device) {
                return true;
            }

            public boolean execute(AsciiCommand command) {
                if (command instanceof VersionInformationCommand) {
                    ((VersionInformationCommand) command).setManufacturer("TSL");
                    ((VersionInformationCommand) command).setSerialNumber("000451");
                    ((VersionInformationCommand) command).setAsciiProtocol("2.4");
                } else if (command instanceof BatteryStatusCommand) {
                    ((BatteryStatusCommand) command).setBatteryLevel(80);
                }
                return true;
            }
        });
        device("1128-00451", "00:00:00:00:11:28", true);
        select(web, s -> row(s, R.id.bondedReadersList, "1128-00451"));
        await(() -> sent("RFIDStart({\"manufacturer\":\"TSL\",\"serial\":\"000451\",\"protocol\":\"2.4\",\"battery\":80,\"errors\":[]});"));
    }

    @Test
    public void readersRoutedByDeviceName() throws Exception {
        WebActivity web = AppRun.start("", "1");
        List<AsciiCommander> opened = tslReader();
        device("Headset 77", "00:00:00:00:77:01", true);
        device("TSL 1128-77", "00:00:00:00:77:02", true);
        device(null, "00:00:00:00:77:03", true);
        select(web, s -> row(s, R.id.bondedReadersList, "Headset 77"));
        // A nameless device is listed as "null - ..." and, like the headset, opens neither reader.
        select(web, s -> row(s, R.id.bondedReadersList, "null")); // a device that reports no name
        assertNull(web.zebraRFID);
        assertNull(web.tslRFID);
        select(web, s -> row(s, R.id.bondedReadersList, "TSL 1128-77"));
        // Only the TSL device opens a link; the headset and the nameless device never reach
        // open().
        await(() -> opened.size() == 1);
        assertNull(web.zebraRFID);
    }

    @Test
    public void zebraPowerAndDynamicPower() throws Exception {
        WebActivity web = AppRun.start("", "1");
        List<String> link = link(device("RFD8500 9", "00:00:00:00:85:09", true));
        assertEquals("enable Inventory ", power(link, () -> select(web, s -> row(s, R.id.bondedReadersList, "RFD8500 9")), 8));
        // Power alone is not sent while the reader picks it itself
        assertEquals("enable Inventory ", power(link, () -> AppRun.js(web, "rfidPower", "{\"power\":0.5}"), 3));
        assertEquals("disable Inventory power=150", power(link, () -> AppRun.js(web, "rfidPower", "{\"power\":0.5,\"dynamic\":false}"), 3));
        assertEquals("disable Inventory power=300", power(link, () -> AppRun.js(web, "rfidPower", "{\"power\":2}"), 3));
        assertEquals("enable Inventory ", power(link, () -> AppRun.js(web, "rfidPower", "{\"dynamic\":true}"), 3));
        // A memory bank read never uses dynamic power
        AppRun.js(web, "SetRFIDSettings", "{\"RFIDSettings\":{\"bank\":\"tid\",\"length\":2,\"dynamic\":true,\"power\":0.1}}");
        assertEquals("disable Read power=30", power(link, () -> AppRun.js(web, "rfidPower", "{\"dynamic\":true}"), 3));
    }

    @Test
    public void zebraBankReadWithoutDynamicKeyHasFixedPower() throws Exception {
        WebActivity web = AppRun.start("", "1");
        List<String> link = link(device("RFD8500 7", "00:00:00:00:85:07", true));
        power(link, () -> select(web, s -> row(s, R.id.bondedReadersList, "RFD8500 7")), 8);
        AppRun.js(web, "SetRFIDSettings", "{\"RFIDSettings\":{\"bank\":\"tid\",\"length\":2}}");
        assertEquals("disable Read power=30", power(link, () -> AppRun.js(web, "rfidPower", "{\"power\":0.1}"), 3));
    }

    @Test
    public void scannerWedge() throws Exception {
        // The list is static and shared by all tests, so earlier entries are dropped first.
        ProfileManager.applied.clear();
        AppRun.start("", "1");
        assertEquals(Collections.singletonList("MXP Mobile 2"), ProfileManager.applied);
        AppRun.app().sendBroadcast(new Intent("com.gartetec.mxpmobile.BARCODE").setPackage(AppRun.app().getPackageName())
                .putExtra("com.motorolasolutions.emdk.datawedge.source", "scanner")
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-EAN13")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", "4006381333931"));
        AppRun.idle();
        assertTrue(sent("App_BarCodeEvent('','EAN13','4006381333931');"));
    }

    /** One test: the SDK is a process-wide singleton that binds once (driver missing first). */
    @Test
    public void pritanexReader() throws Exception {
        WebActivity web = AppRun.start("", "1");
        String ready = "{\"Pritanex\":true,\"PritanexConfig\":{\"magstripeVibrate\":true,\"barcodeBeep\":true,\"barcodeTimeout\":1000,\"externalCharge\":1}}";
        // Binding to this action now fails, which is what makes the page report the missing
        // driver.
        shadowOf(AppRun.app()).declareActionUnbindable("com.pritanex.android.IPritanexService");
        bridge(web, "ready", ready);
        assertEquals("Pritanex Driver not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The driver is installed, the page starts again
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
        // Binding reaches a PritanexService created in this process, so
        // IPritanexService.Stub.asInterface finds a local object.
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(new ComponentName("com.pritanex", "com.pritanex.PritanexService"),
                Robolectric.setupService(PritanexService.class).onBind(null));
        bridge(web, "ready", ready);
        // The first callback registered with the service; events sent on it reach the page.
        IPritanexCallback reader = PritanexService.callbacks().get(0);
        reader.pritanexConnectedEvent("S1", "IM1", 1);
        await(() -> sent("GrabbaStart();"));
        // PritanexConfig to the driver's preferences; keys not given keep off and 5000 ms
        Pritanex p = Pritanex.getInstance();
        // Order matches the getters below: magstripe vibrate and beep, barcode beep, proxcard
        // timeout, barcode timeout, extended battery mode. externalCharge 1 becomes the last
        // value.
        List<Object> preferences = Arrays.asList(true, false, true, 5000, 1000, 1);
        // Preferences are read on another thread while the main looper keeps running, as page
        // requests are.
        await(() -> preferences.equals(offMain(() -> Arrays.asList(p.getBoolPreference(PritanexMagstripePreferences.vibrateOnScanBool),
                p.getBoolPreference(PritanexMagstripePreferences.beepOnScanBool), p.getBoolPreference(PritanexBarcodePreferences.beepOnScanBool),
                p.getIntPreference(PritanexProxcardPreferences.scanTimeoutInt), p.getIntPreference(PritanexBarcodePreferences.scanTimeoutInt),
                p.getIntPreference(PritanexPreferences.extendedBatteryModeInt)))));

        bridge(web, "pritanexCapabilities", "");
        // The symbology char 'B' is 66, which is what the page receives as '66' with CODE128.
        reader.barcodeScannedEvent("ABC-123", 'B');
        reader.magstripe_magstripeReadEvent("%B4111111111111111^DOE/JOHN^2512101?".getBytes(), null, null);
        reader.passport_passportReadEvent("P<UTOERIKSSON<<ANNA<MARIA");
        await(() -> sent("PritanexCapabilities({\"BARCODE\":true,\"MAGSTRIPE\":true,\"PASSPORT\":true,\"PROXCARD\":true,\"MRTD\":true,\"UHF\":false});")
                && sent("App_BarCodeEvent('66', 'CODE128', \"ABC-123\");") && sent("\"DOE JOHN\", \"4111111111111111\"")
                && sent("BluetoothOcrResult({\"type\":\"Unknown\",\"code\":\"P<UTOERIKSSON<<ANNA<MARIA\""));

        // The chip: MRZ key, then the reader's RF field finds the passport and reads DG2
        bridge(web, "SetPassportKey", "{\"number\":\"L898902C3\",\"dob\":\"740812\",\"expiration\":\"120415\"}");
        // The chip the service returns once the passport is found; set before NFCPassportStart.
        PritanexService.chip = dg2(jpeg());
        bridge(web, "NFCPassportStart", "");
        assertTrue(PritanexService.proxcardScanning);
        reader.proxcardScannedEvent(new byte[]{1, 2, 3, 4}, 0);
        // "/9j/" is the Base64 form of the bytes every JPEG starts with, so the face image came
        // through whole.
        await(() -> sent("NativeEvent('NFCPassport')") && sent("FaceResult('/9j/"));
        assertTrue(PritanexService.lastMrz.contains("L898902C3"));
        // A document number under nine characters fills its nine places
        bridge(web, "SetPassportKey", "{\"number\":\"D23145\",\"dob\":\"740812\",\"expiration\":\"120415\"}");
        bridge(web, "NFCPassportStart", "");
        reader.proxcardScannedEvent(new byte[]{1, 2, 3, 4}, 0);
        await(() -> PritanexService.lastMrz.endsWith("\rD23145<<<4<<<7408122<1204159<<<<<<<<<<<<<<<<\r"));

        // The activity goes: a scan after it no longer reaches its page
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(web);
        reader.barcodeScannedEvent("DEF-456", 'B');
        // Gives a late callback time to post before the check, so the absence of DEF-456 means
        // something.
        Thread.sleep(300);
        AppRun.idle();
        assertFalse(sent("DEF-456"));
    }

    /** A new process on a device without the driver: the page's capability request is answered, nothing supported. */
    @Test
    public void pritanexCapabilitiesWithoutDriver() throws Exception {
        // The SDK singleton is static; clearing it makes this run behave as a fresh process
        // whatever ran before.
        ReflectionHelpers.setStaticField(Pritanex.class, "instance", null);
        WebActivity web = AppRun.start("", "1");
        shadowOf(AppRun.app()).declareActionUnbindable("com.pritanex.android.IPritanexService");
        bridge(web, "ready", "{\"Pritanex\":true}");
        bridge(web, "pritanexCapabilities", "");
        await(() -> sent("PritanexCapabilities({\"BARCODE\":false,\"MAGSTRIPE\":false,\"PASSPORT\":false,\"PROXCARD\":false,\"MRTD\":false,\"UHF\":false});"));
    }

    /** The TSL reader in range: it answers every command; the links it opens are listed. */
    private static List<AsciiCommander> tslReader() {
        List<AsciiCommander> opened = new ArrayList<>();
        AsciiCommander.setReader(new AsciiCommander.Reader() {
            public boolean open(AsciiCommander commander, BluetoothDevice device) {
                commander.getDeviceProperties().setCarrierPowerRange(10, 29);
                // ArrayList.add returns true, so every open succeeds and is recorded.
                return opened.add(commander);
            }

            public boolean execute(AsciiCommand command) {
                return true;
            }
        });
        return opened;
    }

    private BluetoothDevice device(String name, String address, boolean paired) {
        // The same address gives the same device that later calls and the app look up.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (paired) {
            bond(device);
        }
        return device;
    }

    private void bond(BluetoothDevice device) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** The reader's side of the SPP link: the lines the app sends, read as they come. */
    private static List<String> link(BluetoothDevice device) throws IOException {
        // Filled by the drain thread and read by the test thread, hence synchronized.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        // What the app writes to its RFCOMM socket comes out here line by line.
        BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(device.createRfcommSocketToServiceRecord(null)).getOutputStreamSink()));
        Thread drain = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the link is gone
            }
        });
        // Daemon, so a reader blocked on an open link does not keep the JVM alive.
        drain.setDaemon(true);
        drain.start();
        return lines;
    }

    /** The page's selectAccessory, the user's choice in ScannersActivity, its result back to WebActivity. */
    private static void select(WebActivity web, Step<ScannersActivity> choice) throws Exception {
        AppRun.js(web, "selectAccessory", "");
        // The activity WebActivity started for a result; it is built from that same intent.
        Intent request = shadowOf(web).getNextStartedActivityForResult().intent;
        ScannersActivity scanners = Robolectric.buildActivity(ScannersActivity.class, request).setup().get();
        choice.run(scanners);
        AppRun.idle();
        // The result goes back under the original request so WebActivity matches it.
        shadowOf(web).receiveResult(request, shadowOf(scanners).getResultCode(), shadowOf(scanners).getResultIntent());
        AppRun.idle();
    }

    private static void row(ScannersActivity scanners, int listId, String name) {
        ListView list = scanners.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            // Matching "name - " rather than the bare name keeps "RFD8500 1" from selecting
            // "RFD8500 123".
            if (list.getItemAtPosition(i).toString().startsWith(name + " - ")) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row carries the name, rather than clicking nothing.
        throw new AssertionError(name + " not listed");
    }

    /** The reader sends these lines on the SPP link. */
    private static void reply(BluetoothDevice device, String... lines) throws IOException {
        // Bytes written here are what the app reads from the reader's side of the socket.
        OutputStream out = shadowOf(device.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
        for (String line : lines) {
            // Each line ends in CR LF and is sent as ASCII.
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        out.flush();
    }

    /** Runs the action, waits for its lines; the last two give dynamic power and the inventory's power. */
    private static String power(List<String> link, Action action, int lines) throws Exception {
        // Counts from the link's size before the action, so earlier lines are never compared.
        int before = link.size();
        action.run();
        await(() -> link.size() >= before + lines);
        // Waits for exactly the expected count; if more lines arrive, the two read are still those
        // at that count, not the newest.
        String dynamic = link.get(before + lines - 2), inventory = link.get(before + lines - 1);
        // Example: "Command_SetDynamicPower{disable=true}" gives "disable", and an Inventory line
        // with Param_AccessConfig{power=150} gives "Inventory power=150". An empty AccessConfig
        // leaves "Inventory " with a trailing space. A line the pattern misses is kept unchanged.
        return dynamic.replaceAll("Command_SetDynamicPower\\{(\\w+)=true\\}", "$1") + " "
                + inventory.replaceAll("^Command_(\\w+).*Param_AccessConfig\\{(.*?)\\}.*", "$1 $2");
    }

    /** The page's request as WebView's JavaBridge thread makes it, while the main thread runs. */
    private static void bridge(WebActivity web, String type, String params) throws Exception {
        offMain(() -> {
            AppRun.request(web, type, params);
            return null;
        });
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        // The call runs on its own thread while this thread keeps idling the main looper every 5
        // ms. A call that waits on main-thread work therefore finishes instead of hanging.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            AppRun.idle();
            Thread.sleep(5);
        }
        // Runs anything the call posted just before it finished.
        AppRun.idle();
        // An exception from the call comes back wrapped in ExecutionException.
        return task.get();
    }

    private static void await(Check check) throws Exception {
        // Checks every 10 ms for up to 10 s, idling the main looper before each check.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            AppRun.idle();
            if (check.ok()) {
                return;
            }
            // The check runs once more after the deadline passes before this fails with "timed
            // out".
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Substring match against every script recorded so far, so a fragment such as "App_RFIDEvent("
     * is enough.
     */
    private static boolean sent(String script) {
        for (String s : AppRun.scripts()) {
            if (s.contains(script)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** DG2 with one ISO 19794-5 face record (no feature points) holding the image. */
    private static byte[] dg2(byte[] image) throws IOException {
        // Worked example: a 600-byte image gives a 646-byte record and blockLength 632 (0x0278),
        // so record[16] = 0x02 and record[17] = 0x78.
        byte[] record = new byte[46 + image.length];
        int blockLength = record.length - 14;
        record[16] = (byte) (blockLength >> 8);
        record[17] = (byte) blockLength;
        System.arraycopy(image, 0, record, 46, image.length);
        // Nested from the outside in as 0x75, 0x7F61, 0x7F60, 0x5F2E, each wrapping the next.
        return tlv(0x75, tlv(0x7F61, tlv(0x7F60, tlv(0x5F2E, record))));
    }

    private static byte[] tlv(int tag, byte[] value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tags up to two bytes only; a larger tag would lose its high bits.
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        // Length is always written in BER long form with two length bytes, so values must stay
        // under 65536 bytes. Example: tag 0x7F60 with 700 bytes gives 7F 60 82 02 BC and then the
        // value.
        out.write(new byte[]{(byte) tag, (byte) 0x82, (byte) (value.length >> 8), (byte) value.length});
        out.write(value);
        return out.toByteArray();
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private interface Action {
        void run() throws Exception;
    }

    private interface Step<T> {
        void run(T value) throws Exception;
    }
}
