/*
 * Keeps widgets, the weather notification and cell data current for as long as the process lives,
 * and is started sticky. `onCreate` registers a screen receiver and a receiver for timer, time and
 * configuration changes. It also observes the next-alarm setting, listens for cell location
 * changes when coarse location is granted, and shows the notification if it is enabled. It then
 * starts `GMService`'s minute ticks. The configuration receiver is dropped on screen off and
 * registered again on screen on, so ticks lead to weather, widget and notification updates only
 * while the device is in use. `onDestroy` restarts the service directly; `onTaskRemoved` schedules
 * a restart 3 s later.
 */
package ru.privara.privara.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import gis.meteo.aze.R;

import ru.privara.data.CurrentWeather;
import ru.privara.data.LocationWeather;
import ru.privara.cell.CellCollector;
import ru.privara.privara.Settings2;
import ru.privara.privara.ui.ActMain;
import ru.privara.privara.ui.notification.NotificationBuilder;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.util.UnitConverter;
import ru.privara.gmgraphics.SvgBitmapCache;
import ru.privara.gmgraphics.TemperatureColors;

public class GMScreenStateService extends Service {
    private ScreenStateReceiver screenReceiver;
    /**
     * Kept as a field so that `ScreenStateReceiver` can register `configReceiver` again with the
     * same actions after a screen-off.
     */
    private IntentFilter configFilter;
    private ConfigChangeReceiver configReceiver;
    /**
     * The first notification is posted through `startForeground`, and later ones through
     * `NotificationManager.notify`, both with id 1.
     */
    private boolean foregroundStarted = false;
    private NextAlarmObserver alarmObserver;
    /**
     * Kept so that `onDestroy` can unregister the listener by passing `LISTEN_NONE`.
     */
    private PhoneStateListener cellListener;

