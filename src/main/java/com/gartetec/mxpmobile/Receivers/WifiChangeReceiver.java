/*
 * Sends a WiFiConnected native event to the web layer when Wi-Fi goes from not connected to
 * connected. On each broadcast, Wi-Fi counts as connected only when the radio is enabled and the
 * current connection has a network id other than -1. A static flag remembers the last state, so
 * repeated broadcasts while connected send nothing.
 */
package com.gartetec.mxpmobile.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiChangeReceiver extends BroadcastReceiver {

    /**
     * Last observed state, shared by all receiver instances for the life of the process. It starts
     * false, so the first connected broadcast after process start fires the event.
     */
    private static boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo Wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo.getNetworkId() != -1) {
                if (!connected) {

                    JSInterface sgn = JSInterface.getSingleton();
                    if (sgn != null)
                        sgn.sendJSEvent("NativeEvent('WiFiConnected');");
                }
                connected = true;

            } else {
                connected = false;
            }

        } else {
            connected = false;
        }
    }
}
