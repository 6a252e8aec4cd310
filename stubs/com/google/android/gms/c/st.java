/*
 * Stand-in for Google Mobile Ads' logger, which can't be had here; ads are not rebuilt.
 * `st.c(message, error)` logs an error.
 */
package com.google.android.gms.c;

import android.util.Log;

public final class st {
    public static void c(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
