/*
 * Tracks nearby Wi-Fi Direct peers for the discover-printer object. startDiscover registers for
 * peer-change broadcasts and starts discovery, and each broadcast asks for the full peer list,
 * which updatePeers compares by device address with the previous list. New addresses go to
 * addPeersDevice and vanished ones to removePeersDevice. stopDiscover ends discovery and
 * unregisters the receiver, so it must follow startDiscover.
 */
package com.epson.lwprint.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi Direct peer discovery for {@link LWPrintDiscoverPrinter}: each peer that appears or
 * goes is handed to addPeersDevice or removePeersDevice. Peers have no IP address before a
 * group is formed, so none is passed.
 */
public class LWPrintDiscoverPrinterWifiDirect {

    private final Context mContext;
    private final LWPrintDiscoverPrinter mDiscoverPrinter;
    private final WifiP2pManager mManager;
    private final WifiP2pManager.Channel mChannel;
    /**
     * Last reported peers keyed by device address; a peer whose address stays but whose name or
     * status changes is not reported again.
     */
    private final Map<String, WifiP2pDevice> mPeers = new HashMap<String, WifiP2pDevice>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast only signals a change, so the whole list is requested; the listener
            // runs on the main looper given to the channel.
            mManager.requestPeers(mChannel, peers -> updatePeers(peers.getDeviceList()));
        }
    };

    /**
     * @throws NullPointerException when the device has no Wi-Fi Direct
     */
    public LWPrintDiscoverPrinterWifiDirect(Context context, LWPrintDiscoverPrinter discoverPrinter) {
        mContext = context;
        mDiscoverPrinter = discoverPrinter;
        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        mChannel = mManager.initialize(context, context.getMainLooper(), null);
    }

    public void startDiscover() {
        // Registering before discoverPeers lets the first change broadcast be received.
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        mManager.discoverPeers(mChannel, null);
    }

    public void stopDiscover() {
        mManager.stopPeerDiscovery(mChannel, null);
        mContext.unregisterReceiver(mReceiver);
    }

    private synchronized void updatePeers(Collection<WifiP2pDevice> devices) {
        Map<String, WifiP2pDevice> current = new HashMap<String, WifiP2pDevice>();
        for (WifiP2pDevice device : devices) {
            current.put(device.deviceAddress, device);
            if (!mPeers.containsKey(device.deviceAddress)) {
                mDiscoverPrinter.addPeersDevice(device.deviceName, null, device.deviceAddress,
                        device.primaryDeviceType, device.status);
            }
        }
        for (WifiP2pDevice device : mPeers.values()) {
            if (!current.containsKey(device.deviceAddress)) {
                mDiscoverPrinter.removePeersDevice(device.deviceName, null, device.deviceAddress,
                        device.primaryDeviceType, device.status);
            }
        }
        // Replacing rather than merging makes this list the baseline for the next comparison;
        // removed peers are reported with their last seen values.
        mPeers.clear();
        mPeers.putAll(current);
    }
}
