/*
 * Drives the app's background services under Robolectric against a local ForecastServer. These are
 * the GMScreenStateService hub with its GMService tick, GMIntentService weather, current-place and
 * language updates, GMLocationService searches by GPS, network and serving cell, GMWidgetService
 * refreshes, and the status-bar notification. Each test seeds Settings2, starts a service through
 * its public entry point and runs what was started with AppHost.runStartedServices. It then checks
 * the stored data and the prefixed broadcasts that were sent. Services that must outlive one run
 * are kept in running, so tearDown can destroy them before the property is cleared and the server
 * stops.
 */
package ru.privara.privara.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import gis.meteo.aze.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.privara.data.CurrentWeather;
import ru.privara.data.LocationWeather;
import ru.privara.gmgraphics.SvgBitmapCache;
import ru.privara.host.AppHost;
import ru.privara.privara.Settings2;
import ru.privara.privara.ui.ActMain;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;
import ru.privara.standin.ForecastServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundJobsTest {

    /**
     * All app broadcasts checked here share this prefix, and sent() adds it to the short action
     * name.
     */
    private static final String PREFIX = "ru.privara.privara.action.";

    private Application app;
    private ForecastServer server;
    /**
     * Controllers of the services started through runStartedServices(running), keyed by service
     * class. tearDown destroys each one, and a test removes an entry when it destroys that service
     * itself, so no service is destroyed twice.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.startForecastService();
    }

    @After
    public void tearDown() {
        // stops GMService's minute timer
        for (ServiceController<? extends Service> service : running.values()) {
            // Services are destroyed before the server stops, so no timer or search still running
            // reaches a closed server.
            service.destroy();
        }
        System.clearProperty("privara.forecast.url");
        server.stop();
    }

    /** Stores a favourite whose weather is long out of date. */
    private static void staleFavourite(int id, String name) {
        LocationWeather lw = new LocationWeather();
        lw.locationId = id;
        lw.locationName = name;
        // A load date at the epoch makes the data as old as it can be, which is what makes the
        // tick pick it for refresh.
        lw.loadDate = new Date(0);
        Settings2.instance.addFavorite(id);
        Settings2.instance.updateWeatherData(lw);
    }

    /**
     * Returns the application's recorded broadcasts with the prefixed action, in send order. An
     * empty list means the action was never sent.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void tickRefreshesStaleFavouritesAndKeepsWhatTheServiceFails() throws Exception {
        staleFavourite(101, "Moscow");
        staleFavourite(999, "Nowhere");
        // The JSON of 999 is captured before the tick so the whole record can be compared
        // afterwards.
        String unknown = Settings2.instance.getLocationData(999).toJson().toString();

        // the hub that ActMain starts; its GMService ticks at once and the tick asks for the update
        long before = System.currentTimeMillis();
        app.startService(new Intent(app, GMScreenStateService.class));
        // Passing running keeps the controllers of the hub and of the GMService it starts, so
        // tearDown can stop the timer.
        AppHost.runStartedServices(running);

        LocationWeather moscow = Settings2.instance.getLocationData(101);
        assertNotNull(moscow.currentWeather);
        assertFalse(moscow.getHourlyForecast().isEmpty());
        assertTrue(moscow.loadDate.getTime() >= before);
        // Only 101 succeeds, so exactly one per-place update, carrying id 101, and one full update
        // are expected.
        assertEquals(1, sent("BROADCAST_ACTION_WEATHER_INFO_UPDATED").size());
        assertEquals(101, sent("BROADCAST_ACTION_WEATHER_INFO_UPDATED").get(0).getIntExtra("locationID", 0));
        assertEquals(1, sent("BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL").size());
        // the service answers "City not found" for 999: its stored data stays as it was
        assertEquals(unknown, Settings2.instance.getLocationData(999).toJson().toString());
    }

    @Test
    public void refreshOfThePlaceThatIsTheCurrentPointRenewsThePoint() throws Exception {
        staleFavourite(101, "Moscow");
        // The current point is set to the favourite's own data, so refreshing 101 must renew the
        // point as well as the favourite.
        Settings2.instance.setCurrentPoint(Settings2.instance.getLocationData(101));
        // as the notification asks for its place when that place's data is old
        GMIntentService.startLocationUpdate(app, 101);
        AppHost.runStartedServices();

        LocationWeather current = Settings2.instance.getCurrentPoint();
        assertNotNull(current.currentWeather);
        // The renewed point carries the current-location label as its custom name and the country
        // the server returns.
        assertEquals(app.getString(R.string.current_location), current.locationCustomName);
        assertEquals("Russia", current.countryName);
        assertEquals(1, sent("UPDATED_CURRENT_LOCATION_WEATHER").size());
    }

    @Test
    public void gpsFixGivesTheCurrentPointAndTheNearbyList() throws Exception {
        // The device is given a fix in central Moscow. The search, with GPS allowed, turns it into
        // the current location, current point 101 and the nearby list.
        AppHost.placeDevice(55.7558, 37.6176);
        GMLocationService.startLocationSearch(app, true);
        AppHost.runStartedServices();

        assertEquals(55.7558, Settings2.instance.getCurrentLocation().getLatitude(), 1e-3);
        LocationWeather current = Settings2.instance.getCurrentPoint();
        assertEquals(101, current.locationId);
        assertEquals("Moscow", current.locationName);
        assertEquals(app.getString(R.string.current_location), current.locationCustomName);
        assertNotNull(current.currentWeather);
        List<String> nearby = new ArrayList<>();
        for (LocationWeather lw : Settings2.instance.getNearbyLocations()) {
            nearby.add(lw.locationName);
        }
        assertTrue(nearby.toString(), nearby.contains("Moscow (VDNKh)"));
        // The nearby-list broadcast names the provider the fix came from, here GPS.
        assertEquals(LocationManager.GPS_PROVIDER, sent("UPDATED_NEARBY_LOCATION_LIST").get(0).getStringExtra("location_type"));
        assertEquals(1, sent("UPDATED_CURRENT_LOCATION_WEATHER").size());
    }

    @Test
    public void servingCellGivesThePlaceWithGpsOff() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator and cell set here are the only location source left once GPS is off and the
        // network provider gives no fix.
        shadowOf(telephony).setNetworkOperator("25001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7701, 12345);
        shadowOf(telephony).setCellLocation(cell);
        Settings2.instance.enableGps = false;

        // the search: no network fix within 5 s and no GPS, so the nearby list comes by the cell
        GMLocationService.startLocationSearch(app, Settings2.instance.enableGps);
        AppHost.runStartedServices();
        // Idling 6 s passes the 5 s network wait. The second run then executes the services that
        // the timeout started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppHost.runStartedServices();
        assertEquals("cell", sent("UPDATED_NEARBY_LOCATION_LIST").get(0).getStringExtra("location_type"));
        assertEquals(101, Settings2.instance.getNearbyLocations().get(0).locationId);
        assertEquals(101, Settings2.instance.getCurrentPoint().locationId);

        // the notification's lookup of the current place, as GMScreenStateService asks for it
        Settings2.instance.setCurrentPoint(null);
        GMIntentService.startCurrentLocationUpdate(app);
        AppHost.runStartedServices();
        assertEquals(101, Settings2.instance.getCurrentPoint().locationId);
        assertNotNull(Settings2.instance.getCurrentPoint().currentWeather);
    }

    @Test
    public void searchTimeoutsEndWithTheirSearch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // a second search 3 s into the first one's 5 s network wait gets its own full 5 s
        GMLocationService.startLocationSearch(app, false);
        AppHost.runStartedServices(running);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GMLocationService.startLocationSearch(app, false);
        AppHost.runStartedServices(running);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // At 6 s nothing has been reported, so the first search's wait did not fire at 5 s. By 9 s
        // the second search's wait, which ends at 8 s, has passed and both reports have arrived.
        assertEquals(0, sent("found_current_location").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, sent("found_current_location").size());

        // a search waiting for GPS, stopped as GMService's onDestroy stops it, reports nothing later
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GMLocationService.startLocationSearch(app, true);
        AppHost.runStartedServices(running);
        // Removing the controller before destroying it keeps tearDown from destroying the service
        // a second time.
        running.remove(GMLocationService.class).destroy();
        // Idling 61 s lets every pending timeout run. The count stays at 2, so the destroyed
        // search posted nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(2, sent("found_current_location").size());
    }

    @Test
    public void restartedHubLeavesNoObserverOrCellListenerOfTheOldOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.startService(new Intent(app, GMScreenStateService.class));
        AppHost.runStartedServices(running);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener the first hub registered, kept to compare after the restart.
        PhoneStateListener first = shadowOf(telephony).getListener();

        // destroyed, the hub starts itself again
        running.remove(GMScreenStateService.class).destroy();
        // After destroy the registered listener is still the old one but listens to no events, so
        // the old hub's listening has ended before the restart runs.
        assertSame(first, shadowOf(telephony).getListener());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        // Running the restarted hub registers its own next-alarm observer, and exactly one must
        // remain, so the destroyed hub's observer is gone.
        AppHost.runStartedServices(running);
        Uri nextAlarm = Settings.System.getUriFor(Settings.System.NEXT_ALARM_FORMATTED);
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(nextAlarm).size());
    }

    @Test
    public void failedWidgetRefreshLeavesTheWidgetDue() throws Exception {
        // Widget 7 is bound to location 999, which the server does not know.
        new WidgetPreferences(app, 7).preferences.edit().putInt("location", 999).commit();
        // the service answers "City not found" for 999
        GMWidgetService.requestWidgetUpdate(app, 7, false);
        AppHost.runStartedServices();
        // update_date stays 0, so the widget still counts as due for its next refresh.
        assertEquals(0L, new WidgetPreferences(app, 7).preferences.getLong("update_date", 0L));
    }

    @Test
    public void languageChangeReloadsNamesAndRestartsTheMainScreen() throws Exception {
        staleFavourite(101, "Moscow");
        // The language preference is written before Settings2.init re-reads it, so the update asks
        // for names in Russian.
        Settings2.instance.preferences.edit().putString(app.getString(R.string.pref_key_language), "ru").commit();
        // as the details screen does on return from the settings with a changed language
        Settings2.init(app);
        GMIntentService.startLanguageUpdate(app);
        AppHost.runStartedServices();

        // The stored name is replaced by the Russian one the server returns.
        assertEquals("Москва", Settings2.instance.getLocationData(101).locationName);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), restart.getComponent().getClassName());
        // Both flags clear the old task, so no screen built in the previous language stays behind
        // the new main screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    /**
     * Returns the first posted notification, or null once none is posted.
     */
    private Notification posted() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationShowsThePlaceInTheUsersUnitsAndGoesWhenSwitchedOff() throws Exception {
        staleFavourite(101, "Moscow");
        Settings2.instance.preferences.edit().putBoolean("ru.privara.privara.sb_notification_enabled", true)
                .putInt("ru.privara.privara.sb_notification_location_id", 101)
                .putInt("ru.privara.privara.sb_notification_background_color", Color.WHITE)
                .putInt("ru.privara.privara.sb_notification_text_color", Color.BLUE).commit();
        // as the notification settings ask for it: posted at once, then refreshed with new data
        GMScreenStateService.requestNotificationUpdate(app);
        AppHost.runStartedServices(running);

        Notification notification = posted();
        // Applying the RemoteViews into a throwaway parent gives real views whose text, colours
        // and icon can be read.
        View root = notification.contentView.apply(app, new FrameLayout(app));
        // The expected values come from the same stored data and NTP offset that the notification
        // uses.
        CurrentWeather now = Settings2.instance.getLocationData(101).getWeatherAt(Settings2.instance.ntpOffset);
        assertEquals("Moscow", text(root, R.id.tvNotifLocationName));
        // en-US: Fahrenheit and mph
        assertEquals(String.valueOf(Math.round(now.temp * 9 / 5f + 32)), text(root, R.id.tvNotifTemp));
        String description = text(root, R.id.tvNotifWeatherDescr);
        assertTrue(description, description.startsWith(now.weatherDescription + ", "));
        // A zero wind speed may print no unit, so mph is required only when there is wind.
        assertTrue(description, now.windSpeed == 0 || description.contains("mph"));
        assertEquals(Color.WHITE, ((ColorDrawable) root.findViewById(R.id.rlMainContent).getBackground()).getColor());
        assertEquals(Color.BLUE, ((TextView) root.findViewById(R.id.tvNotifLocationName)).getCurrentTextColor());
        Bitmap icon = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.imvNotifWeatherIcon)).getDrawable()).getBitmap();
        // The icon must differ from the no-data bitmap drawn at the same width, so a weather icon
        // was actually drawn.
        assertFalse(icon.sameAs(SvgBitmapCache.getInstance(app).getWeatherBitmap("nodata", icon.getWidth())));

        Settings2.instance.preferences.edit().putBoolean("ru.privara.privara.sb_notification_enabled", false).commit();
        GMScreenStateService.requestNotificationUpdate(app);
        AppHost.runStartedServices(running);
        // With the preference off, the same request removes the notification instead of posting
        // it.
        assertEquals(null, posted());
    }
}
