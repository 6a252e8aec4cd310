/*
 * Stand-in for Google Mobile Ads' ad request (DFP), which can't be had here; ads are not rebuilt.
 * `new c.a().a()` builds a request, whose parameters are `a`.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public final class c {
    public final Bundle a;

    c(Bundle parameters) {
        this.a = parameters;
    }

    /** The request builder. */
    public static final class a {
        private final Bundle parameters = new Bundle();

        public c a() {
            return new c(new Bundle(parameters));
        }
    }
}
