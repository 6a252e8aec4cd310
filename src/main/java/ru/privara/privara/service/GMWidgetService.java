/*
 * Redraws home-screen weather widgets and refreshes the forecasts behind them, running as an
 * IntentService. The static request methods start the service with one of three actions, and
 * onHandleIntent dispatches on that action. Widgets are drawn through renderWidget in states 0, 1
 * or 2, data is refreshed through refreshWeatherData, and a one-shot alarm then redelivers a
 * view-only redraw two seconds later. Cached forecasts and the current position live in the shared
 * Settings2 singleton and per-widget settings in WidgetPreferences, so refreshWeatherData must
 * write there before renderWidget can show new data. A widget whose stored location is -1 follows
 * the device, located from a recent GPS or network fix or else from the serving cell tower.
 */
package ru.privara.privara.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import gis.meteo.aze.R;

import java.util.ArrayList;
import java.util.Calendar;

import ru.privara.cell.CellCollector;
import ru.privara.cell.CellInfo2;
import ru.privara.data.PrivaraApi;
import ru.privara.data.LocationWeather;
import ru.privara.data.error.ServiceException;
import ru.privara.privara.Settings2;
import ru.privara.privara.ui.widgets.WidgetBuilder;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;
import ru.privara.privara.util.AppUtils;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so the
 * Thread.sleep calls below hold back later requests but not the UI thread.
 */
public class GMWidgetService extends IntentService {
    // region Constants
    private static final String ACTION_UPDATE_WIDGET = "ACTION_UPDATE_WIDGET";
    /**
     * These action strings are the case labels in onHandleIntent; an intent with any other action
     * matches no case and does nothing.
     */
    private static final String ACTION_UPDATE_ALL_WIDGETS = "ACTION_UPDATE_ALL_WIDGETS";
    private static final String ACTION_UPDATE_VIEW_WIDGET = "ACTION_UPDATE_VIEW_WIDGET";
    // endregion

    // region Constructor
    public GMWidgetService() {
        // The name is given to the IntentService worker thread.
        super("GMWidgetService");
    }
    // endregion

    // region Private methods
    private void scheduleViewUpdate(int widgetId) {
        Intent intent = new Intent(this, GMWidgetService.class);
        intent.setAction(ACTION_UPDATE_VIEW_WIDGET);
        intent.putExtra("widgetID", widgetId);
        intent.putExtra("force_update_data", false);
        intent.putExtra("widget_state", 0);

        // Intent equality ignores extras, so every widget's intent would compare equal under
        // request code 0; copying the intent's own URI into its data makes it differ per widget,
        // and getService returns a separate pending intent for each.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device; with elapsedRealtime at
        // 100000 the alarm is due at 102000 and is delivered late if the device is asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, pendingIntent);

    }

    /**
     * Builds the widget's RemoteViews from its preferences and the cached forecast, then pushes
     * them to the launcher; state is passed through to WidgetBuilder unchanged.
     */
    private void renderWidget(int widgetId, int state) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // A null result means no provider info for this id, for example after the widget was
        // removed, and nothing is drawn.
        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
        if (widgetInfo == null)
            return;

        // A zero width or height skips drawing entirely, leaving the previous views on screen.
        Point size = AppUtils.getWidgetSize(this, widgetId);
        if (size.x == 0 || size.y == 0)
            return;

        WidgetPreferences preferences = new WidgetPreferences(this, widgetId);

        // Строим RemoteView из настроек
        WidgetBuilder builder = new WidgetBuilder(this).setSize(size.x, size.y);

        // The forecast can be null when nothing is cached for the location, and the builder
        // receives that value as it is.
        builder.weatherData = Settings2.instance.getLocationData(preferences.getLocation());
        builder.widgetType = preferences.getViewType();
        builder.textColor = preferences.getFontColor();
        builder.backgroundColor = preferences.getBackgroundColor();
        builder.showClock = preferences.getShowClock();
        builder.widgetId = widgetId;
        builder.state = state;

