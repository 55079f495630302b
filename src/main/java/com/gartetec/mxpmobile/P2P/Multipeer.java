/*
 * Finds and links nearby devices that use the same service id through Nearby Connections with the
 * P2P_CLUSTER strategy, and reports links and text messages to the web page as NativeEvent calls
 * through JSInterface. startBoth restarts advertising and a repeating discovery cycle. Each found
 * endpoint gets a connection request, and each initiated connection is stored in connectedUsers
 * (remote name to endpoint id) and accepted. An error result or a disconnect removes the entry and
 * requests the link again. sendMultipeerMessage sends to one name from that map or to all entries,
 * and each incoming payload is decoded as UTF-8 and reported under the sender's name, found by a
 * reverse lookup in the same map.
 */
package com.gartetec.mxpmobile.P2P;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Multipeer {
    private final String LOG_TAG = "Nearby";
    /**
     * Both builders are kept so the strategy is set once in the constructor, while build() runs on
     * every start.
     */
    private final AdvertisingOptions.Builder advertisingOptions = new AdvertisingOptions.Builder();
    private final DiscoveryOptions.Builder discoveryOptions = new DiscoveryOptions.Builder();
    private final JSInterface jsInterface;
    private final ConnectionsClient connectionsClient;
    private final String mUsername;
    /**
     * Advertisers and discoverers only see each other when they use the same service id.
     */
    private final String serviceID = "com.gartetec.mxpmobile";
    /**
     * Maps the remote endpoint name from ConnectionInfo to its endpoint id. Because the name is
     * the key, a second endpoint that announces the same name replaces the first one's id.
     */
    private final Map<String, String> connectedUsers = new HashMap<>();
    private Timer discoveryTimer;
    /**
     * Posts the stop call 10 s after each discovery start. new Handler() binds to the Looper of
     * the thread that calls startDiscoveryInterval.
     */
    private Handler handler;
    private final OnSuccessListener<Void> advertisingSuccess = aVoid -> Logger.w(LOG_TAG, "Advertise success");
    private final OnFailureListener advertisingFailure = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            jsInterface.sendJSEvent(String.format("NativeEvent('multipeerError', {error: 'Multipeer advertising failure: %s'});", e.getMessage()));
            Logger.w(LOG_TAG, "Advertise failure: " + e.getMessage());
        }
    };
    private final OnSuccessListener<Void> discoverySuccess = aVoid -> Logger.w(LOG_TAG, "Discovery success");
    private final OnFailureListener discoveryFailure = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            String message = e.getMessage();
            // A null message, or one that starts with "8034", is only logged and is not sent to
            // the page.
            if (message != null && !message.startsWith("8034")){
                jsInterface.sendJSEvent(String.format("NativeEvent('multipeerError', {error: 'Multipeer discovery failure: %s'});", message));
            }
            Logger.w(LOG_TAG, "Discovery failure: " + message);
        }
    };
    private final OnSuccessListener<Void> connectionSuccess = aVoid -> Logger.w(LOG_TAG, "Connection success");
    private final OnFailureListener connectionFailure = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            Logger.e(LOG_TAG,"Connection failure: " + e.getMessage());
            jsInterface.sendJSEvent(String.format("NativeEvent('multipeerError', {error: 'Multipeer connection failure: %s'});", e.getMessage()));
        }
    };
    private final EndpointDiscoveryCallback mEndpointDiscoveryCallback = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
            Logger.i(LOG_TAG,"Endpoint found: " + endpointId);
            // Every endpoint that is found is requested unless connectClient finds it already in
            // connectedUsers.
            connectClient(endpointId);
        }

        @Override
        public void onEndpointLost(String endpointId) {
            Logger.i(LOG_TAG, "Endpoint lost: " + endpointId);
        }
    };
    private final ConnectionLifecycleCallback mConnectionLifecycleCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            Logger.i(LOG_TAG, "Connection initiated: " + endpointId);
            // The entry is stored at initiation, before the result, so isConnected is already true
            // while the link is pending. The link is accepted without looking at info. This
            // callback serves both incoming and outgoing requests, so both sides store the entry.
            addConnection(endpointId, info.getEndpointName());
            connectionsClient.acceptConnection(endpointId, mPayloadCallback);
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution result) {
            int statusCode = result.getStatus().getStatusCode();

            // STATUS_ERROR and 8004 drop the entry and request the link again. STATUS_OK announces
            // the peer. Any other status does nothing, so the entry from initiation stays.
            switch (statusCode) {
                case ConnectionsStatusCodes.STATUS_ERROR:
                case 8004:
                    Logger.e(LOG_TAG,"Connection result: " + endpointId + " " + result.getStatus().getStatusMessage());
                    removeConnection(endpointId);
                    connectClient(endpointId);
                    break;
                case ConnectionsStatusCodes.STATUS_OK:
                    Logger.i(LOG_TAG,"Connection result: " + endpointId + " " + result.getStatus().getStatusMessage());
                    String deviceID = getUsername(endpointId);
                    if (deviceID != null){
                        jsInterface.sendJSEvent(String.format("NativeEvent('multipeerMessage', {peerName: %s, connected: true});", jsString(deviceID)));
                    }else{
                        jsInterface.sendJSEvent(String.format("NativeEvent('multipeerError', {error: 'Connected an unknown device: %s'});", endpointId));
                    }
            }
        }

        @Override
        public void onDisconnected(String endpointId) {
            Logger.i(LOG_TAG, "Endpoint disconnected: " + endpointId);
            // The entry must be removed first, because connectClient skips any endpoint that still
            // has one.
            removeConnection(endpointId);
            connectClient(endpointId);
        }
    };
    private final PayloadCallback mPayloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            Logger.w(LOG_TAG, "Got message: " + endpointId);
            // Decoded as UTF-8 to match the encoding used in sendMultipeerMessage.
            String msg = new String(payload.asBytes(), StandardCharsets.UTF_8);
            String deviceID = getUsername(endpointId);
            if (deviceID != null){
                // Both values go through jsString, so each becomes a quoted JS string literal in
                // the event call.
                jsInterface.sendJSEvent(String.format("NativeEvent('multipeerMessage', {peerName: %s, message: %s});", jsString(deviceID), jsString(msg)));
            }else{
                jsInterface.sendJSEvent(String.format("NativeEvent('multipeerError', {error: 'Got message from unknown endpoint: %s'});", endpointId));
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) { }
    };

    public Multipeer(Context context, JSInterface jsInterface){
        this.jsInterface = jsInterface;
        // The device id is the local name used both when advertising and when requesting links.
        mUsername = Helper.getDeviceId(context);
        connectionsClient = Nearby.getConnectionsClient(context);
        advertisingOptions.setStrategy(Strategy.P2P_CLUSTER);
        discoveryOptions.setStrategy(Strategy.P2P_CLUSTER);
    }

    /**
     * A peerName of null, "", "All" or "null" sends to every endpoint in connectedUsers in one
     * sendPayload call. With the map empty, nothing is sent. Any other name is sent only to its
     * mapped endpoint, and an unknown name is logged and dropped. For example, "All" with two
     * entries passes a list of two ids.
     */
    public void sendMultipeerMessage(String message, String peerName){
        Payload bytesPayload = Payload.fromBytes(message.getBytes(StandardCharsets.UTF_8));
        if (peerName != null && !peerName.equals("") && !peerName.equals("All") && !peerName.equals("null")){
            if (connectedUsers.containsKey(peerName)){
                String endPointID = connectedUsers.get(peerName);
                if (endPointID != null){
                    connectionsClient.sendPayload(endPointID, bytesPayload);
                }
            }else{
                Logger.w(LOG_TAG,"Send to unknown user: " + peerName);
            }
        }else if (connectedUsers.size() > 0) {
            connectionsClient.sendPayload(new ArrayList<>(connectedUsers.values()), bytesPayload);
        }
    }

    /**
     * Advertising, discovery and the timer are always stopped first, so repeated calls never stack
     * up. With add false the method only stops.
     */
    public void startBoth(boolean add){
        stopAdvertise();
        stopDiscovery();
        if (discoveryTimer != null)
            discoveryTimer.cancel();
        if (add){
            startAdvertise();
            startDiscoveryInterval();
        }
    }

    /**
     * Advertises the device id under serviceID. Incoming requests reach
     * mConnectionLifecycleCallback.
     */
    private void startAdvertise(){
        connectionsClient.startAdvertising(mUsername, serviceID, mConnectionLifecycleCallback, advertisingOptions.build())
                .addOnSuccessListener(advertisingSuccess)
                .addOnFailureListener(advertisingFailure);
    }

    private void stopAdvertise(){
        connectionsClient.stopAdvertising();
        Logger.w(LOG_TAG, "Advertise stop");
    }

    /**
     * Cancels the old timer and any stop calls still pending, so only one cycle runs at a time.
     */
    private void startDiscoveryInterval(){
        if (discoveryTimer != null)
            discoveryTimer.cancel();

        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        discoveryTimer = new Timer();
        handler = new Handler();
        // Runs at once (delay 0) and then every 60000 ms on the Timer's own thread. Each run
        // starts discovery and posts a stop 10000 ms later. Example: discovery is on from 0 to 10
        // s, off until 60 s, then on again until 70 s.
        discoveryTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                startDiscovery();
                handler.postDelayed(Multipeer.this::stopDiscovery, 10000);
            }
        }, 0, 60000); // 60 seconds
    }

    private void startDiscovery(){
        connectionsClient.startDiscovery(serviceID, mEndpointDiscoveryCallback, discoveryOptions.build())
                .addOnSuccessListener(discoverySuccess)
                .addOnFailureListener(discoveryFailure);
        // Logged as soon as the call is made, before the task has finished.
        Logger.w(LOG_TAG,"Discovery start");
    }

    private void stopDiscovery(){
        connectionsClient.stopDiscovery();
        Logger.w(LOG_TAG, "Discovery stop");
    }

    /**
     * Endpoints that already have an entry, even a pending one, are skipped. Results of the
     * request come back through mConnectionLifecycleCallback, the same path as incoming links.
     */
    private void connectClient(String endpointId){
        if (!isConnected(endpointId)){
            connectionsClient.requestConnection(mUsername, endpointId, mConnectionLifecycleCallback)
                    .addOnSuccessListener(connectionSuccess)
                    .addOnFailureListener(connectionFailure);
        }else{
            Logger.i(LOG_TAG, "Already connected to: " + endpointId);
        }
    }

    private void addConnection(String endpointId, String username){
        connectedUsers.put(username, endpointId);
        // This event carries only peerName and is sent at initiation, before the later
        // connected:true event.
        jsInterface.sendJSEvent(String.format("NativeEvent('multipeerMessage', {peerName: %s});", jsString(username)));
    }

    private static String jsString(String value){
        // JSONObject.quote gives a double-quoted, escaped string, for example a"b becomes "a\"b".
        // U+2028 and U+2029 are escaped as well because older JavaScript does not allow them raw
        // inside string literals.
        return JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    private boolean isConnected(String endpointId){
        return getUsername(endpointId) != null;
    }

    private void removeConnection(String endpointId){
        String username = getUsername(endpointId);
        if (username != null)
            connectedUsers.remove(username);
    }

    /**
     * Scans every entry by value and returns the first name mapped to endpointId, or null when
     * there is none.
     */
    private String getUsername(String endpointId){
        for (Map.Entry<String, String> entry : connectedUsers.entrySet()) {
            if (entry.getValue().equals(endpointId)){
                return entry.getKey();
            }
        }
        return null;
    }
}
