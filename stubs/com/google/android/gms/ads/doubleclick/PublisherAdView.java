/*
 * Stand-in for Google Mobile Ads' banner view (DFP), which can't be had here; ads are not
 * rebuilt. Only the members the app calls: loadAd(request) and destroy(). It keeps the last
 * request it was asked to load, and shows nothing.
 */
package com.google.android.gms.ads.doubleclick;

/**
 * Unlike the SDK's banner, not a ViewGroup here.
 */
public final class PublisherAdView {
    private PublisherAdRequest lastRequest;
    private boolean destroyed;

    public void loadAd(PublisherAdRequest request) {
        if (!destroyed) {
            lastRequest = request;
        }
    }

    public void destroy() {
        destroyed = true;
        lastRequest = null;
    }
}
