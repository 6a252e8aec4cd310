/*
 * Thin static wrappers over org.json's opt methods, each passing a fixed default.
 */
package ru.privara.net.json;

import org.json.JSONObject;

/**
 * Readers for stored JSON that never throw: a missing key or a JSON null gives 0, false or "".
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static int optInt(JSONObject json, String key) {
        return json.optInt(key, 0);
    }

    public static long optLong(JSONObject json, String key) {
        return json.optLong(key, 0L);
    }

    public static double optDouble(JSONObject json, String key) {
        return json.optDouble(key, 0.0);
    }

    public static boolean optBoolean(JSONObject json, String key) {
        return json.optBoolean(key, false);
    }

    public static String optString(JSONObject json, String key) {
        // isNull is checked first because optString turns a JSON null into the text "null" rather
        // than the fallback; isNull is also true for a missing key.
        return json.isNull(key) ? "" : json.optString(key, "");
    }
}
