/*
 * Background worker for weather and location refreshes, driven by action intents that its static
 * start helpers build and onHandleIntent handles one at a time. It works out the current location
 * from cell towers, the last known fix or the stored point, finds the nearest city through the
 * forecast API, and fetches forecasts into the shared Settings2 store, reusing fresh stored data
 * where it can. After each change it broadcasts within the app and may restart watch services or
 * ask the screen-state service to refresh the notification. Server timestamp callbacks adjust the
 * app's time offset.
 */
package ru.privara.privara.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;

import gis.meteo.aze.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.privara.cell.CellCollector;
import ru.privara.cell.CellInfo2;
import ru.privara.data.PrivaraApi;
import ru.privara.data.HttpClient;
import ru.privara.data.LocationWeather;
import ru.privara.data.error.ServiceException;
import ru.privara.privara.Settings2;
import ru.privara.privara.samsung.BaseGearService;
import ru.privara.privara.ui.ActMain;
import ru.privara.privara.util.AppUtils;

public class GMIntentService  extends IntentService implements HttpClient.TimestampListener {

    /**
     * Upper bound on cities requested for the nearby list; current-location lookups ask for only
     * one.
     */
    private final int maxResults = 16;

    public GMIntentService() {
        super("Privara$" + GMIntentService.class.getSimpleName());
    }

