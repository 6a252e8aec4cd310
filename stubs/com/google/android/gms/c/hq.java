/*
 * Stand-in for Google Mobile Ads' settings manager, which can't be had here; ads are not
 * rebuilt. Under the short names the app's inlined start-up code uses: `hq.a()` the single
 * manager, `hq.a` the lock it is set up under, `b` its client (made by `gt.b().a(context)`),
 * whose `b()` starts the SDK and `a(appId, wrapper)` hands it the app id.
 */
package com.google.android.gms.c;

import android.os.RemoteException;

public final class hq {
    public static final Object a = new Object();
    private static hq instance;

    public Client b;

    public static hq a() {
        synchronized (a) {
            if (instance == null) {
                instance = new hq();
            }
            return instance;
        }
    }

    /** The SDK's client: started once, then told the app id. */
    public interface Client {
        void b() throws RemoteException;

        void a(String appId, com.google.android.gms.b.b onStarted) throws RemoteException;
    }
}
