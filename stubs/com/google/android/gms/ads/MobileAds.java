/*
 * Stand-in for Google Mobile Ads' entry point, which can't be had here; ads are not rebuilt.
 * Only the member the app calls: initialize(context, applicationCode) starts nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