    /**
     * Makes locationId the current point's weather. It returns early when the current point
     * already holds that id and its data is younger than the update period, unless forced.
     * Otherwise it copies fresh data if the id is among the stored weather ids, or else downloads
     * a forecast. The result gets the current-location label and locality name, is stored as the
     * current point and is broadcast.
     */
    private void updateLocationWeather(int locationId, boolean forceUpdate) {

        // часы оповещаем, только если текущая точка сменилась
        boolean sendGear = true;
        // -1 is the no-location marker, so nothing is fetched.
        if (locationId == -1) return;
        int updatePeriodInSec = getResources().getInteger(R.integer.interval_for_update_weather);
        int period = Settings2.instance.updatePeriod * 60;
        // The effective period is the larger of the resource interval and the user setting times
        // 60; e.g. a resource of 1800 s and a setting of 15 give max(1800, 900) = 1800 s.
        updatePeriodInSec = Math.max(updatePeriodInSec, period);
        double diffSeconds;

        // свежие данные текущей точки без принуждения не обновляем

        long now = System.currentTimeMillis();
        LocationWeather lwCurrent = Settings2.instance.getCurrentPoint();

        // This method restarts watch services only when the current point changes to a different
        // id; the same id, or no previous point, leaves sendGear false.
        if (lwCurrent != null) {
            if (lwCurrent.locationId == locationId) {
                // The integer cast truncates to whole seconds, and abs makes a load date in the
                // future count as age too.
                diffSeconds = (int) Math.abs((now - lwCurrent.loadDate.getTime()) / 1000);
                if (diffSeconds < updatePeriodInSec && !forceUpdate) {
                    return;
                }
                sendGear = false;
            }
        } else {
            sendGear = false;
        }

        // точка есть в избранном и её данные свежие - берём их оттуда

        if (Settings2.instance.getWeatherIds().contains(locationId)) {
            LocationWeather lw = Settings2.instance.getLocationData(locationId);
            diffSeconds = (int) Math.abs((now - lw.loadDate.getTime()) / 1000);
            if (diffSeconds < updatePeriodInSec) {
                // Copying through JSON leaves the stored favourite entry's own names untouched
                // while the current-point copy is relabelled.
                LocationWeather lwCopy = new LocationWeather();
                try {
                    lwCopy.fromJson(lw.toJson());

                    lwCopy.locationCustomName = getResources().getString(R.string.current_location);
                    String currentLocationName = AppUtils.getLocalityName(this, Settings2.instance.getCurrentLocation());
                    if (currentLocationName != null && !currentLocationName.isEmpty()) {
                        lwCopy.locationName = currentLocationName;
                    }
                } catch (Exception e) {
                }
                Settings2.instance.setCurrentPoint(lwCopy);
                Intent intent = new Intent("ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER");
                intent.setPackage(this.getPackageName());
                this.sendBroadcast(intent);
                if (sendGear) {
                    BaseGearService.startWatchServices(this);
                }
                // обновим уведомление
                if (Settings2.instance.isNotificationEnabled()) {
                    int notificationId = Settings2.instance.getNotificationLocationId();
                    // The notification is refreshed when its location id is unset (-1) or matches
                    // this one.
                    if (notificationId == -1 || notificationId == locationId) {
                        GMScreenStateService.requestNotificationUpdate(this);
                    }
                }
                // Fresh stored data saves a network request.
                return;
            }
        }

        // Network or parse failures are swallowed, leaving the stored current point unchanged and
        // sending no broadcast.
        try {
            // запрос погоды с сервера
            String languageCode = Settings2.instance.language;

            PrivaraApi.getInstance();
            // Passing this registers onTimestamp as the server time callback for this request.
            List<LocationWeather> results = PrivaraApi.getForecast(locationId, languageCode,
                    getResources().getInteger(R.integer.internet_timeout_in_ms), this);
            if (results.size() > 0) {
                // Only ids among the stored weather ids get their stored entry updated; the
                // current point is set regardless.
                if (Settings2.instance.getWeatherIds().contains(locationId)) {
                    Settings2.instance.updateWeatherData(results.get(0));
                }
                LocationWeather lwLoaded = results.get(0);
                lwLoaded.locationCustomName = getResources().getString(R.string.current_location);
                // loadDate is stamped locally, so the freshness checks measure age from the time
                // of download.
                lwLoaded.loadDate = new Date(System.currentTimeMillis());
                String currentLocationName = AppUtils.getLocalityName(this, Settings2.instance.getCurrentLocation());
                if (currentLocationName != null && !currentLocationName.isEmpty()) {
                    lwLoaded.locationName = currentLocationName;
                }
                Settings2.instance.setCurrentPoint(lwLoaded);
                // оповестим подписчиков
                Intent intent = new Intent("ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER");
                intent.setPackage(this.getPackageName());
                this.sendBroadcast(intent);
                if (sendGear) {
                    BaseGearService.startWatchServices(this);
                }
                // обновим уведомление
                if (Settings2.instance.isNotificationEnabled()) {
                    int notificationId = Settings2.instance.getNotificationLocationId();
                    if (notificationId == -1 || notificationId == locationId) {
                        GMScreenStateService.requestNotificationUpdate(this);
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Queues a current-location refresh without an id, which makes the handler detect the location
     * itself.
     */
    public static void startCurrentLocationUpdate(Context context) {

        Intent intent = new Intent(context, GMIntentService.class);
        intent.setAction("ru.privara.privara.action.UPDATE_CURRENT_LOCATION_WEATHER");
        context.startService(intent);
    }

    /**
     * Queues a single-location refresh that is not forced, so fresh stored data is kept.
     */
    public static void startLocationUpdate(Context context, int locationId) {

        Intent intent = new Intent(context, GMIntentService.class);
        intent.setAction("ru.privara.privara.action.UPDATE_LOCATION_WEATHER_INFO");
        intent.putExtra("location_id", locationId);
        intent.putExtra("force_update", false);
        context.startService(intent);
    }


    /**
     * A null newLocation sends the handler to the cell-tower path, which runs only for the network
     * provider type.
     */
    public static void startNearbyUpdate(Context context, Location newLocation, Location oldLocation, String locationType) {

        Intent intent = new Intent(context, GMIntentService.class);
        intent.setAction("ru.privara.privara.action.UPDATE_NEARBY_LOCATION_LIST");
        intent.putExtra("new_location", newLocation);
        intent.putExtra("old_location", oldLocation);
        intent.putExtra("location_type", locationType);
        context.startService(intent);
    }

    /**
     * Refreshes the stored nearby-city list. With coordinates, it queries by position, but only
     * when there is no previous position or no stored list, the last load is at least 30 minutes
     * old, or latitude or longitude moved by at least 0.01 after roundToHundredths. Without
     * coordinates and with the network provider, it queries by cell tower. A non-empty result is
     * saved and its nearest city is queued as the current point; the list broadcast is sent in
     * every case.
     */
    private void updateNearbyLocations(Location newLoc, Location oldLoc, String locationType) {

        ArrayList<LocationWeather> results = null;
        String languageCode = Settings2.instance.language;
        int globalTimeoutInMs = getResources().getInteger(R.integer.internet_timeout_in_ms);
        if (newLoc != null) {
            // есть координаты
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTime().getTime();
            Calendar lastLoad = Settings2.instance.getLastNearbyLoadTime();
            // Integer division into whole minutes: 29 minutes 59 seconds is still fresh, while 30
            // minutes is outdated.
            boolean outdated = ((now - lastLoad.getTime().getTime()) / DateUtils.MINUTE_IN_MILLIS >= 30);
            // Any one condition triggers a reload; otherwise results stays null and only the
            // broadcast below is sent.
            if (oldLoc == null || Settings2.instance.getNearbyLocations() == null || Settings2.instance.getNearbyLocations().size() == 0 ||
                    outdated || Math.abs(AppUtils.roundToHundredths(oldLoc.getLatitude()) - AppUtils.roundToHundredths(newLoc.getLatitude())) >= 0.01f ||
                    Math.abs(AppUtils.roundToHundredths(oldLoc.getLongitude()) - AppUtils.roundToHundredths(newLoc.getLongitude())) >= 0.01f) {
                // появились координаты, а у нас еще их не было или дата устарела, или мы уехали.
                try {
                    PrivaraApi.getInstance();
                    results = PrivaraApi.getCitiesByLocation(newLoc.getLatitude(), newLoc.getLongitude(), maxResults,
                            languageCode, true,
                            globalTimeoutInMs, false, this);
                } catch (Exception e) {
                }
            }
        } else {
            // координат нет - для сети определяем по соте
            if (locationType.equals(LocationManager.NETWORK_PROVIDER)) {
                // The broadcast reports "cell" instead of the provider name for this path.
                locationType = "cell";
                CellInfo2 ci = CellCollector.collectCellRecord(this, null); // принудительная достача данных
                // cellId == -1 означает, что выборка не удалась
                if (ci.cellId != -1) {
                    try {
                        PrivaraApi.getInstance();
                        results = PrivaraApi.getCitiesByCellTower(ci.mnc, ci.mcc, ci.lac, ci.cellId, maxResults,
                                languageCode,
                                true, globalTimeoutInMs, false, this);

                    } catch (Exception e) {
                    }
                }
            }
        }

        // The nearest city is the one with the smallest distance, and the earlier entry wins ties;
        // e.g. distances 3.2, 1.5, 1.5 pick the second entry.
        if (results != null && results.size() > 0) {
            Settings2.instance.saveNearbyLocations(results);
            // выберем самую ближайшую
            LocationWeather closestLocation = results.get(0);
            for (LocationWeather lw:results) {
                if (closestLocation.distance > lw.distance) {
                    closestLocation = lw;
                }
            }
            int locationId = closestLocation.locationId;
            // Queued as a separate intent, so the weather update runs after this call finishes.
            Intent i = new Intent(this, GMIntentService.class);
            i.setAction("ru.privara.privara.action.UPDATE_CURRENT_LOCATION_WEATHER");
            i.putExtra("location_id", locationId);
            this.startService(i);
        }

        // Sent whether or not a list was loaded, carrying the location type that was used.
        Intent intent = new Intent("ru.privara.privara.action.UPDATED_NEARBY_LOCATION_LIST");
        intent.putExtra("location_type", locationType);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Downloads forecasts for each stored weather entry older than the update period, or for every
     * entry when forced. It broadcasts per location, and once more at the end if anything changed,
     * then refreshes the current point with the same force flag.
     */
    private void updateAllWeather(boolean forceUpdate) {

        List<LocationWeather> list = Settings2.instance.getWeatherList();
        Date nowDate = new Date();
        int updatePeriod = getResources().getInteger(R.integer.interval_for_update_weather);
        int confPeriod = Settings2.instance.updatePeriod * 60;
        // Here the period is in milliseconds; e.g. a setting of 15 becomes 900 s and then 900000
        // ms, which is compared with the resource value also scaled by 1000.
        updatePeriod = Math.max(updatePeriod * 1000, confPeriod * 1000);
        boolean anyUpdate = false;
        String languageCode = Settings2.instance.language;

        for (LocationWeather lw:list) {
            // проверить дату загрузки
            if (Math.abs(nowDate.getTime() - lw.loadDate.getTime()) < updatePeriod && !forceUpdate) {
                continue;
            }
            // Only ServiceException is caught, so a service failure for one location skips it and
            // the loop continues.
            try {
                PrivaraApi.getInstance();
                List<LocationWeather> results = PrivaraApi.getForecast(lw.locationId, languageCode,
                        getResources().getInteger(R.integer.internet_timeout_in_ms), (anyUpdate)?null:this);
                if (results.size() > 0) {
                    LocationWeather lwUpdate = results.get(0);
                    lwUpdate.loadDate = Calendar.getInstance().getTime();
                    Settings2.instance.updateWeatherData(lwUpdate);
                    anyUpdate = true;
                    Intent intent = new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED");
                    intent.putExtra("locationID", lw.locationId);
                    this.sendBroadcast(intent);
                }
            } catch (ServiceException e) {
                e.printStackTrace();
            }

        }

        if (anyUpdate) {
            Intent intent = new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL");
            this.sendBroadcast(intent);
            // данные изменились - обновим уведомление
            if (Settings2.instance.isNotificationEnabled()) {
                GMScreenStateService.requestNotificationUpdate(this);
            }
        }

        // Runs after the list loop, so the current point can reuse stored data that was just
        // refreshed above.
        LocationWeather lwCurrent = Settings2.instance.getCurrentPoint();
        if (lwCurrent != null) {
            // обновляем и текущую точку
            updateLocationWeather(lwCurrent.locationId, forceUpdate);
        }
    }

    /**
     * Non-forced, so each location is refetched only once its data is older than the update
     * period.
     */
    public static void startWeatherUpdate(Context appContext) {

        boolean forceUpdate = false;
        Intent intent = new Intent(appContext, GMIntentService.class);
        intent.setAction("ru.privara.privara.action.UPDATE_WEATHER_INFO");
        intent.putExtra("force_update", forceUpdate);
        appContext.startService(intent);
    }

    /**
     * send_message set to true makes the handler restart the main screen after the update.
     */
    public static void startLanguageUpdate(Context appContext) {

        boolean needStartMainActivity = true; // после обновления открыть главный экран
        Intent intent = new Intent(appContext, GMIntentService.class);
        intent.setAction("ru.privara.privara.action.UPDATE_LANGUAGE_NAME_LOCATION");
        intent.putExtra("send_message", needStartMainActivity);
        appContext.startService(intent);
    }

    // синхронизация смещения времени по полученной метке
    @Override
    public final void onTimestamp(long timestamp) {

        if (timestamp > 0) {
            AppUtils.syncTimeOffset(this, timestamp);
        }
    }


    /**
     * Dispatches on the action string; unknown actions and null intents do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if ("ru.privara.privara.action.UPDATE_WEATHER_INFO".equals(action)) {
                boolean forceUpdate = intent.getBooleanExtra("force_update", false);
                updateAllWeather(forceUpdate);
            } else
            if ("ru.privara.privara.action.UPDATE_LANGUAGE_NAME_LOCATION".equals(action)) {
                boolean sendMessage = intent.getBooleanExtra("send_message", true);
                // Forced, so names are refetched in the new language before the nearby list is
                // rebuilt.
                updateAllWeather(true); // обновим все данные
                // можно перезагрузить список ближайших мест, т.к. язык изменился
                Location newLocation = Settings2.instance.getCurrentLocation();
                Location oldLocation = new Location("gps"); // только чтобы не было null, но и не было что он одинаковый по координатам с новым
                // With no stored current location, the GPS type skips the cell path and only the
                // list broadcast is sent.
                String locationType = LocationManager.GPS_PROVIDER;
                updateNearbyLocations(newLocation, oldLocation, locationType);

                if (sendMessage) {
                    // перезапустим главный экран
                    Intent in = new Intent(this, ActMain.class);
                    // NEW_TASK is needed to start an activity from a service, and CLEAR_TASK
                    // replaces any existing screens.
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(in);
                }
            } else
            if ("ru.privara.privara.action.UPDATE_CURRENT_LOCATION_WEATHER".equals(action)) {

                int locationId = intent.getIntExtra("location_id", -1);
                Location lastKnownLocation = null;

                // Without an id, the location is worked out here: first by cell tower when GPS is
                // off or disallowed, then by the best last known fix, falling back to the stored
                // current point.
                if (locationId == -1) {
                    // определение локации

                    // если геолокация выключена или GPS запрещён в настройках, сначала пробуем определить точку по соте
                    boolean gpsOn = false;
                    if (AppUtils.isLocationEnabled(this) && Settings2.instance.enableGps) {
                        gpsOn = true;
                    }
                    String languageCode = Settings2.instance.language;
                    int globalTimeoutInMs = getResources().getInteger(R.integer.internet_timeout_in_ms);

                    if (!gpsOn) {
                        CellInfo2 ci = CellCollector.collectCellRecord(this, null); // принудительная достача данных
                        // cellId == -1 означает, что выборка не удалась
                        if (ci.cellId != -1) {

                            try {
                                PrivaraApi.getInstance();
                                // Asks for a single city; a match ends handling, otherwise control
                                // falls through to the last-known-fix path.
                                List<LocationWeather> results = PrivaraApi.getCitiesByCellTower(ci.mnc, ci.mcc, ci.lac, ci.cellId, 1, languageCode,
                                        false, globalTimeoutInMs, true, this);

                                if (results.size() > 0) {
                                    locationId = results.get(0).locationId;
                                    updateLocationWeather(locationId, false);
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    lastKnownLocation = GMLocationService.getBestLastKnownLocation(this);
                    Location currLoc = Settings2.instance.getCurrentLocation();
                    LocationWeather currWeather = Settings2.instance.getCurrentPoint();

                    // не получил локацию?
                    if (lastKnownLocation == null) {
                        if (currWeather != null) {
                            updateLocationWeather(currWeather.locationId, false);
                        }
                        return;
                    }
                    // координаты старше 30 минут
                    long now = System.currentTimeMillis();
                    // Age is measured from the fix's own timestamp, so a fix 30 minutes or older
                    // is treated like no fix at all.
                    if (now - lastKnownLocation.getTime() >= DateUtils.MINUTE_IN_MILLIS * 30) {
                        if (currWeather != null) {
                            updateLocationWeather(currWeather.locationId, false);
                        }
                        return;
                    }
                    // точка достаточно свежая

                    if (currLoc == null || Math.abs(AppUtils.roundToHundredths(currLoc.getLatitude()) - AppUtils.roundToHundredths(lastKnownLocation.getLatitude())) >= 0.01f ||
                            Math.abs(AppUtils.roundToHundredths(currLoc.getLongitude()) - AppUtils.roundToHundredths(lastKnownLocation.getLongitude())) >= 0.01f)
                    {
                        // координаты изменились - ищем ближайший пункт
                        CellCollector.sendCellData(this, null, lastKnownLocation);
                        // The return sits inside the try, so an empty result ends handling with no
                        // update, while an exception falls through to refreshing the stored
                        // current point.
                        try {
                            PrivaraApi.getInstance();
                            // Passes no timestamp listener, unlike the cell lookup above.
                            List<LocationWeather> results = PrivaraApi.getCitiesByLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
                                    1, languageCode, false, globalTimeoutInMs, true, null);

                            if (results.size() > 0) {
                                locationId = results.get(0).locationId;
                                updateLocationWeather(locationId, false);
                            }
                            return;
                        } catch (Exception e) {
                        }
                    }
                    // Reached when the position moved less than the 0.01 threshold, or when the
                    // lookup threw.
                    if (currWeather != null) {
                        updateLocationWeather(currWeather.locationId, false);
                    }

                } else {
                    // An explicit id, such as the nearest city queued by updateNearbyLocations,
                    // skips detection.
                    updateLocationWeather(locationId, false);
                }
            } else
            if ("ru.privara.privara.action.UPDATE_NEARBY_LOCATION_LIST".equals(action)) {

                Location newLocation = intent.getParcelableExtra("new_location");
                Location oldLocation = intent.getParcelableExtra("old_location");
                String locType = intent.getStringExtra("location_type");

                updateNearbyLocations(newLocation, oldLocation, locType);
            } else

            if ("ru.privara.privara.action.UPDATE_LOCATION_WEATHER_INFO".equals(action)) {

                int locationId = intent.getIntExtra("location_id", -1);
                boolean forceUpdate = intent.getBooleanExtra("force_update", false);

                if (locationId == -1) return;
                int updatePeriod = getResources().getInteger(R.integer.interval_for_update_weather);
                int confPeriod = Settings2.instance.updatePeriod * 60;
                updatePeriod = Math.max(updatePeriod * 1000, confPeriod * 1000);

                long now = System.currentTimeMillis();
                LocationWeather lwCurrent;
                // надо ли нам обновлять
                LocationWeather lwold = Settings2.instance.getLocationData(locationId);
                if (lwold != null) {
                    if (Math.abs(now - lwold.loadDate.getTime()) >= updatePeriod || forceUpdate) {
                        lwCurrent = Settings2.instance.getCurrentPoint();
                        // если это текущая точка со свежими данными - берём данные из неё
                        if (lwCurrent != null) {
                            if (lwCurrent.locationId == locationId) {
                                if (Math.abs(now - lwCurrent.loadDate.getTime()) < updatePeriod && !forceUpdate) {
                                    LocationWeather lw = new LocationWeather();
                                    // A failed copy falls through to the download below.
                                    try {
                                        lw.fromJson(lwCurrent.toJson());
                                        // Clearing the label keeps the current-location name off
                                        // the stored entry.
                                        lw.locationCustomName = "";
                                        Settings2.instance.updateWeatherData(lw);
                                        Intent broadcast = new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED");
                                        broadcast.putExtra("locationID", locationId);
                                        this.sendBroadcast(broadcast);
                                        // Only a notification with id -1 is refreshed on this
                                        // path.
                                        if (Settings2.instance.isNotificationEnabled()) {
                                            // обновим уведомление
                                            if (Settings2.instance.getNotificationLocationId() == -1) {
                                                GMScreenStateService.requestNotificationUpdate(this);
                                            }
                                        }
                                        return;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        // запрос погоды с сервера
                        try {
                            String languageCode = Settings2.instance.language;
                            PrivaraApi.getInstance();
                            List<LocationWeather> results = PrivaraApi.getForecast(locationId, languageCode,
                                    getResources().getInteger(R.integer.internet_timeout_in_ms), this);
                            if (results.size() > 0) {
                                LocationWeather lw = results.get(0);
                                lw.loadDate = new Date(System.currentTimeMillis());
                                Settings2.instance.updateWeatherData(lw);
                                Intent broadcast = new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED");
                                broadcast.putExtra("locationID", locationId);
                                this.sendBroadcast(broadcast);
                                if (Settings2.instance.isNotificationEnabled()) {
                                    // обновим уведомление
                                    int notificationLocId = Settings2.instance.getNotificationLocationId();
                                    // A notification pinned to this id is refreshed; id -1 is
                                    // handled below, and only when this id is also the current
                                    // point.
                                    if (notificationLocId != -1 && notificationLocId == locationId) {
                                        GMScreenStateService.requestNotificationUpdate(this);
                                    }
                                }
                                // lwCurrent was read before the download, so the current point is
                                // replaced by a relabelled copy only if it held this id then;
                                // after a successful copy, watch services are restarted
                                // unconditionally.
                                if (lwCurrent != null) {
                                    if (lwCurrent.locationId == locationId) {
                                        LocationWeather lwNewCurrent = new LocationWeather();
                                        try {
                                            lwNewCurrent.fromJson(lw.toJson());
                                            lwNewCurrent.locationCustomName = getString(R.string.current_location);
                                            String currentLocationName = AppUtils.getLocalityName(this, Settings2.instance.getCurrentLocation());
                                            if (currentLocationName != null && !currentLocationName.isEmpty()) {
                                                lwNewCurrent.locationName = currentLocationName;
                                            }
                                            Settings2.instance.setCurrentPoint(lwNewCurrent);
                                            if (Settings2.instance.isNotificationEnabled()) {
                                                // обновим уведомление
                                                if (Settings2.instance.getNotificationLocationId() == -1) {
                                                    GMScreenStateService.requestNotificationUpdate(this);
                                                }
                                            }
                                            intent = new Intent("ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER");
                                            intent.setPackage(this.getPackageName());
                                            this.sendBroadcast(intent);
                                            BaseGearService.startWatchServices(this);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
}
