/*
 * Each send method builds a fresh map of hit fields under the tracker's "&"-prefixed parameter
 * names and hands it to the one shared tracker. tracker starts null and is public, so it has to be
 * set before the first send, or the call throws.
 */
package ru.privara.privara;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The app's analytics: screens, events and timings go to the tracker that PrivaraApplication sets
 * at start.
 */
public final class Analytics {

    private static final Analytics instance = new Analytics();

    public Tracker tracker;

    public static Analytics getInstance() {
        return instance;
    }

    public void sendEvent(String category, String action, String label) {
        HashMap<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        tracker.send(hit);
    }

    public void sendScreen(String screenName) {
        HashMap<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        hit.put("&cd", screenName);
        tracker.send(hit);
    }

    public void trackTimeSpent(String category, String action, String label, long millis) {
        HashMap<String, String> hit = new HashMap<>();
        hit.put("&t", "timing");
        hit.put("&utc", category);
        hit.put("&utv", action);
        hit.put("&utl", label);
        // The duration goes in as a decimal string, since the hit map holds only strings.
        hit.put("&utt", String.valueOf(millis));
        tracker.send(hit);
    }
}
