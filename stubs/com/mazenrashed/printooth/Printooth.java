// Stand-in for the Printooth Bluetooth receipt-printer library: keeps the paired printer (name and
// address, in shared preferences) and hands out the Printing object that talks to it.
package com.mazenrashed.printooth;

import android.content.Context;
import android.content.SharedPreferences;

import com.mazenrashed.printooth.utilities.Printing;

public final class Printooth {
    public static final Printooth INSTANCE = new Printooth();

    private SharedPreferences preferences;
    private Printing printing;

    private Printooth() {
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("printooth", Context.MODE_PRIVATE);
    }

    public boolean hasPairedPrinter() {
        return preferences.getString("address", null) != null;
    }

    /** Called by ScanningActivity when a printer is picked. */
    public void setPrinter(String name, String address) {
        preferences.edit().putString("name", name).putString("address", address).apply();
        printing = null;
    }

    public void removeCurrentPrinter() {
        preferences.edit().remove("name").remove("address").apply();
        printing = null;
    }

    /** The printing object of the paired printer; the same one until the pairing changes. */
    public Printing printer() {
        if (printing == null) {
            printing = new Printing(preferences.getString("address", null));
        }
        return printing;
    }
}
