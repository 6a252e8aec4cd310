/*
 * Stand-in for Google Mobile Ads' banner view (DFP), which can't be had here; ads are not
 * rebuilt. Only the members the app calls, under the short names it calls them by: the banner's
 * controller `a`, with `a()` to destroy it and `a(request)` to load an ad. It shows nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public final class PublisherAdView {
    public final Controller a = new Controller();

    /** Keeps the last request it was asked to load, and whether it was destroyed. */
    public static final class Controller {
        public Bundle lastRequest;
        public boolean destroyed;

        public void a() {
            destroyed = true;
            lastRequest = null;
        }

        public void a(Bundle request) {
            if (!destroyed) {
                lastRequest = request;
            }
        }
    }
}
