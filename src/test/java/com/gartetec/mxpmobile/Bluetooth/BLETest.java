/*
 * Tests advertising and ranging requests from the page. Each test starts the app, turns on
 * Bluetooth LE on the shadow device and sends bridge requests through AppRun; it then plays
 * Android's part by running the BLEService the app started, or by passing a built advertisement to
 * altbeacon's parsers and range notifiers. Results are read from the scripts the app evaluated,
 * the shadow advertiser's last data, the BeaconManager's ranged region and the latest alert
 * dialog. Advertising lives in the service started by the app, while ranging uses the
 * BeaconManager singleton and a consumer held by the JSInterface singleton.
 */
package com.gartetec.mxpmobile.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.gartetec.mxpmobile.Service.BLEService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

/** J26 and J27: BLE advertising through BLEService, ranging through altbeacon; the run plays the Bluetooth side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class BLETest {
    /**
     * One well-formed UUID, used as the advertised GUID and as the ranged region's first
     * identifier; ranging reports it back in upper case.
     */
    private static final String GUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    /**
     * The exact script the app evaluates for an event with no argument, so tests can compare whole
     * strings.
     */
    private static String event(String name) {
        return "try{NativeEvent('" + name + "');}catch(e){console.log(e)}";
    }

    /** A device with Bluetooth LE, switched on. */
    private static WebActivity startWithBluetooth() throws Exception {
        WebActivity web = AppRun.start("", "1");
        // The feature flag, multiple-advertisement support and enable() are set after the app has
        // started; the requests sent afterwards see them.
        shadowOf(web.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        return web;
    }

    /** Runs the service the app started, as Android does. */
    private static ServiceController<BLEService> startedService() {
        // Takes the oldest service start not yet read; create then startCommand(0, 1) run onCreate
        // and onStartCommand with flags 0 and start id 1, and idle runs what the service posted.
        Intent started = shadowOf(AppRun.app()).getNextStartedService();
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class, started).create().startCommand(0, 1);
        AppRun.idle();
        return service;
    }

    @Test
    public void advertisesUntilStopped() throws Exception {
        WebActivity web = startWithBluetooth();
        // The id splits into major id / 65536 and minor id % 65536, so 7 gives major 0 and minor
        // 7.
        AppRun.js(web, "StartBLEAdvertizing", "{\"guid\":\"" + GUID + "\",\"id\":7}");
        ServiceController<BLEService> service = startedService();
        // The start event is there only after startedService has run the service.
        assertEquals(event("BLEAdvertiseStart"), AppRun.lastScript());
        ScriptRecorder.scripts.clear();
        // With the recorder cleared, a "ready" request reports the running advertisement again, so
        // a reloaded page learns of it.
        AppRun.js(web, "ready", "{}");
        assertTrue(AppRun.scripts().contains(event("BLEAdvertiseStart")));

        // the foreground notification's Stop action
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's first action is the Stop action; sending its PendingIntent ends
        // advertising just as a tap would.
        notification.actions[0].actionIntent.send();
        AppRun.idle();
        assertEquals(event("BLEAdvertiseStop"), AppRun.lastScript());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the stopped service lets the next start build a fresh one.
        service.destroy();

        AppRun.js(web, "StartBLEAdvertizing", "{\"guid\":\"" + GUID + "\",\"id\":7}");
        service = startedService();
        assertEquals(event("BLEAdvertiseStart"), AppRun.lastScript());
        // The page's stop request has the same effect as the notification action: the stop event,
        // then stopSelf.
        AppRun.js(web, "StopBLEAdvertizing", "{}");
        assertEquals(event("BLEAdvertiseStop"), AppRun.lastScript());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void rangesBeacons() throws Exception {
        WebActivity web = startWithBluetooth();
        // 65538 = 1 * 65536 + 2, so the region expects major 1 and minor 2, which the scan below
        // carries.
        AppRun.js(web, "StartBLERanging", "{\"guid\":\"" + GUID + "\",\"id\":65538}");
        assertEquals(event("BLEDiscoveryStart"), AppRun.lastScript());

        // an iBeacon advertisement: flags, then Apple's manufacturer data with UUID, major 1, minor 2, power -59
        ByteBuffer scan = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15});
        UUID uuid = UUID.fromString(GUID);
        scan.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).putShort((short) 1).putShort((short) 2).put((byte) -59);
        BeaconManager manager = BeaconManager.getInstanceForApplication(web);
        Beacon beacon = null;
        for (BeaconParser parser : manager.getBeaconParsers()) {
            // Every parser is tried but the first beacon found is kept; RSSI -60 and the device
            // address become the reported rssi and id.
            beacon = beacon != null ? beacon : parser.fromScanData(scan.array(), -60,
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), 0);
        }
        // Each registered notifier gets the beacon with the first ranged region, as altbeacon
        // would after a scan.
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), manager.getRangedRegions().iterator().next());
        }
        AppRun.idle();
        assertTrue(AppRun.lastScript(), AppRun.lastScript().startsWith("try{NativeEvent('BLEBeacon', [{\"id\":\"00:11:22:33:44:55\""));
        assertTrue(AppRun.lastScript(), AppRun.lastScript().contains("\"rssi\":-60,"));
        assertTrue(AppRun.lastScript(), AppRun.lastScript().contains("\"extra_id_1\":\"" + GUID.toUpperCase() + "\",\"extra_id_2\":1,\"extra_id_3\":2}"));

        AppRun.js(web, "StopBLERanging", "{}");
        assertEquals(event("BLEDiscoveryStop"), AppRun.lastScript());

        // the activity goes, and the ranger's binding with it
        BeaconConsumer ranger = ReflectionHelpers.getField(JSInterface.getSingleton(), "ranger");
        assertTrue(manager.isBound(ranger));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(web);
        assertFalse(manager.isBound(ranger));
    }

    @Test
    public void guidAndIdSplitIntoIdentifiers() throws Exception {
        WebActivity web = startWithBluetooth();
        AppRun.js(web, "StartBLEAdvertizing", "{\"guid\":\"not-a-guid\",\"id\":1}");
        // An unparseable GUID starts no service and shows an alert instead.
        assertNull(shadowOf(AppRun.app()).getNextStartedService());
        assertEquals("BLE Advertisement requires a valid GUID.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // 70000 = 1 * 65536 + 4464: the advertised major and minor
        AppRun.js(web, "StartBLEAdvertizing", "{\"guid\":\"" + GUID + "\",\"id\":70000}");
        startedService();
        // Manufacturer data is read under the same manufacturer id that the ranging scan data
        // uses.
        byte[] advertised = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(0x004c);
        StringBuilder hex = new StringBuilder();
        for (byte b : advertised) {
            hex.append(String.format("%02x", b));
        }
        // Expected bytes: 0215, the 16 UUID bytes, major 0001, minor 4464 = 0x1170, then one more
        // byte.
        assertEquals("0215" + GUID.replace("-", "") + "00011170b5", hex.toString());

        // ranging: 65538 = major 1, minor 2
        AppRun.js(web, "StartBLERanging", "{\"guid\":\"" + GUID + "\",\"id\":65538}");
        // The region is read after each StartBLERanging request, so it reflects that request's id.
        Region region = BeaconManager.getInstanceForApplication(web).getRangedRegions().iterator().next();
        assertEquals(GUID + " 1 2", region.getId1() + " " + region.getId2() + " " + region.getId3());
        // 2621440002 = 40000 * 65536 + 2: a major from 32768 on
        AppRun.js(web, "StartBLERanging", "{\"guid\":\"" + GUID + "\",\"id\":2621440002}");
        region = BeaconManager.getInstanceForApplication(web).getRangedRegions().iterator().next();
        assertEquals(GUID + " 40000 2", region.getId1() + " " + region.getId2() + " " + region.getId3());
    }

    @Test
    public void rangingNeedsBluetoothButNotLocation() throws Exception {
        WebActivity web = startWithBluetooth();
        // Location is off throughout, yet ranging starts once Bluetooth is on, so location is not
        // checked.
        shadowOf((LocationManager) web.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        BluetoothAdapter.getDefaultAdapter().disable();
        // Empty params: with Bluetooth off the request stops at the alert; once it is on, ranging
        // starts without any guid or id.
        AppRun.js(web, "StartBLERanging", "{}");
        assertFalse(AppRun.scripts().contains(event("BLEDiscoveryStart")));
        assertEquals("Bluetooth not enabled or supported.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        BluetoothAdapter.getDefaultAdapter().enable();
        AppRun.js(web, "StartBLERanging", "{}");
        assertEquals(event("BLEDiscoveryStart"), AppRun.lastScript());
    }
}
