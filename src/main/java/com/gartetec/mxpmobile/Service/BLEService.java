/*
 * Runs a foreground service that advertises a Bluetooth LE beacon built from ids kept in default
 * shared preferences. Start validates its input and stores id1 to id3. It then either starts the
 * service, whose onStartCommand begins advertising, or, if the service already runs, sends a
 * synchronous local StartAction broadcast that restarts advertising with the new values. Stop
 * sends a local StopAction that clears the ids, stops advertising and stops the service; the
 * notification's Stop button does the same through a system broadcast. Advertising start and stop
 * are reported to the web layer as NativeEvent calls.
 */
package com.gartetec.mxpmobile.Service;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Constants;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;

import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

public class BLEService extends IntentService {

    /**
     * These strings are the intent actions handled by BLEServiceReceiver. StartAction and
     * CheckAction arrive only through LocalBroadcastManager; StopAction arrives through both it
     * and system broadcasts.
     */
    public static final String StartAction = "StartAdvertizing";
    public static final String StopAction = "StopAdvertizing";
    public static final String CheckAction = "CheckAdvertizing";

    private class BLEServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case StartAction:
                    startAdvertizing();
                    break;
                case StopAction:
                    // Ids are cleared before stopping, so a later restart of the sticky service
                    // finds no id1 and stops itself at once.
                    deleteIDs();
                    stopAdvertizing();
                    stopService();
                    break;
                // Given the filters registered in onCreate, only CheckAction reaches this branch.
                // It replies with BLEAdvertiseStart without inspecting the transmitter.
                default:
                    JSInterface sgn = JSInterface.getSingleton();
                    if (sgn != null)
                        sgn.sendJSEvent("NativeEvent('BLEAdvertiseStart');");
            }
        }
    }

    private final String LOG_TAG = "BLEService";
    private BeaconTransmitter mBeaconTransmitter;
    /**
     * This service, used as the Context for the failure toast in mCallback.
     */
    private BLEService service;
    private final BroadcastReceiver serviceReceiver = new BLEServiceReceiver();

    public BLEService () {
        super("BLEService");
    }

    public BLEService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // One transmitter per service instance serves every start and stop. If any setup step
            // here throws, the catch logs the message and stops the service.
            mBeaconTransmitter = new BeaconTransmitter(this, new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            service = this;
            // Also registered with the system, because the notification's Stop action arrives as a
            // PendingIntent broadcast, which LocalBroadcastManager never sees.
            registerReceiver(serviceReceiver, new IntentFilter(StopAction));
            // In-process registrations used by Start, Stop and CheckAction. sendBroadcastSync runs
            // this receiver on the caller's thread before returning.
            LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter(StopAction));
            LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter(CheckAction));
            LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter(StartAction));
            // Running in the foreground keeps the service alive while the app is in the
            // background, with the ongoing notification as its visible handle.
            startForeground(1337, buildForegroundNotification());
        } catch (Exception x) {
            Logger.e(LOG_TAG, x.getMessage());
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Removes both registrations made in onCreate; the final stopAdvertizing also sends
        // BLEAdvertiseStop to JS.
        unregisterReceiver(serviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        stopAdvertizing();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Every start request, including a sticky restart, re-reads the stored ids and restarts
     * advertising. START_STICKY asks the system to recreate the service after the process is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startAdvertizing();
        return START_STICKY;
    }

    /**
     * With these keys removed, startAdvertizing reads id1 as empty and stops the service on any
     * later start.
     */
    private void deleteIDs() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.remove("id1");
        editor.remove("id2");
        editor.remove("id3");
        editor.apply();
    }

    /**
     * Reads the ids written by Start; id2 and id3 default to 1 when absent. Success or failure of
     * the start is reported later through mCallback.
     */
    private void startAdvertizing() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String id1 = preferences.getString("id1", "");
        int id2 = preferences.getInt("id2", 1);
        int id3 = preferences.getInt("id3", 1);
        // Advertising always stops first, so a repeat call replaces the running beacon instead of
        // adding a second one.
        stopAdvertizing();
        // Without an id1 there is nothing to advertise, so the else branch stops the service.
        if (id1 != null && id1.length() != 0) {

            // id2 and id3 are passed as decimal strings; for the default major of 1 they are 0 and
            // 1.
            Beacon beacon = new Beacon.Builder().setId1(id1).setId2(String.valueOf(id2))
                    .setId3(String.valueOf(id3))
                    .setManufacturer(0x004c)
                    .setTxPower(-75)
                    .build();

            mBeaconTransmitter.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
            mBeaconTransmitter.startAdvertising(beacon, mCallback);

        } else {
            stopService();
        }
    }
    /**
     * Sends BLEAdvertiseStop to JS on every call, including the call that comes before each start.
     */
    private void stopAdvertizing() {
        mBeaconTransmitter.stopAdvertising();

        // Send event to JS
        JSInterface sgn = JSInterface.getSingleton();
        if (sgn != null)
            sgn.sendJSEvent("NativeEvent('BLEAdvertiseStop');");
    }
    private void stopService() {
        stopSelf();
    }

    private Notification buildForegroundNotification() {

        // Notification channel
        MessagingService.createNotificationChannel(this, MessagingService.CHANNEL_ID_BLE,
                R.string.notification_channel_ble_name,
                R.string.notification_channel_ble_description,
                NotificationManager.IMPORTANCE_LOW);

        // The Stop button broadcasts StopAction through the system, where the receiver registered
        // with registerReceiver in onCreate handles it.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(StopAction), PendingIntent.FLAG_IMMUTABLE);

        // Notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, MessagingService.CHANNEL_ID_BLE)
                .setSmallIcon(R.drawable.app128round)
                .setContentTitle(getString(R.string.notification_channel_ble_name))
                .setContentText(getString(R.string.notification_channel_ble_description))
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, "Stop", actionPendingIntent);

        return notificationBuilder.build();
    }

    /**
     * Advertising starts asynchronously. On failure, a toast shows the platform error code and the
     * service stops; on success, JS gets BLEAdvertiseStart.
     */
    private AdvertiseCallback mCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Helper.toast(service, String.format("Failed to start BLE advertising. (%d)", errorCode));
            stopService();
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            JSInterface sgn = JSInterface.getSingleton();
            if (sgn != null)
                sgn.sendJSEvent("NativeEvent('BLEAdvertiseStart');");
        }
    };

    /**
     * Entry point from an Activity. guid becomes the beacon's first id, and major is split across
     * the second and third ids. A null or empty guid gets a random UUID, and -1 means 1. Problems
     * are reported to the user in dialogs, not thrown.
     */
    public static void Start (final Activity activity, String guid, int major) {

        // Is app background restricted
        if (!Helper.isAppBackgroundRestricted(activity)) {

            // Is BLE advertisement supported on phone
            if (BeaconTransmitter.checkTransmissionSupported(activity) == BeaconTransmitter.SUPPORTED) {

                // Validate GUID
                if (guid != null && guid.length() != 0 && !Constants.guidMatcher.matcher(guid).matches()) {
                    // Reached only for a non-empty guid that fails Constants.guidMatcher; a null
                    // or empty guid goes to the else branch.
                    Helper.alert(activity, "Attention", "BLE Advertisement requires a valid GUID.", null);
                } else {
                    // Service data
                    guid = (guid == null || guid.length() == 0) ? UUID.randomUUID().toString() : guid;
                    major = major == -1 ? 1 : major;

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putString("id1", guid);
                    // Splits major into two unsigned 16-bit fields; e.g. 70000 gives id2 = 1 and id3 =
                    // 4464.
                    editor.putInt("id2", major >>> 16);
                    // Other negative values keep their bits: -2 gives id2 = 65535 and id3 = 65534.
                    editor.putInt("id3", major & 0xFFFF);
                    // apply updates the in-memory preferences at once, so the startAdvertizing
                    // call triggered below reads these new values.
                    editor.apply();

                    // Start
                    Intent intent;
                    // A running service gets a local StartAction that is handled before
                    // sendBroadcastSync returns. Otherwise startService creates the service, and
                    // onStartCommand starts advertising.
                    boolean isServiceRunning = Helper.isServiceRunning(activity, BLEService.class.getName());
                    if (isServiceRunning)
                        intent = new Intent(StartAction);
                    else
                        intent = new Intent(activity, BLEService.class);
                    if (isServiceRunning)
                        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
                    else
                        activity.startService(intent);
                }
            } else {
                Helper.alert(activity, "Attention", "BLE Advertisement is not supported on this device.", null);
            }
        } else {
            // When background work is restricted, the user is offered this app's system details
            // page to lift the restriction.
            Helper.confirm(activity, "Attention", "Application background is disabled. Do you wish to open settings and enable it? (Battery -> Background)", new Helper.DialogDelegate() {
                @Override
                public void onFinish() {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            }, null);
        }
    }

    /**
     * Has an effect only while the service runs, because its receivers are registered from
     * onCreate until onDestroy; the stop completes before this method returns.
     */
    public static void Stop(final Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(StopAction));
    }
}
