/*
 * Stand-in for Google Analytics' tracker, which can't be had here: it logs each hit with its
 * tracking id instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only marks log lines; the SDK would collect the advertising id.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", trackingId + (advertisingIdCollection ? " (ad id) " : " ") + hit);
    }
}
