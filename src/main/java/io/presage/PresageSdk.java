package io.presage;

import io.presage.finder.model.IpTracker;

/**
 * The SDK's state in this app.
 */
public class PresageSdk {

    private IpTracker ipTracker;

    /**
     * Replaces any tracker set before, and keeps null as given.
     */
    public void setIpTracker(IpTracker ipTracker) {
        this.ipTracker = ipTracker;
    }
}