    public GMScreenStateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, screenFilter);

        configFilter = new IntentFilter();
        // `TIMER_ACTION` arrives from `GMService` once a minute. `ACTION_TIME_TICK` is also a
        // once-a-minute system broadcast.
        configFilter.addAction(GMService.TIMER_ACTION);
        configFilter.addAction(Intent.ACTION_TIME_TICK);
        configFilter.addAction(Intent.ACTION_TIME_CHANGED);
        configFilter.addAction(Intent.ACTION_DATE_CHANGED);
        configFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // `ACTION_NEXT_ALARM_CLOCK_CHANGED` exists only from API 21, so older versions rely on the
        // content observer below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configFilter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
        }
        configReceiver = new ConfigChangeReceiver();
        registerReceiver(configReceiver, configFilter);

        GMWidgetService.requestAllWidgetsUpdate(this, true);

        // The observer is registered only when the settings URI exists. Its `Handler` delivers
        // `onChange` on this service's main thread.
        Uri nextAlarmUri = Settings.System.getUriFor(Settings.System.NEXT_ALARM_FORMATTED);
        if (nextAlarmUri != null) {
            Handler alarmHandler = new Handler();
            alarmObserver = new NextAlarmObserver(alarmHandler, this);
            getContentResolver().registerContentObserver(nextAlarmUri, true, alarmObserver);
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Below API 23, permissions are granted at install, so the flag stays true there.
        boolean hasPrivileges = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            hasPrivileges = false;
        if (hasPrivileges) {
            try {
                // Cell changes go to `CellCollector` with a null `Location`, which mirrors
                // `GMLocationService`, where fixes are sent with a null cell location.
                telephonyManager.listen(cellListener = new PhoneStateListener() {
                    @Override
                    public void onCellLocationChanged(CellLocation location) {
                        CellCollector.sendCellData(getApplicationContext(),location, null);
                        super.onCellLocationChanged(location);
                    }
                }, PhoneStateListener.LISTEN_CELL_LOCATION);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // `Settings2.instance` must exist before any of this class's code reads it, including
        // `updateNotification` and both receivers.
        if (Settings2.instance == null)
            Settings2.init(getApplicationContext());
        if (Settings2.instance.isNotificationEnabled())
            updateNotification();
        // Starting `GMService` creates its minute timer, and `DUMMY_TIMER_INTENT` makes it send
        // one tick at once.
        startService(new Intent(GMService.DUMMY_TIMER_INTENT, null, this, GMService.class));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // `configReceiver` is already unregistered after a screen-off, and the resulting
        // `IllegalArgumentException` is caught here. `screenReceiver` is unregistered first, so
        // that exception never skips it.
        super.onDestroy();
        try {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(configReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The observer and the cell listener hold this instance; the restarted one registers its own.
        if (alarmObserver != null)
            getContentResolver().unregisterContentObserver(alarmObserver);
        if (cellListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(cellListener, PhoneStateListener.LISTEN_NONE);
        // Starting itself from `onDestroy` brings up a fresh instance, which then registers
        // everything again in `onCreate`.
        startService(new Intent(this, GMScreenStateService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service recreated by the system receives a null intent. That case, like an
        // intent without an action, only keeps the service running.
        if (intent != null) {
            String action = intent.getAction();
            if (action == null)
                return START_STICKY;
            switch (action) {
                case UPDATE_NOTIFICATION_ACTION:
                    updateNotification();
                    break;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The one-shot `PendingIntent` restarts this class after its task is swiped away.
        // `ELAPSED_REALTIME` does not wake the device, so the restart may wait until the device is
        // awake.
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // Restart the service three seconds after its task is removed
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, restartServicePendingIntent);
    }

    /**
     * Builds the notification for the configured location, where -1 means the current point. It
     * posts the notification as foreground and requests fresh data if the forecast is missing or
     * old. When notifications are disabled, `stopForeground(true)` removes the notification and
     * the foreground state.
     */
    private void updateNotification() {
        if (Settings2.instance.isNotificationEnabled()) {
            int locationId = Settings2.instance.getNotificationLocationId();
            LocationWeather forecast;
            if (locationId == -1)
                forecast = Settings2.instance.getCurrentPoint();
            else {
                forecast = Settings2.instance.getLocationData(locationId);
            }
            NotificationBuilder notificationBuilder = new NotificationBuilder(this);
            notificationBuilder.layoutMode = 0;
            notificationBuilder.backgroundColor = Settings2.instance.getNotificationBackgroundColor();
            Settings2 settings = Settings2.instance;
            notificationBuilder.textColor = settings.preferences.getInt("ru.privara.privara.sb_notification_text_color",
                    ContextCompat.getColor(settings.context, R.color.dark_text));
            notificationBuilder.forecast = forecast;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationBuilder.context);
            RemoteViews views;
            // layoutMode is set to 0 just above, so the small default layout is the one built
            // here.
            switch (notificationBuilder.layoutMode) {
                case 0: {
                    views = new RemoteViews(notificationBuilder.context.getPackageName(), R.layout.notif_small_default);
                    // These defaults stay when there is no forecast or no weather for now, leaving
                    // empty texts, the "nodata" icon and the plain text colour.
                    String description = "";
                    String locationName = "";
                    String temperature = "";
                    String iconName = "nodata";
                    int temperatureColor = notificationBuilder.textColor;
                    // Converts 64 dp to pixels. For example, a density of 2.0 gives 128 px.
                    int iconSize = (int) (64.0F * notificationBuilder.density);
                    if (notificationBuilder.forecast != null) {
                        long ntpOffset = Settings2.instance.ntpOffset;
                        CurrentWeather currentWeather = notificationBuilder.forecast.getWeatherAt(ntpOffset);
                        if (currentWeather != null) {
                            iconName = currentWeather.getDayNightIcon(true, notificationBuilder.forecast.isDayAt(ntpOffset));
                            locationName = notificationBuilder.forecast.locationName;
                            int temperatureUnit = Settings2.instance.temperatureUnit;
                            // The displayed text uses the value converted for the selected unit
                            // and carries a sign. The colour is taken from the raw `temp`.
                            temperature = UnitConverter.formatSigned(
                                    UnitConverter.toFahrenheit(currentWeather.temp, temperatureUnit), temperatureUnit);
                            temperatureColor = TemperatureColors.colorFor(currentWeather.temp);
                            // With an empty description only the wind text is shown; otherwise it
                            // becomes "description, wind".
                            if (currentWeather.weatherDescription.isEmpty()) {
                                description = notificationBuilder.getWindDescription(currentWeather.windSpeed, currentWeather.windDirection);
                            } else {
                                description = currentWeather.weatherDescription + ", "
                                        + notificationBuilder.getWindDescription(currentWeather.windSpeed, currentWeather.windDirection);
                            }
                            // Overlay mist unless the main icon already shows it
                            if (currentWeather.hasPrecipitation() && !currentWeather.getIcon(true).equals("mist")) {
                                views.setImageViewBitmap(R.id.imvNotifMist,
                                        SvgBitmapCache.getInstance(notificationBuilder.context).getWeatherBitmap("mist", iconSize));
                            } else {
                                // Without precipitation, or when the main icon is already mist,
                                // the overlay view is hidden.
                                views.setViewVisibility(R.id.imvNotifMist, View.INVISIBLE);
                            }
                        }
                    }
                    views.setImageViewBitmap(R.id.imvNotifWeatherIcon,
                            SvgBitmapCache.getInstance(notificationBuilder.context).getWeatherBitmap(iconName, iconSize));
                    views.setTextViewText(R.id.tvNotifLocationName, locationName);
                    views.setTextViewText(R.id.tvNotifWeatherDescr, description);
                    views.setTextViewText(R.id.tvNotifTemp, temperature);
                    // `setInt` calls `setBackgroundColor` on the view by name, which is how
                    // `RemoteViews` sets a colour it has no dedicated method for.
                    views.setInt(R.id.rlMainContent, "setBackgroundColor", notificationBuilder.backgroundColor);
                    views.setTextColor(R.id.tvNotifLocationName, notificationBuilder.textColor);
                    views.setTextColor(R.id.tvNotifWeatherDescr, notificationBuilder.textColor);
                    views.setTextColor(R.id.tvNotifTemp, temperatureColor);
                    break;
                }
                default:
                    // Any other `layoutMode` gets an empty layout.
                    views = new RemoteViews(notificationBuilder.context.getPackageName(), R.layout.empty_view);
                    break;
            }
            // Small icon shows the current temperature when a matching drawable exists
            int temperatureIconId = 0;
            if (notificationBuilder.forecast != null) {
                CurrentWeather currentWeather = notificationBuilder.forecast.getWeatherAt(notificationBuilder.ntpOffset);
                if (currentWeather != null) {
                    // The drawable name is built from the converted temperature with "-" replaced
                    // by "_". For example, a value printing as -5 gives "ic_temp_5".
                    // `getIdentifier` returns 0 when no such drawable exists.
                    String iconResName = "ic_temp" + String.valueOf(
                            UnitConverter.toFahrenheit(currentWeather.temp, Settings2.instance.temperatureUnit)).replace("-", "_");
                    temperatureIconId = notificationBuilder.context.getResources().getIdentifier(iconResName, "drawable",
                            notificationBuilder.context.getPackageName());
                }
            }
            int smallIconId = temperatureIconId == 0 ? R.mipmap.ic_privara : temperatureIconId;
            builder.setShowWhen(false);
            builder.setOngoing(false);
            builder.setSmallIcon(smallIconId);
            builder.setContent(views);
            Intent intent = new Intent(notificationBuilder.context, ActMain.class);
            intent.putExtra("notification_location_id", Settings2.instance.getNotificationLocationId());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // `toUri` encodes the extras into the data. Intents with different location ids then
            // differ in data, so each gets its own `PendingIntent` rather than reusing one with
            // old extras.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            builder.setContentIntent(PendingIntent.getActivity(notificationBuilder.context, 0, intent, 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // `setPriority` only affects API 16+, so it is guarded by that version check.
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            Notification notification = builder.build();
            // Sets the custom view on the built notification too, so it is shown as the collapsed
            // content.
            notification.contentView = views;
            if (notificationBuilder.bigLayoutEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = notificationBuilder.buildRemoteViews();
            }
            if (notification != null) {
                // With the same id 1, a later `notify` replaces the foreground notification
                // instead of adding a second one.
                if (foregroundStarted) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
                } else {
                    startForeground(1, notification);
                    foregroundStarted = true;
                }
            }
            // The refresh age is the larger of the resource interval in seconds and the user's
            // period in minutes. For example, 1800 gives 1,800,000 ms and 60 gives 3,600,000 ms,
            // so 3,600,000 is used.
            long requestPeriod = getResources().getInteger(R.integer.interval_for_update_weather) * 1000;
            final long updatePeriod = Settings2.instance.updatePeriod * 60 * 1000;
            requestPeriod = Math.max(requestPeriod, updatePeriod);
            // The absolute difference also treats a load date far in the future as stale. A null
            // forecast always triggers a request.
            if (forecast == null || Math.abs(System.currentTimeMillis() - forecast.loadDate.getTime()) > requestPeriod){
                if (locationId != -1)
                    GMIntentService.startLocationUpdate(this, locationId);
                else
                    GMIntentService.startCurrentLocationUpdate(this);
            }
        } else {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    /**
     * Runs on minute ticks, time, date and configuration changes, and alarm changes. It acts only
     * while the screen is on, refreshing weather, all widgets and the notification;
     * `updateNotification` checks whether the notification is enabled.
     */
    private final class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.isScreenOn(context)) {
                GMIntentService.startWeatherUpdate(context);
                GMWidgetService.requestAllWidgetsUpdate(context, false);
                updateNotification();
            }
        }
    }

    /**
     * Refreshes every still-bound widget whose preferences show the time whenever the next-alarm
     * setting changes. Returning true from `deliverSelfNotifications` makes changes this observer
     * reports itself trigger too.
     */
    final class NextAlarmObserver extends ContentObserver {
        final Context appContext;
        NextAlarmObserver(Handler handler, Context context) {
            super(handler);
            appContext = context;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(appContext);
            for (int appWidgetId : Settings2.instance.getWidgetIds()) {
                // `getAppWidgetInfo` returns null for ids that are no longer bound to a widget, so
                // those stored ids are skipped.
                if (mgr.getAppWidgetInfo(appWidgetId) != null) {
                    WidgetPreferences prefs = new WidgetPreferences(getApplicationContext(), appWidgetId);
                    if (prefs.getWithTime()) {
                        GMWidgetService.requestWidgetRefresh(appContext, appWidgetId);
                    }
                }
            }
            super.onChange(selfChange);
        }
    }

    private final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Screen on refreshes the notification and widgets at once rather than waiting for the
            // next tick.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (Settings2.instance.isNotificationEnabled())
                    updateNotification();
                GMWidgetService.requestAllWidgetsUpdate(context, false);
                // Restores the receiver that screen-off removed, using the same filter as
                // `onCreate`.
                context.registerReceiver(configReceiver, configFilter);
                // `GMService` stops its own timer on a tick with the screen off, so it is started
                // again here.
                startService(new Intent(GMService.DUMMY_TIMER_INTENT, null, context, GMService.class));
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                try {
                    // Screen off drops the receiver, so no weather, widget or notification work
                    // runs from ticks until the next screen-on.
                    context.unregisterReceiver(configReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final String UPDATE_NOTIFICATION_ACTION = "update_notification";

    /**
     * Lets other components rebuild the notification, or remove it when disabled, through
     * `onStartCommand`.
     */
    public static void requestNotificationUpdate(Context ctx){
        Intent intent = new Intent(ctx, GMScreenStateService.class);
        intent.setAction(UPDATE_NOTIFICATION_ACTION);
        ctx.startService(intent);
    }
}
