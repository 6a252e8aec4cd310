/*
 * Stand-in for Google Mobile Ads' client factory, which can't be had here; ads are not rebuilt.
 * `gt.b().a(context)` makes the settings manager's client: it records that the SDK was started
 * and the app id it was given, and runs the start task it is handed.
 */
package com.google.android.gms.c;

import android.content.Context;

public final class gt {
    private static final gt instance = new gt();

    public static gt b() {
        return instance;
    }

    public hq.Client a(Context context) {
        return new Client();
    }

    static final class Client implements hq.Client {
        boolean started;
        String appId;

        @Override
        public void b() {
            started = true;
        }

        @Override
        public void a(String appId, com.google.android.gms.b.b onStarted) {
            this.appId = appId;
            if (onStarted.wrapped instanceof Runnable) {
                ((Runnable) onStarted.wrapped).run();
            }
        }
    }
}
