// Stand-in for Nearby Connections: an in-process medium. Each client is one endpoint; clients in
// this process find each other by service id and strategy, connect once both sides accepted and
// exchange byte payloads. Callbacks arrive on the main thread, as from the real service.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The real ConnectionsClient is an interface obtained through Nearby. Here it is a class any code
 * can construct, and each instance joins the shared in-process list.
 */
public class ConnectionsClient {
    private static final List<ConnectionsClient> clients = new ArrayList<>();
    private static int lastId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String endpointId;
    private String advertisedName;
    private String advertisedService;
    private Strategy advertisedStrategy;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveredService;
    private Strategy discoveryStrategy;
    private EndpointDiscoveryCallback discoveryCallback;
    private final Map<String, Link> links = new HashMap<>();

    /** This endpoint's side of a connection to another endpoint. */
    private static class Link {
        final ConnectionsClient remote;
        final ConnectionLifecycleCallback callback;
        PayloadCallback payloadCallback;
        boolean accepted;
        boolean connected;

        Link(ConnectionsClient remote, ConnectionLifecycleCallback callback) {
            this.remote = remote;
            this.callback = callback;
        }
    }

    public ConnectionsClient() {
        synchronized (clients) {
            endpointId = String.format("%4s", Integer.toString(++lastId, 36)).replace(' ', '0').toUpperCase();
            clients.add(this);
        }
    }

    /**
     * Every failure uses the generic STATUS_ERROR code, and only the message tells the cases
     * apart. The real service reports distinct codes such as STATUS_ENDPOINT_UNKNOWN or
     * STATUS_NOT_CONNECTED_TO_ENDPOINT.
     */
    private static <T> Task<T> failure(String message) {
        return Tasks.forException(new ApiException(new Status(ConnectionsStatusCodes.STATUS_ERROR, message)));
    }

    private boolean advertisesTo(ConnectionsClient discoverer) {
        return discoverer != this && advertisingCallback != null && discoverer.discoveryCallback != null
                && advertisedService.equals(discoverer.discoveredService)
                && String.valueOf(advertisedStrategy).equals(String.valueOf(discoverer.discoveryStrategy));
    }

    private static void found(ConnectionsClient advertiser, ConnectionsClient discoverer) {
        EndpointDiscoveryCallback callback = discoverer.discoveryCallback;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedName);
        discoverer.mainHandler.post(() -> callback.onEndpointFound(advertiser.endpointId, info));
    }

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        synchronized (clients) {
            advertisedName = name;
            advertisedService = serviceId;
            advertisedStrategy = options.getStrategy();
            advertisingCallback = callback;
            for (ConnectionsClient client : clients) {
                if (advertisesTo(client)) {
                    found(this, client);
                }
            }
        }
        // Advertising again only replaces the name, service, strategy and callback and still
        // succeeds. The real service fails with STATUS_ALREADY_ADVERTISING.
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        synchronized (clients) {
            for (ConnectionsClient client : clients) {
                if (advertisesTo(client)) {
                    EndpointDiscoveryCallback callback = client.discoveryCallback;
                    client.mainHandler.post(() -> callback.onEndpointLost(endpointId));
                }
            }
            advertisingCallback = null;
        }
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (clients) {
            discoveredService = serviceId;
            discoveryStrategy = options.getStrategy();
            discoveryCallback = callback;
            for (ConnectionsClient client : clients) {
                if (client.advertisesTo(this)) {
                    found(client, this);
                }
            }
        }
        // A second call likewise succeeds, where the real service fails with
        // STATUS_ALREADY_DISCOVERING.
        return Tasks.forResult(null);
    }

    public void stopDiscovery() {
        synchronized (clients) {
            discoveryCallback = null;
        }
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (clients) {
            ConnectionsClient remote = null;
            for (ConnectionsClient client : clients) {
                if (client != this && client.endpointId.equals(endpointId) && client.advertisingCallback != null) {
                    remote = client;
                }
            }
            if (remote == null) {
                return failure("Endpoint unknown: " + endpointId);
            }
            if (links.containsKey(endpointId)) {
                return failure("Already connected to endpoint: " + endpointId);
            }
            Link local = new Link(remote, callback);
            Link other = new Link(this, remote.advertisingCallback);
            links.put(endpointId, local);
            remote.links.put(this.endpointId, other);
            ConnectionInfo remoteInfo = new ConnectionInfo(remote.advertisedName);
            ConnectionInfo localInfo = new ConnectionInfo(name);
            mainHandler.post(() -> local.callback.onConnectionInitiated(endpointId, remoteInfo));
            remote.mainHandler.post(() -> other.callback.onConnectionInitiated(this.endpointId, localInfo));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        synchronized (clients) {
            Link local = links.get(endpointId);
            if (local == null) {
                return failure("No pending connection with: " + endpointId);
            }
            local.payloadCallback = payloadCallback;
            local.accepted = true;
            Link other = local.remote.links.get(this.endpointId);
            if (other != null && other.accepted && !local.connected) {
                local.connected = true;
                other.connected = true;
                ConnectionResolution ok = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK, "Connected"));
                mainHandler.post(() -> local.callback.onConnectionResult(endpointId, ok));
                local.remote.mainHandler.post(() -> other.callback.onConnectionResult(this.endpointId, ok));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (clients) {
            Link local = links.get(endpointId);
            if (local == null || !local.connected) {
                return failure("Not connected to endpoint: " + endpointId);
            }
            Link other = local.remote.links.get(this.endpointId);
            // The receiver gets the same Payload object, and only onPayloadReceived is called. The
            // real service also reports each transfer through onPayloadTransferUpdate, which this
            // stub never calls.
            local.remote.mainHandler.post(() -> other.payloadCallback.onPayloadReceived(this.endpointId, payload));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        Task<Void> result = Tasks.forResult(null);
        for (String id : endpointIds) {
            Task<Void> sent = sendPayload(id, payload);
            if (!sent.isSuccessful()) {
                result = sent;
            }
        }
        return result;
    }

    /** Ends the connection with the endpoint; the other side gets onDisconnected. */
    public void disconnectFromEndpoint(String endpointId) {
        synchronized (clients) {
            Link local = links.remove(endpointId);
            if (local != null) {
                Link other = local.remote.links.remove(this.endpointId);
                if (other != null) {
                    local.remote.mainHandler.post(() -> other.callback.onDisconnected(this.endpointId));
                }
            }
        }
    }
}
