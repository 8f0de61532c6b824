/*
 * Carries one discovery round's addresses to event bus subscribers.
 */
package com.melravel.client.discovery;

import java.util.Collection;

public class DiscoveryEvent {
    private Collection<String> ips;

    public DiscoveryEvent(Collection<String> ips) {
        this.ips = ips;
    }

    public Collection<String> getIps() {
        return ips;
    }
}
