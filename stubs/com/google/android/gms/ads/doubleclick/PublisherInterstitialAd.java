/*
 * Stand-in for Google Mobile Ads' full-screen ad (DFP interstitial), which can't be had here;
 * ads are not rebuilt. Only the member the app calls: loadAd(request). It keeps the last request
 * it was asked to load, and shows nothing.
 */
package com.google.android.gms.ads.doubleclick;

/**
 * Built without a Context, unlike the SDK's.
 */
public final class PublisherInterstitialAd {
    private PublisherAdRequest lastRequest;

    public void loadAd(PublisherAdRequest request) {
        lastRequest = request;
    }
}
