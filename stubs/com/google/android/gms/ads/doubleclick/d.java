/*
 * Stand-in for Google Mobile Ads' full-screen ad (DFP interstitial), which can't be had here;
 * ads are not rebuilt. Its controller `a` loads a request with `a(request)` and shows nothing.
 */
package com.google.android.gms.ads.doubleclick;

public final class d {
    public final PublisherAdView.Controller a = new PublisherAdView.Controller();
}
