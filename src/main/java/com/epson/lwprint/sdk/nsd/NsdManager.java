/*
 * Wraps one JmDNS instance, created in the constructor for the given address, which close must
 * eventually shut down. Callers register this package's ServiceListener, and each one is adapted
 * once into a JmDNS listener. Every JmDNS callback is forwarded wrapped in a new ServiceEvent.
 * Adding and removing listeners are synchronized on the manager, so the adapter map is never
 * changed by two threads at once.
 */
package com.epson.lwprint.sdk.nsd;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.nsd.service.ServiceEvent;
import com.epson.lwprint.sdk.nsd.service.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;

/**
 * Bonjour (mDNS/DNS-SD) browsing on one network interface, carried out by JmDNS.
 */
public class NsdManager {

    private final JmDNS jmdns;
    /**
     * Keeps one adapter per caller listener because removeServiceListener must hand JmDNS the same
     * instance it was given. Entries stay after removal, so a listener that is added again gets
     * its old adapter back.
     */
    private final Map<ServiceListener, javax.jmdns.ServiceListener> listeners = new HashMap<>();

    public NsdManager(InetAddress address) throws IOException {
        jmdns = JmDNS.create(address);
    }

    /**
     * Asks for the service's address, port and TXT record; they arrive through serviceResolved.
     * @param timeout milliseconds to wait for the answer
     */
    public void requestServiceInfo(String type, String name, int timeout) {
        jmdns.requestServiceInfo(type, name, timeout);
    }

    public synchronized void addServiceListener(String type, final ServiceListener listener) {
        javax.jmdns.ServiceListener adapter = listeners.get(listener);
        if (adapter == null) {
            adapter = new javax.jmdns.ServiceListener() {
                public void serviceAdded(javax.jmdns.ServiceEvent event) {
                    listener.serviceAdded(new ServiceEvent(event));
                }

                public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                    listener.serviceRemoved(new ServiceEvent(event));
                }

                public void serviceResolved(javax.jmdns.ServiceEvent event) {
                    listener.serviceResolved(new ServiceEvent(event));
                }
            };
            listeners.put(listener, adapter);
        }
        // Registration happens even when the adapter already existed, so one listener can browse
        // several types.
        jmdns.addServiceListener(type, adapter);
    }

    public synchronized void removeServiceListener(String type, ServiceListener listener) {
        javax.jmdns.ServiceListener adapter = listeners.get(listener);
        if (adapter != null) {
            // A listener that was never added has no adapter, and the call does nothing.
            jmdns.removeServiceListener(type, adapter);
        }
    }

    public void unregisterAllServices() {
        jmdns.unregisterAllServices();
    }

    public void close() {
        try {
            // A failure to close is only logged, so the caller sees no difference from success.
            jmdns.close();
        } catch (IOException e) {
            LWPrintLogger.w("NsdManager", "", e);
        }
    }
}
