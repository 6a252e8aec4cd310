/*
 * Stand-in for the Yandex Metrica SDK, which can't be had here; metrics are not rebuilt.
 * activate(context, apiKey) only logs that the SDK was activated.
 */
package com.yandex.metrica;

import android.content.Context;
import android.util.Log;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void activate(Context context, String apiKey) {
        // Ignores the context and key; the SDK's activate starts collecting and sending metrics.
        Log.i("YandexMetrica", "activated");
    }
}
