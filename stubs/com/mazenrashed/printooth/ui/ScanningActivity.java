// Stand-in for Printooth's printer picking screen: lists the bonded Bluetooth devices; a tap pairs
// that one as the printer and finishes with RESULT_OK (back gives RESULT_CANCELED).
package com.mazenrashed.printooth.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mazenrashed.printooth.Printooth;

import java.util.ArrayList;
import java.util.List;

public class ScanningActivity extends Activity {
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select printer");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> names = new ArrayList<>();
        if (adapter != null) {
            // Only bonded devices are listed; Printooth's screen also discovers new ones.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> select(devices.get(position)));
        setContentView(list);
    }

    private void select(BluetoothDevice device) {
        Printooth.INSTANCE.init(this);
        Printooth.INSTANCE.setPrinter(device.getName(), device.getAddress());
        setResult(RESULT_OK);
        finish();
    }
}