        RemoteViews rv = null;
        int viewType = builder.widgetType;
        // View types 0 and 8, and 1 and 9, share a layout builder; within each pair of builders
        // the boolean argument picks the variant. Any other type leaves rv null, so the widget is
        // not updated.
        switch (viewType) {
            case 0:
            case 8:
                rv = builder.createRemoteViews(false);
                break;
            case 1:
            case 9:
                rv = builder.createRemoteViews(true);
                break;
            case 2:
                rv = builder.createRemoteViews1x1(false);
                break;
            case 3:
                rv = builder.createRemoteViews1x1(true);
                break;
            case 4:
                rv = builder.createRemoteFactForecastViews(false);
                break;
            case 5:
                rv = builder.createRemoteFactForecastViews(true);
                break;
            case 6:
                rv = builder.createRemote2x1Views(false);
                break;
            case 7:
                rv = builder.createRemote2x1Views(true);
                break;
        }

        // Keeps the stored withTime flag in line with the layout actually built: true for the
        // clock layout and false for everything else. The first two branches write only on change.
        // onHandleIntent reads this flag to decide whether to skip a refresh and which state to
        // draw.
        if (rv != null) {
            if (rv.getLayoutId() == R.layout.widget_base_with_clock) {
                if (!preferences.getWithTime())
                    preferences.setWithTime(true);
            } else if (rv.getLayoutId() == R.layout.widget_base) {
                if (preferences.getWithTime())
                    preferences.setWithTime(false);
            } else {
                preferences.setWithTime(false);
            }

            // Если построено представление виджета -> отображаем
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
    }
    // endregion

    // region Public static methods
    public static void requestViewUpdate(Context context, int widgetID) {
        // No widget_state extra is added, so the view-only handler falls back to state 0.
        Intent intent = new Intent(context, GMWidgetService.class);
        intent.setAction(ACTION_UPDATE_VIEW_WIDGET);
        intent.putExtra("widgetID", widgetID);

        context.startService(intent);
    }

    /**
     * force is passed along to refreshWeatherData, which then ignores a fresh cache and also
     * bypasses the early skip in onHandleIntent.
     */
    public static void requestWidgetUpdate(Context context, int widgetId, boolean force) {
        Intent intent = new Intent(context, GMWidgetService.class);
        intent.setAction(ACTION_UPDATE_WIDGET);
        intent.putExtra("widgetID", widgetId);
        intent.putExtra("force_update_data", force);
        context.startService(intent);
    }

    /**
     * Queues one pass over every widget id known to Settings2.
     */
    public static void requestAllWidgetsUpdate(Context context, boolean force) {
        Intent intent = new Intent(context, GMWidgetService.class);
        intent.setAction(ACTION_UPDATE_ALL_WIDGETS);
        intent.putExtra("force_update_data", force);
        context.startService(intent);
    }

