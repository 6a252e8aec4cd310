/*
 * Runs a one-shot location search and broadcasts what it finds. It first accepts a recent cached
 * GPS fix better than `accuracyLimit` and stops. Otherwise it tries a cached network fix, or live
 * network updates with a 5 second timeout. It then moves on to the GPS step in `requestLocation`,
 * which uses a cached GPS fix or live GPS updates with a 60 second timeout. Every result, or a
 * null result tagged with the provider that gave up, goes out through `notifyLocationFound`. The
 * manager, listener, handler, timeout runnables and `useGps` hold the state of the running search,
 * and `onStartCommand` clears the old listener and timeouts before it starts a new one.
 */
package ru.privara.privara.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import ru.privara.cell.CellCollector;
import ru.privara.privara.ui.widgets.PrivaraWidgetProvider;

public class GMLocationService extends Service {

    private final int retryCount = 5;
    /**
     * Read by `requestLocation`, which posts the GPS timeout after 60 * 1000 = 60000 ms.
     */
    private final int gpsTimeoutSeconds = 60;
    /**
     * A cached or received fix is used only when it reports an accuracy, and `getAccuracy`
     * (metres) is below 3000.
     */
    private final int accuracyLimit = 3000;

    /**
     * Set from `USE_GPS_EXTRA` for each search. When it is false, `requestLocation` reports a null
     * GPS result instead of starting live GPS updates.
     */
    private boolean useGps = true;

    private LocationListener locationListener;
    private LocationManager locationManager;
    private Handler handler;
    /**
     * Both timeout runnables are kept in fields so that `onLocationChanged` can cancel the one
     * that matches the provider that answered.
     */
    private Runnable gpsTimeout;
    private Runnable networkTimeout;

    /**
     * Returns null on API 23+ only when neither coarse nor fine location is granted. Otherwise it
     * returns the cached GPS fix if it is recent, and the cached network fix if not. An exception
     * from one provider's lookup does not stop the other lookup.
     */
    static Location getBestLastKnownLocation(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location network = null;
        Location gps = null;
        try {
            network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e){
            e.printStackTrace();
        }
        // The network fix is returned without any age check. For example, with a 10 minute old GPS
        // fix and a 1 hour old network fix, the network fix is returned, and it may also be null.
        if (!isRecent(gps))
            return network;
        return gps;
    }

    public static boolean isRecent(Location location) {
        // The absolute difference means a fix stamped in the future also counts. Integer division
        // gives whole seconds below 300. A fix 299.9 s old gives 299, which is recent; one 300.0 s
        // old gives 300, which is not.
        return location != null && Math.abs(System.currentTimeMillis() - location.getTime()) / 1000 < 60 * 5;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending timeout so that none runs after the service has stopped, then
        // unregisters the live listener.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Needs a non-null intent that carries an action, as `startLocationSearch` and
        // `stopLocationSearch` send.
        String action = intent.getAction();
        // Drops the listener and pending timeouts of any earlier search so two searches never feed
        // the same listener.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (locationListener != null)
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        switch (action) {
            case SEARCH_LOCATION_ACTION:
                useGps = intent.getBooleanExtra(USE_GPS_EXTRA, true);
                locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                locationListener = new LocationUpdateListener();
                // A no-argument `Handler` binds to the looper of the thread calling
                // `onStartCommand`. That looper delivers both the location callbacks and the
                // timeouts, so they never run at the same time.
                handler = new Handler();
                // A recent cached GPS fix finishes the search at once. `break` leaves the switch,
                // so no network or live request is started.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (gpsLocation != null && isRecent(gpsLocation) && gpsLocation.hasAccuracy() && gpsLocation.getAccuracy() < accuracyLimit) {
                            notifyLocationFound(gpsLocation, gpsLocation.getProvider());
                            stopSelf();
                            break;
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Location networkLocation = null;
                    try {
                        networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    // A good cached network fix is broadcast and the search goes straight to the
                    // GPS step, with no wait for a live network update.
                    if (networkLocation != null && isRecent(networkLocation) && networkLocation.hasAccuracy() && networkLocation.getAccuracy() < accuracyLimit) {
                        notifyLocationFound(networkLocation, networkLocation.getProvider());
                        requestLocation();
                    } else {
                        try {
                            // A zero minimum time and distance deliver the first available network
                            // fix. The listener then unregisters itself after that one fix.
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, handler.getLooper());
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            break;
                        }
                        // If no network fix arrives within 5000 ms, this stops the updates,
                        // broadcasts a null result tagged "network" and continues to the GPS step.
                        networkTimeout = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    locationManager.removeUpdates(locationListener);
                                    notifyLocationFound(null, LocationManager.NETWORK_PROVIDER);
                                    requestLocation();
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        handler.postDelayed(networkTimeout, 5000);
                    }
                } else
                    requestLocation();
                break;
            // `onDestroy`, which follows `stopSelf`, clears the handler callbacks and the
            // listener. The top of this method has already removed the updates too.
            case STOP_ACTION:
                stopSelf();
                break;
        }

