/*
 * Tests peer messaging over Nearby connections between the app and a second ConnectionsClient in
 * the same process. Peer plays the other device. It discovers on the app's service ID, keeps only
 * the endpoint named like the app, and can ask to connect. It accepts each connection and records
 * every payload it receives. The first test connects, sends messages both ways, then disconnects
 * and checks the error event. The second disables peers and checks, through reflection, that the
 * discovery timer was cancelled.
 */
package com.gartetec.mxpmobile.P2P;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.gartetec.mxpmobile.Util.Helper;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** J25: peers on the Nearby stand-in's in-process medium; the run's own client is the other device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class MultipeerTest {
    /**
     * Discovery finds only endpoints advertising under the same service ID.
     */
    private static final String SERVICE = "com.gartetec.mxpmobile";

    /** The other device: discovers the app's endpoint by its name and connects, or only records what it finds. */
    private static class Peer {
        final ConnectionsClient client = Nearby.getConnectionsClient(AppRun.app());
        final List<String> found = new ArrayList<>();
        final List<String> received = new ArrayList<>();
        /**
         * Set to the matching endpoint so the test can send to it and disconnect from it later.
         */
        String appEndpoint;

        final PayloadCallback payloads = new PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, Payload payload) {
                received.add(new String(payload.asBytes(), StandardCharsets.UTF_8));
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            }
        };
        final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
            @Override
            public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
                // Every initiated connection is accepted with the payload callback; without this
                // the connection would not complete.
                client.acceptConnection(endpointId, payloads);
            }

            @Override
            public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            }

            @Override
            public void onDisconnected(String endpointId) {
            }
        };

        void discover(String appName, boolean connect) {
            client.startDiscovery(SERVICE, new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                    // Only the endpoint named like the app counts; any other endpoints found are
                    // ignored.
                    if (info.getEndpointName().equals(appName)) {
                        found.add(endpointId);
                        appEndpoint = endpointId;
                        if (connect) {
                            // "tablet-2" is the name the app reports as peerName in its events.
                            client.requestConnection("tablet-2", endpointId, lifecycle);
                        }
                    }
                }

                @Override
                public void onEndpointLost(String endpointId) {
                }
            }, new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build());
            // Idles the main looper to deliver the discovery and connection callbacks before
            // discover returns.
            AppRun.idle();
        }
    }

    @Test
    public void peerConnectsAndTalks() throws Exception {
        WebActivity web = AppRun.start("", "1");
        AppRun.js(web, "EnablePeer", "{\"enableDiscovery\":true}");
        Peer peer = new Peer();
        // The app's endpoint name is taken to be its device ID.
        peer.discover(Helper.getDeviceId(web), true);
        assertTrue(AppRun.scripts().toString(), AppRun.scripts().contains(
                "try{NativeEvent('multipeerMessage', {peerName: \"tablet-2\", connected: true});}catch(e){console.log(e)}"));

        AppRun.js(web, "PeerMessage", "{\"message\":\"hello\",\"peerName\":\"tablet-2\"}");
        // The page's message reaches the peer as exactly one payload.
        assertEquals("[hello]", peer.received.toString());
        // The single quotes check that the event carries the text unchanged inside its
        // double-quoted message.
        peer.client.sendPayload(peer.appEndpoint, Payload.fromBytes("hi 'there'".getBytes(StandardCharsets.UTF_8)));
        AppRun.idle();
        assertTrue(AppRun.scripts().contains(
                "try{NativeEvent('multipeerMessage', {peerName: \"tablet-2\", message: \"hi 'there'\"});}catch(e){console.log(e)}"));

        // The peer leaves; the app calls it back, but it no longer advertises: the connection fails.
        peer.client.disconnectFromEndpoint(peer.appEndpoint);
        // Idling delivers the disconnect and the app's failed reconnection attempt.
        AppRun.idle();
        String last = AppRun.lastScript();
        assertTrue(last, last.contains("NativeEvent('multipeerError', {error: 'Multipeer connection failure: "));
        // Peers are switched off so nothing carries on after the test.
        AppRun.js(web, "EnablePeer", "{}");
    }

    @Test
    public void disablingPeersStopsAdvertisingAndTheDiscoveryTimer() throws Exception {
        WebActivity web = AppRun.start("", "1");
        AppRun.js(web, "EnablePeer", "{\"enableDiscovery\":true}");
        // Disabled straight after enabling, before any peer looks.
        AppRun.js(web, "EnablePeer", "{\"enableDiscovery\":false}");
        Peer peer = new Peer();
        peer.discover(Helper.getDeviceId(web), false);
        // Nothing is found, so the app no longer advertises.
        assertEquals(0, peer.found.size());

        Field multipeer = JSInterface.class.getDeclaredField("multipeer");
        multipeer.setAccessible(true);
        Field timer = Multipeer.class.getDeclaredField("discoveryTimer");
        timer.setAccessible(true);
        // Reads the singleton JSInterface's multipeer field, then that object's discoveryTimer.
        Timer discovery = (Timer) timer.get(multipeer.get(JSInterface.getSingleton()));
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
            // fail means the timer was still active.
            discovery.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the discovery timer still runs");
        } catch (IllegalStateException cancelled) {
            // a cancelled timer takes no task
        }
    }
}
