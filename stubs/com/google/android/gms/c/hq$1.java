/*
 * Stand-in for the task that Google Mobile Ads runs once its settings manager has its app id
 * (the SDK's anonymous class, under the name the app's inlined code uses); ads are not rebuilt,
 * so it starts nothing.
 */
package com.google.android.gms.c;

import android.content.Context;

public final class hq$1 implements Runnable {
    final hq manager;
    final Context context;

    public hq$1(hq manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
    }
}
