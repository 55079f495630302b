/*
 * Ranges nearby Bluetooth LE beacons with the AltBeacon library and reports each ranging cycle to
 * the page as a JSON array. The constructor checks for the BLE feature, registers parsers for
 * iBeacon, AltBeacon and the Eddystone URL, UID and TLM frames, and binds to the beacon service.
 * The range notifier is attached only in onBeaconServiceConnect, so results flow only after the
 * service has connected and startRanging has defined a region. The activity serves as the context
 * that binds and unbinds the service, and every public operation does nothing or shows an alert
 * when BLE is unsupported.
 */
package com.gartetec.mxpmobile.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Constants;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ranger implements BeaconConsumer {

  private final String TAG="Ranger";
  private Activity activity;
  private BeaconManager mBeaconManager;
  private JSInterface jsInterface;
  private Region mRegion;
  /**
   * Stays false when the device lacks BLE, and then mBeaconManager stays null. Every public method
   * checks this flag first.
   */
  private boolean mBLESupported=false;
  private RangeNotifier mRangeNotifier =
      new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
          JSONArray array = new JSONArray();
          for (Beacon beacon : beacons) {
            JSONObject object = new JSONObject();
            // Frame-specific keys (url, uid, tlm) are added first. The general keys follow in
            // their own try block, so a failure there still leaves the object in the array.
            processBeacon(beacon, object);
            try {
              object.put("id", beacon.getBluetoothAddress());
              object.put("name", beacon.getBluetoothName());
              object.put("rssi", beacon.getRssi());
              object.put("distance", beacon.getDistance());
              // Identifiers are numbered from 1 (extra_id_1, extra_id_2, ...). A 2-byte identifier
              // such as a major or minor is stored as an int and any other as an upper-case UUID.
              // index++ runs before toUuid, so an identifier that fails is skipped by the inner
              // catch and leaves a gap in the numbering.
              int index=1;
              for (Identifier id : beacon.getIdentifiers()) {
                try {
                  if (id.getByteCount()==2) {
                    object.put("extra_id_"+String.valueOf(index++), id.toInt());
                  } else {
                    object.put("extra_id_"+String.valueOf(index++), id.toUuid().toString().toUpperCase() );
                  }
                }
                catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            array.put(object);
          }
          // No event is sent for a cycle that found no beacons.
          if (array.length()>0) {
            jsInterface.sendJSEvent(String.format("NativeEvent('BLEBeacon', %s)", array.toString()));
          }
        }
      };

  public Ranger(Activity activity, JSInterface jsInterface) {
    this.jsInterface = jsInterface;
    this.activity = activity;

    // Without BLE the constructor returns early, leaving mBLESupported false and the manager
    // unset.
    if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      // Not a fatal error on unsupported platforms; ranging simply stays disabled
      return;
    }
    mBeaconManager = BeaconManager.getInstanceForApplication(this.activity);
    // Each layout gives the matching bytes (m), identifier ranges (i), the power byte (p), data
    // fields (d) and, for Eddystone, the service UUID (s). The URL layout's identifier has a
    // variable length ("v").
    BeaconParser parserIBeacon = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
    BeaconParser parserAltBeacon = new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
    BeaconParser parserEddystoneTlm = new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15");
    BeaconParser parserEddystoneUrl = new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v");
    BeaconParser parserEddystoneUid = new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");

    mBeaconManager.getBeaconParsers().add(parserIBeacon);
    mBeaconManager.getBeaconParsers().add(parserEddystoneTlm);
    mBeaconManager.getBeaconParsers().add(parserEddystoneUrl);
    mBeaconManager.getBeaconParsers().add(parserEddystoneUid);
    mBeaconManager.getBeaconParsers().add(parserAltBeacon);

    // Binding is asynchronous; onBeaconServiceConnect is called once the service is ready.
    mBeaconManager.bind(this);
    mBLESupported = true;
  }

  @Override
  public void onBeaconServiceConnect() {
    mBeaconManager.addRangeNotifier(mRangeNotifier);
  }

  private void processBeacon(Beacon beacon, JSONObject object) {
    // Eddystone frames: URL (0x10) and UID (0x00) with optional telemetry
    if (beacon.getServiceUuid() == 0xfeaa) {
      if (beacon.getBeaconTypeCode() == 0x10) {
        String url = UrlBeaconUrlCompressor.uncompress(beacon.getId1().toByteArray());
        try {
          object.put("url", url);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      else if (beacon.getBeaconTypeCode() == 0x00) {
        // eddystone-uid namespace and instance ID
        Identifier identifierNamespace = beacon.getId1();
        Identifier identifierInstance = beacon.getId2();
        try {
          object.put("uid", identifierNamespace+" "+identifierInstance);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // Extra data fields follow the TLM layout: index 0 is the version, then battery in mV,
        // temperature, advertisement count and uptime. Example: 3000 mV prints as "3.00V".
        if (beacon.getExtraDataFields().size() > 0) {
          long tel_vbatt = beacon.getExtraDataFields().get(1);
          long tel_temp = beacon.getExtraDataFields().get(2);
          long tel_advcnt = beacon.getExtraDataFields().get(3);
          long tel_devsec = beacon.getExtraDataFields().get(4);
          float vBatt = tel_vbatt / 1000.0F;
          // uptime counter is in tenths of a second
          long tel_delta = tel_devsec;
          // Example: an uptime of 900610 tenths gives 1 day (remainder 36610), 1 hour (remainder
          // 610), 1 minute (remainder 10) and 1 second, printed "1:1:1:1".
          long tel_days = tel_delta / 864000;
          tel_delta = tel_delta % 864000;
          long tel_hours = tel_delta / 36000;
          tel_delta = tel_delta % 36000;
          long tel_mins = tel_delta / 600;
          tel_delta = tel_delta % 600;
          long tel_secs = tel_delta / 10;
          // The temperature prints its high byte as whole degrees and its low byte as a plain
          // integer after the point.
          String tel = String.format("%.2fV %d.%d\u00B0C %d:%d:%d:%d %d", vBatt, tel_temp >> 8, tel_temp & 0xFF,
              tel_days, tel_hours, tel_mins, tel_secs, tel_advcnt);
          try {
            object.put("tlm", tel);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Stops ranging in the region created by the last startRanging call and tells the page that
   * discovery stopped.
   */
  public void stopRanging() {
    if (mBLESupported) {
      try {
        mBeaconManager.stopRangingBeaconsInRegion(mRegion);
        jsInterface.sendJSEvent("NativeEvent('BLEDiscoveryStop');");
      } catch (RemoteException e) {
        Logger.e(TAG, e.getMessage());
      }
    }
  }

  /**
   * Releases the beacon service bound through the activity; called when the activity is destroyed.
   */
  public void unbind() {
    if (mBLESupported) {
      mBeaconManager.unbind(this);
    }
  }

  /**
   * A null or empty UUID matches any beacon; a non-empty one must match Constants.guidMatcher or
   * an alert is shown instead. isBTEnabled shows its own alert when it returns false.
   */
  public void startRanging(String UUID, int majorMinor) {
    if (mBLESupported) {
      if (isBTEnabled()) {
        if (UUID!=null && UUID.length()!=0 && !Constants.guidMatcher.matcher(UUID).matches()) {
          Helper.alert(activity,"Attention", "BLE Advertisement requires a valid GUID.",null);
        } else {
          try {
            Identifier u = null;
            if (UUID != null && UUID.length() != 0) {
              u = Identifier.fromUuid(java.util.UUID.fromString(UUID));
            }
            Identifier maj = null;
            Identifier min = null;
            // A value of -1 leaves both major and minor as wildcards.
            if (majorMinor != -1) {
              // majorMinor packs major in the high 16 bits and minor in the low 16 bits, both unsigned.
              // Example: 65538 gives major 1 and minor 2. A value of -1 leaves both as wildcards.
              maj = Identifier.fromInt(majorMinor >>> 16);
              min = Identifier.fromInt(majorMinor & 0xFFFF);
            }
            // This region replaces mRegion, so stopRanging acts on the region started most
            // recently.
            mRegion = new Region("com.gartetec.mxpmobile", u, maj, min);
            mBeaconManager.startRangingBeaconsInRegion(mRegion);
            jsInterface.sendJSEvent("NativeEvent('BLEDiscoveryStart');");
          } catch (RemoteException e) {
            Logger.e(TAG, e.getMessage());
          }
        }
      }
    } else {
      Helper.alert(activity, "Attention", "BLE Advertisement is not supported on this device.", null);
    }
  }

  private boolean isBTEnabled() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter==null || !bluetoothAdapter.isEnabled()) {
      Helper.alert(activity, "Attention", "Bluetooth not enabled or supported.", null);
      return false;
    }
    return true;
  }

  /**
   * These BeaconConsumer methods hand service binding to the activity. getApplicationContext
   * returns the activity itself.
   */
  @Override
  public Context getApplicationContext() {
    return activity;
  }

  @Override
  public void unbindService(ServiceConnection serviceConnection) {
    activity.unbindService(serviceConnection);
  }

  @Override
  public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
    return activity.bindService(intent, serviceConnection, flags);
  }
}
