/*
 * Stand-in for Google Play services' object wrapper, which can't be had here; ads are not
 * rebuilt. `b.a(object)` wraps an object to hand it to an SDK client.
 */
package com.google.android.gms.b;

public final class b {
    public final Object wrapped;

    private b(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static b a(Object object) {
        return new b(object);
    }
}