    /**
     * Brings the cached forecast for one widget up to date and returns false on any failure. It
     * returns true when the cache is still fresh, when no location could be resolved, or after a
     * successful download or copy.
     */
    private boolean refreshWeatherData(int widgetId, boolean force) {
        boolean result = true;

        // The freshness window is the larger of the resource value in seconds and updatePeriod in
        // minutes; with 600 and 30 it is max(600000, 1800000) = 1800000 ms.
        long updateInterval = Math.max(
                getResources().getInteger(R.integer.interval_for_update_weather) * 1000,
                Settings2.instance.updatePeriod * 60 * 1000);

        WidgetPreferences preferences = new WidgetPreferences(getApplicationContext(), widgetId);
        int widgetLocationId = preferences.getLocation();

        LocationWeather cachedWeather = Settings2.instance.getLocationData(widgetLocationId);
        if (cachedWeather != null && !force) {
            // Math.abs makes a load date in the future count by its distance from now as well.
            if (Math.abs(System.currentTimeMillis() - cachedWeather.loadDate.getTime()) < updateInterval)
                return true;
        }

        try {
            String language = Settings2.instance.language;
            int timeout = getResources().getInteger(R.integer.internet_timeout_in_ms);

            // -1 means no location was resolved; if it stays -1 nothing is fetched and the method
            // still returns true.
            int locationId = -1;
            if (widgetLocationId == -1) {
                // Seeded from the cached entry, so when the position has not moved the same
                // location id is reused without a server lookup.
                locationId = cachedWeather != null ? cachedWeather.locationId : -1;

                Location location = null;

                LocationManager locationManager = (LocationManager) getSystemService
                        (Context.LOCATION_SERVICE);
                // The network provider alone is enough; GPS counts only when the enableGps setting
                // is on.
                boolean useGeolocation = locationManager.isProviderEnabled
                        (LocationManager.NETWORK_PROVIDER) ||
                        (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                                Settings2.instance.enableGps);

                // From Android M on, geolocation is dropped only when both coarse and fine
                // location permissions are denied; below M the check is skipped.
                if (useGeolocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED)
                    useGeolocation = false;

                if (useGeolocation) {
                    LocationManager lm = (LocationManager) this.getApplicationContext()
                            .getSystemService(Context.LOCATION_SERVICE);

                    Location netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Location gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    // A GPS fix that isRecent approves wins; otherwise the network fix is taken,
                    // which may be null.
                    if (GMLocationService.isRecent(gpsLoc))
                        location = gpsLoc;
                    else
                        location = netLoc;

                    if (location != null) {
                        // A fix 30 minutes (1800000 ms) old or older is treated as unusable,
                        // switching to the cell-tower lookup.
                        if (System.currentTimeMillis() - location.getTime() >= 30 * 60 * 1000)
                            useGeolocation = false;
                    } else
                        useGeolocation = false;
                }

                if (!useGeolocation) {
                    CellInfo2 info = CellCollector.collectCellRecord(this, null);

                    // An mcc of -1 means no usable cell record, and the refresh fails without a
                    // server call.
                    if (info.mcc == -1) {
                        return false;
                    } else {
                        try {
                            ArrayList<LocationWeather> response = PrivaraApi.getInstance()
                                    .getCitiesByCellTower(info.mnc, info.mcc, info.lac,
                                            info.cellId, 1, language, false, timeout, true, null);

                            // Only the first city is used; an empty reply keeps the seeded
                            // location id.
                            if (response.size() > 0)
                                locationId = response.get(0).locationId;
                        } catch (Exception e) {
                            // Any failure of the cell lookup ends the refresh as failed rather
                            // than falling through to the outer handlers.
                            return false;
                        }
                    }

                } else {
                    // The server is queried only when no position is stored, either coordinate
                    // moved by a hundredth or more after rounding, or nothing is cached; otherwise
                    // the cached location id stands.
                    Location currentGeolocation = Settings2.instance.getCurrentLocation();
                    // Местоположение изменилось или прогноза ещё нет -> ищем локацию на сервере
                    if (currentGeolocation == null ||
                            Math.abs(AppUtils.roundToHundredths(currentGeolocation.getLatitude()) -
                                    AppUtils.roundToHundredths(location.getLatitude())) >= 0.01f ||
                            Math.abs(AppUtils.roundToHundredths(currentGeolocation.getLongitude()) -
                                    AppUtils.roundToHundredths(location.getLongitude())) >= 0.01f ||
                            cachedWeather == null) {
                        CellCollector.sendCellData(this, null, location);
                        ArrayList<LocationWeather> response = PrivaraApi.getInstance()
                                .getCitiesByLocation(location.getLatitude(), location.getLongitude(),
                                        1, language, false, timeout, true, null);

                        if (response.size() > 0) {
                            locationId = response.get(0).locationId;
                            // The position is stored only when a city was found, so the next
                            // comparison is against the last position that matched a city.
                            Settings2.instance.setCurrentLocation(location);
                        }
                    }
                }
            } else
                locationId = widgetLocationId;

            if (locationId != -1) {
                LocationWeather lastActualLocationData = Settings2.instance.
                        getLocationData(locationId);
                // Another cached entry for the resolved location may already be fresh, for example
                // one refreshed by a different widget, and is then copied instead of downloading.
                if (lastActualLocationData != null &&
                        (Math.abs(System.currentTimeMillis() - lastActualLocationData.loadDate.getTime())
                                < updateInterval)) {
                    try {
                        if (cachedWeather == null) {
                            cachedWeather = new LocationWeather();
                        }
                        // The JSON round trip copies the fields into this widget's own entry
                        // object, which is created first if none existed.
                        cachedWeather.fromJson(lastActualLocationData.toJson());

                        // Device-following widgets get the localized current-location label, and
                        // the locality name when one is found, before the entry is saved as the
                        // current point.
                        if (widgetLocationId == -1) {
                            cachedWeather.locationCustomName = getResources().
                                    getString(R.string.current_location);
                            String locationName = AppUtils.getLocalityName(this,
                                    Settings2.instance.getCurrentLocation());
                            if (locationName != null && !locationName.isEmpty())
                                cachedWeather.locationName = locationName;

                            Settings2.instance.setCurrentPoint(cachedWeather);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    ArrayList<LocationWeather> response = PrivaraApi.getInstance().
                            getForecast(locationId, language, timeout, null);

                    if (response.size() > 0 && response.get(0) != null) {
                        LocationWeather locationData = response.get(0);
                        // Stamping loadDate with the download time makes the freshness checks
                        // above and in onHandleIntent measure from now.
                        locationData.loadDate = Calendar.getInstance().getTime();

                        if (widgetLocationId == -1) {
                            // For the device's position, the saved weather list is updated and
                            // listeners notified only when that location is already in the saved
                            // list.
                            if (Settings2.instance.getWeatherIds().contains(locationId)) {
                                Settings2.instance.updateWeatherData(locationData);

                                Intent intent = new Intent(
                                        "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET");
                                intent.putExtra("locationID", locationId);

                                sendBroadcast(intent);
                            }
                            locationData.locationCustomName = getResources().
                                    getString(R.string.current_location);
                            String locationName = AppUtils.getLocalityName(this,
                                    Settings2.instance.getCurrentLocation());
                            if (locationName != null && !locationName.isEmpty())
                                locationData.locationName = locationName;

                            Settings2.instance.setCurrentPoint(locationData);
                        } else {
                            // A fixed-location widget always updates the saved data and broadcasts
                            // the location id.
                            Settings2.instance.updateWeatherData(locationData);

                            Intent intent = new Intent(
                                    "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET");
                            intent.putExtra("locationID", locationId);

                            sendBroadcast(intent);
                        }
                    }
                }
            }
        } catch (ServiceException e) {
            // Service errors fail quietly while other exceptions are printed; either way the
            // widget is still redrawn by the caller.
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public static void requestWidgetRefresh(Context context, int widgetID) {
        // A non-forced update, so a fresh cache can be reused.
        GMWidgetService.requestWidgetUpdate(context, widgetID, false);
    }
    // endregion

    // region Overriden methods
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_UPDATE_WIDGET:
                    // Same freshness window as in refreshWeatherData.
                    long updateInterval = Math.max(
                            getResources().getInteger(R.integer.interval_for_update_weather) * 1000,
                            Settings2.instance.updatePeriod * 60 * 1000);

                    // A missing widget id reads as -1.
                    int widgetId = intent.getIntExtra("widgetID", -1);
                    boolean force = intent.getBooleanExtra("force_update_data", false);

                    WidgetPreferences preferences = new WidgetPreferences(getApplicationContext(),
                            widgetId);
                    int widgetLocationId = preferences.getLocation();

                    LocationWeather cachedWeather = Settings2.instance
                            .getLocationData(widgetLocationId);

                    Calendar startTime = Calendar.getInstance();

                    // State 1 is drawn at once, before any wait or network work.
                    renderWidget(widgetId, 1);

                    // The refresh is skipped only when not forced, data is cached, the widget
                    // shows no clock and the cached load date is inside the window.
                    if (!force && cachedWeather != null && !preferences.getWithTime() &&
                            (System.currentTimeMillis() - cachedWeather.loadDate.getTime() <
                                    updateInterval)) {
                        // Если виджет "прогноз без времени" и уже есть актуальные данные ->
                        // таймаут 3 секунды и просто рисуем виджет
                        try {
                            // A fixed 3000 ms pause between the state 1 and state 2 drawings.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }

                        renderWidget(widgetId, 2);
                        scheduleViewUpdate(widgetId); // Планируем обновление картинки
                    } else {
                        // Если прогноз нужно обновить (старый или параметр force == true)
                        boolean refreshed = refreshWeatherData(widgetId, force);

                        // Pads the whole update to at least 3000 ms: a refresh taking 1200 ms is
                        // followed by a 1800 ms sleep, and one taking 3000 ms or more by none.
                        long updateDuration = Calendar.getInstance().getTimeInMillis() -
                                startTime.getTimeInMillis();
                        if (updateDuration < 3000) {
                            try {
                                Thread.sleep(3000 - updateDuration);
                            } catch (InterruptedException e) {
                            }
                        }

                        renderWidget(widgetId, 2);
                        scheduleViewUpdate(widgetId);

                        // The all-widgets pass checks this stored update time, not loadDate. Only a
                        // successful refresh stamps it, so a failed widget stays due.
                        if (refreshed)
                            preferences.setUpdateDate(System.currentTimeMillis());
                    }
                    break;

                case ACTION_UPDATE_ALL_WIDGETS:
                    updateInterval = Math.max(
                            getResources().getInteger(R.integer.interval_for_update_weather) * 1000,
                            Settings2.instance.updatePeriod * 60 * 1000);

                    force = intent.getBooleanExtra("force_update_data", false);

                    ArrayList<Integer> widgetIDs = new ArrayList<>();

                    // Collects the widgets needing an update and draws their first state before
                    // any data is fetched.
                    for (int id : Settings2.instance.getWidgetIds()) {
                        preferences = new WidgetPreferences(getApplicationContext(), id);
                        cachedWeather = Settings2.instance.
                                getLocationData(preferences.getLocation());
                        // update_date defaults to 0, so a widget never stamped has an age of the
                        // whole current time and always counts as due.
                        if (!force && cachedWeather != null && !preferences.getWithTime() &&
                                (System.currentTimeMillis() -
                                        preferences.preferences.getLong("update_date", 0L) <
                                        updateInterval))
                            continue;

                        // Widgets with a clock are drawn in state 0 and the others in state 1.
                        if (preferences.getWithTime()) {
                            renderWidget(id, 0);
                        } else {
                            renderWidget(id, 1);
                        }
                        widgetIDs.add(id);
                    }
                    try {
                        // A single 2000 ms pause is shared by the whole batch.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    for (int id : widgetIDs) {
                        preferences = new WidgetPreferences(getApplicationContext(), id);
                        // Widgets are refreshed one after another; a failure draws state 2
                        // immediately, and the drawing below then runs as well.
                        if (refreshWeatherData(id, force)) {
                            preferences.setUpdateDate(System.currentTimeMillis());
                        } else
                            renderWidget(id, 2);
                        // Clock widgets end in state 0 with no alarm, while the others end in
                        // state 2 and get the delayed view-only redraw.
                        if (preferences.getWithTime())
                            renderWidget(id, 0);
                        else {
                            renderWidget(id, 2);
                            scheduleViewUpdate(id);
                        }
                    }
                    break;

                case ACTION_UPDATE_VIEW_WIDGET:
                    widgetId = intent.getIntExtra("widgetID", -1);
                    // The state comes from the alarm intent or defaults to 0 for
                    // requestViewUpdate.
                    int state = intent.getIntExtra("widget_state", 0);
                    renderWidget(widgetId, state);
                    break;
            }
        }
    }
    // endregion
}
