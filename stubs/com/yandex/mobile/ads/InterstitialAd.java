/*
 * Stand-in for Yandex Mobile Ads' full-screen ad, which can't be had here; ads are not rebuilt.
 * It keeps the last request it was asked to load, and shows nothing.
 */
package com.yandex.mobile.ads;

public final class InterstitialAd {
    private AdRequest lastRequest;
    private boolean destroyed;

    public void loadAd(AdRequest request) {
        if (!destroyed) {
            // Only stores the request; the SDK's loadAd fetches an ad over the network.
            lastRequest = request;
        }
    }

    public void destroy() {
        destroyed = true;
        lastRequest = null;
    }
}
