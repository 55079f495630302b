/*
 * A read-only wrapper that passes on a JmDNS event's name, type and ServiceInfo. NsdManager builds
 * a new one for every callback it forwards.
 */
package com.epson.lwprint.sdk.nsd.service;

import javax.jmdns.ServiceInfo;

/**
 * A service found, lost or resolved by Bonjour (JmDNS).
 */
public class ServiceEvent {

    private final javax.jmdns.ServiceEvent event;

    public ServiceEvent(javax.jmdns.ServiceEvent event) {
        this.event = event;
    }

    public String getName() {
        return event.getName();
    }

    public String getType() {
        return event.getType();
    }

    public ServiceInfo getInfo() {
        return event.getInfo();
    }
}
