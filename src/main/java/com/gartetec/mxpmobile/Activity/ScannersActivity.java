/*
 * Lets the user pick a Bluetooth device and returns it to the caller as the activity result. The
 * bonded list shows already paired devices, and a tap returns one. The add button switches to a
 * discovery list, where a tap starts pairing, and a successful bond reported by
 * BluetoothStateReceiver returns that device. The device lists and their adapters are filled
 * together, so a clicked row position indexes the matching device. Static helpers save the last
 * scanner's name in a private preference file and look up a bonded device by that name.
 */
package com.gartetec.mxpmobile.Activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Util.Constants;
import com.gartetec.mxpmobile.Util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ScannersActivity extends Activity {

	private BluetoothAdapter        bluetoothAdapter;
	/**
	 * Each list holds devices in the same order as the rows of its adapter, so list-click
	 * positions index it directly.
	 */
	private List<BluetoothDevice>   detectedDevices;
	private List<BluetoothDevice>   pairedDevices;
	ArrayAdapter<String>            pairedAdapter;
	ArrayAdapter<String>            detectedAdapter;

	private RelativeLayout          VBondedDevices;
	private RelativeLayout          VDetectedDevices;
	private FloatingActionButton    BDeviceAdd;

	Context         context;
	/**
	 * True while the discovery list is shown; onBDeviceOkClick uses it to decide between going
	 * back and finishing.
	 */
	private boolean showingDetected = false;

	//	Listener
	BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver();
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy.
	 */
	BluetoothDiscoveryReceiver bluetoothDiscoveryReceiver = new BluetoothDiscoveryReceiver();

	//  Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanners);
		context = this;

		//  Pointer to resources
		ListView paired = (ListView) findViewById(R.id.bondedReadersList);
		ListView detected = (ListView) findViewById(R.id.detectedReadersList);
		VBondedDevices = (RelativeLayout) findViewById(R.id.VBondedDevices);
		VDetectedDevices = (RelativeLayout) findViewById(R.id.VDetectedDevices);
		BDeviceAdd = (FloatingActionButton) findViewById(R.id.BDeviceAdd);

		//  Initialize variables
		detectedDevices = new ArrayList<>();
		pairedDevices = new ArrayList<>();
		pairedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		detectedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

		//  Handle List-View Clicks, add adapters to show data in list-view
		paired.setOnItemClickListener(bondedItemClick);
		detected.setOnItemClickListener(detectedItemClick);
		paired.setAdapter(pairedAdapter);
		detected.setAdapter(detectedAdapter);

		//  Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If Bluetooth is off, enabling it is requested before the bonded devices are read.
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}

		//  Load information from bluetooth adapter
		updateBondedList();

		//  Listeners
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(bluetoothStateReceiver, intentFilter);
		IntentFilter intentFilterScan = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(bluetoothDiscoveryReceiver, intentFilterScan);
	}
	
	//  Bluetooth Section

	private void updateBondedList() {
		//	Get paired devices
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		//	Clear adapter
		pairedAdapter.clear();

		//	Add paired devices
		if (pairedDevices.size() > 0) {
			// The device goes into the field list, not the local set of the same name, so
			// bondedItemClick can find it by row index.
			for (BluetoothDevice device : pairedDevices) {
				this.pairedDevices.add(device);
				pairedAdapter.add(String.format("%s - %s", device.getName(), device.getAddress()));
			}
		}
		pairedAdapter.notifyDataSetChanged();
	}

	/**
	 * Searches only bonded devices; discovered but unpaired ones are not considered.
	 */
	public static BluetoothDevice getBluetoothDeviceByName(String searchName) {
		BluetoothDevice returnDevice = null;

		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			String deviceName = device.getName();
			// Returns the first bonded device with an exactly matching name; with no match, or an
			// empty saved name, the result is null. Devices that report no name are passed over.
			if (deviceName != null && deviceName.equals(searchName)) {
				returnDevice = device;
				break;
			}
		}

		return returnDevice;
	}

	private void startDiscovery() {
		// Any running discovery is cancelled first, so a new scan always starts from the
		// beginning.
		stopDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	private void stopDiscovery() {
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	//  Lifecycle
	@Override
	public void onDestroy() {
		super.onDestroy();

		//  shutdown listeners
		unregisterReceiver(bluetoothStateReceiver);
		unregisterReceiver(bluetoothDiscoveryReceiver);
		stopDiscovery();
	}

	//  ----------------------------------------------------------------------------
	//  Button handlers

	public void onBDeviceAddClick(View v) {
		// Swaps the bonded view for the discovery view and hides the add button until the user
		// goes back.
		VDetectedDevices.setVisibility(View.VISIBLE);
		VBondedDevices.setVisibility(View.INVISIBLE);
		BDeviceAdd.setVisibility(View.INVISIBLE);
		showingDetected = true;

		startDiscovery();
	}

	public void onBDeviceOkClick(View v) {
		// OK first returns from discovery to the bonded list. Only on the bonded list does it
		// finish, with no device.
		if (showingDetected) {
			showingDetected = false;
			VDetectedDevices.setVisibility(View.INVISIBLE);
			VBondedDevices.setVisibility(View.VISIBLE);
			BDeviceAdd.setVisibility(View.VISIBLE);

			stopDiscovery();
		} else {
			//  finish the activity - return result
			finishWithDevice(null);
		}
	}

	private void finishWithDevice(BluetoothDevice device){
		//  finish the activity - return result
		Intent intent = new Intent();
		// With a null device the result is still RESULT_OK, only without the device extra.
		if (device!=null) intent.putExtra(Constants.ACTIVITY_RESULT_DEVICE, device);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * detectedItemClick - handle list item clicks from ListView
	 */
	private final AdapterView.OnItemClickListener detectedItemClick = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			//  Bind new device
			if (detectedDevices.size() > position) {
				// Pairing runs asynchronously; its outcome arrives through BluetoothStateReceiver,
				// which finishes with the device on success.
				BluetoothDevice device = detectedDevices.get(position);
				device.createBond();
				Helper.toast(context, "Binding device - please wait.");
			}
		}
	};

	/**
	 * bondedItemClick - handle list item clicks from ListView
	 */
	private final AdapterView.OnItemClickListener bondedItemClick = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// A position past the stored devices is ignored.
			if (pairedDevices.size() > position) {
				BluetoothDevice device = pairedDevices.get(position);
				finishWithDevice(device);
			}
		}
	};

	//  Bluetooth scanners/handlers

	private class BluetoothStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				final int state 		    = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				final BluetoothDevice remote    = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// BOND_NONE reports failure, and BOND_BONDED returns the device named in the
				// broadcast once the alert is confirmed. Other states, such as bonding in
				// progress, are ignored.
				switch (state) {
					case BluetoothDevice.BOND_NONE: {
						//	Failed
						Helper.toast(context, "Pairing failed.");
						break;
					}
					case BluetoothDevice.BOND_BONDED: {
						//	Success

						//	Alert user
						Helper.alert(context, "Pairing successful", "Press OK to continue", new Helper.DialogDelegate() {

							@Override
							public void onFinish() {
								//	finish the activity - return result
								finishWithDevice(remote);
							}
						});
						break;
					}
				}
			}
		}
	}

	private class BluetoothDiscoveryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				//	Get found device
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				boolean found = false;

				//	Check if device list contains the found device
				for (int i = 0; i < detectedDevices.size(); i++) {
					// Devices are compared by address, so a device reported several times in one
					// scan appears once.
					if (device.getAddress().equals(detectedDevices.get(i).getAddress()))
						found = true;
				}

				//	Add detected device if it is not already in found list.
				if (!found) {
					detectedAdapter.add(String.format("%s - %s", device.getName(), device.getAddress()));
					detectedDevices.add(device);
					detectedAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	//  Device name preferences

	public static BluetoothDevice getLastConnectedDevice(Context context) {
		// With no saved name the empty default is searched for, and the lookup returns the first
		// bonded device named exactly that, or null.
		String lastScanner = loadDeviceName(context);
		return getBluetoothDeviceByName(lastScanner);
	}

	public static void saveDeviceName(Context context, String name) {
		// Uses a separate private preference file, not the default preferences used by the
		// settings screen.
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.last_rfid_scanner), name);
		editor.apply();
	}

	private static String loadDeviceName(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		return sharedPref.getString(context.getString(R.string.last_rfid_scanner), "");
	}
}