        // The service is not recreated after it is killed, so an interrupted search is not
        // resumed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Performs the GPS step after the network step. A disabled GPS provider, or `useGps` false
     * without a good cached fix, gives a null "gps" broadcast and a stop. A good cached fix is
     * broadcast and the service stops. Otherwise live updates start, and the service stops either
     * on their first fix or on the timeout.
     */
    final void requestLocation() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            notifyLocationFound(null, LocationManager.GPS_PROVIDER);
            stopSelf();
            return;
        }
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gpsLocation != null && isRecent(gpsLocation) && gpsLocation.hasAccuracy() && gpsLocation.getAccuracy() < accuracyLimit) {
            notifyLocationFound(gpsLocation, gpsLocation.getProvider());
            stopSelf();
        } else {
            if (!useGps) {
                notifyLocationFound(null, LocationManager.GPS_PROVIDER);
                stopSelf();
            } else {
                // Reuses the listener from the network step. `onLocationChanged` tells the two
                // steps apart by the provider of the fix it receives.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, handler.getLooper());
                gpsTimeout = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            locationManager.removeUpdates(locationListener);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        notifyLocationFound(null, LocationManager.GPS_PROVIDER);
                        stopSelf();
                    }
                };
                handler.postDelayed(gpsTimeout, gpsTimeoutSeconds * 1000);
            }
        }
    }

    /**
     * Handles the first fix from either provider. Each fix is broadcast before updates are
     * removed, so each request produces a single result.
     */
    private final class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            notifyLocationFound(location, location.getProvider());
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // A network fix cancels the network timeout and starts the GPS step. Any other fix
            // cancels the GPS timeout and ends the search.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                handler.removeCallbacks(networkTimeout);
                requestLocation();
            } else {
                handler.removeCallbacks(gpsTimeout);
                stopSelf();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * The broadcast is limited to this app's package. `"type_location"` carries the provider name
     * even when the location is null, so receivers can tell which step gave no fix. Only a real
     * fix refreshes location-less widgets and is passed to `CellCollector` with a null cell
     * location.
     */
    private void notifyLocationFound(Location location, String type) {
        Intent notificationIntent = new Intent(NOTIFICATION_INTENT);
        notificationIntent.setPackage(getPackageName());
        notificationIntent.putExtra("type_location", type);
        if (location != null) {
            notificationIntent.putExtra("location", location);
            PrivaraWidgetProvider.refreshLocationlessWidgets(getApplicationContext());
            CellCollector.sendCellData(getApplicationContext(), null,location);
        }
        sendBroadcast(notificationIntent);
    }

    /**
     * On API 23+ this does nothing unless both coarse and fine location are granted. No error is
     * reported.
     */
    public static void startLocationSearch(Context ctx, boolean useGps) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        Intent i = new Intent(ctx, GMLocationService.class);
        i.setAction(GMLocationService.SEARCH_LOCATION_ACTION);
        i.putExtra(GMLocationService.USE_GPS_EXTRA, useGps);
        ctx.startService(i);
    }

    /**
     * Uses the same permission rule as `startLocationSearch`. Without both permissions no stop
     * request is sent.
     */
    public static void stopLocationSearch(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        Intent i = new Intent(ctx, GMLocationService.class);
        i.setAction(GMLocationService.STOP_ACTION);
        ctx.startService(i);
    }

    /**
     * These action and extra names connect the static starters, `onStartCommand` and the receivers
     * of `NOTIFICATION_INTENT`.
     */
    public static final String SEARCH_LOCATION_ACTION = "ru.privara.privara.action_find_location";
    public static final String USE_GPS_EXTRA = "use_gps";
    private static final String STOP_ACTION = "ru.privara.privara.action_stop_searching_location";
    public static final String NOTIFICATION_INTENT = "ru.privara.privara.action.found_current_location";
}
