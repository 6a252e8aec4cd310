/*
 * Sets up process-wide state when the app starts: loads Settings2, attaches an analytics tracker,
 * clears the SVG bitmap cache and reports events whenever the stored launch version differs from
 * the running one, computes the histogram item width, reports the screen size on the first launch,
 * and from API level M drops the stored location and point when neither location permission is
 * granted. Each step after Settings2.init reads Settings2.instance, so init has to stay first.
 */
package ru.privara;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;

import gis.meteo.aze.R;

import java.util.Locale;

import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;
import ru.privara.privara.util.AppUtils;
import ru.privara.gmgraphics.SvgBitmapCache;

public class PrivaraApplication extends Application {

    private final String logTag = "Privara." + PrivaraApplication.class.getSimpleName();

    /**
     * Width of item in histogram
     */
    public int histogramItemWidth;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the saved language to Settings2.setLocale again after every system configuration
        // change, such as a rotation or a system locale switch.
        Settings2.setLocale(getApplicationContext(), Settings2.instance.language);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before every Settings2.instance access below; moving any later step above it would
        // read settings that have not been loaded.
        Settings2.init(getApplicationContext());

        Settings2.instance.removeUnusedWeatherData();

        Analytics analytics = Analytics.getInstance();
        analytics.tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        analytics.tracker.enableAdvertisingIdCollection(true);

        SharedPreferences preferences = Settings2.instance.preferences;
        // The empty default marks a launch with no stored version, which the code below treats as
        // a fresh install.
        String prevLaunchAppVersion = preferences.getString("ru.privara.privara.prev_launch_app_version", "");
        String currentAppVersion = "1.1.10";
        // Report the upgrade path once per app version
        if (!currentAppVersion.equals(prevLaunchAppVersion)) {
            SvgBitmapCache svgBitmapCache = SvgBitmapCache.getInstance(this);
            // The new version is stored only when clearCache returns true, so a false result keeps
            // the old value and the whole block runs again on the next launch.
            if (svgBitmapCache.clearCache(this)) {
                // An empty stored value gives "New"; any other stored value v gives "From_"
                // followed by v.
                String label = prevLaunchAppVersion.isEmpty() ? "New" : "From_"+prevLaunchAppVersion;
                Analytics.getInstance().sendEvent(getResources().getString(R.string.Category_AppVersion), currentAppVersion, label);
                preferences.edit().putString("ru.privara.privara.prev_launch_app_version", currentAppVersion).apply();

                // Only on the fresh-install path is a second event sent, recording whether the
                // package com.privara.client is present on the device.
                if (prevLaunchAppVersion.isEmpty()) {
                    Analytics.getInstance().sendEvent(getResources().getString(R.string.Category_AppVersion),
                            getString(R.string.Action_LiteInstalled),
                            AppUtils.isPackageInstalled("com.privara.client", this)
                              ? getString(R.string.Label_Yes)
                              : getString(R.string.Label_No));
                }
            }
        }

        // Integer division truncates: a smaller screen side of 1080 pixels with a resource count
        // of 7 gives 154. A count of 0 would throw ArithmeticException.
        histogramItemWidth =
                AppUtils.getSmallerScreenSide(this) / getResources().getInteger(R.integer.count_item_in_histogram);

        Settings2 settings = Settings2.instance;
        // Defaults to true when the key is absent; the flag is written as false before the event,
        // so only the launch that finds the key missing sends the screen-size event.
        boolean firstStart = settings.preferences.getBoolean("ru.privara.privara.first_start", true);
        if (firstStart) {
            settings.preferences.edit().putBoolean("ru.privara.privara.first_start", false).apply();
        }
        if (firstStart) {
            // The diagonal is formatted with "%.1f" in the default locale, so 5.47 inches becomes
            // "5.5", or "5,5" where a decimal comma is used.
            Analytics.getInstance().sendEvent(
                    getResources().getString(R.string.Category_DeviceModel),
                    getResources().getString(R.string.Action_DeviceScreenSize),
                    String.format(Locale.getDefault(), "%.1f", AppUtils.getScreenDiagonalInches(this)));
        }

        // Without any location permission the stored location is dropped
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission exists only from API level 23, hence the version guard; the
            // reset happens only when both coarse and fine access are denied.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                Settings2.instance.setCurrentLocation(null);
                Settings2.instance.setCurrentPoint(null);
            }
        }
    }
}
