package com.epson.lwprint.sdk.nsd.service;

/**
 * Told about services of a type that {@link com.epson.lwprint.sdk.nsd.NsdManager} browses.
 */
public interface ServiceListener {

    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    /**
     * Called once the service's address, port and TXT record are known.
     */
    void serviceResolved(ServiceEvent event);
}
