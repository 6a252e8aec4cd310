/*
 * Robolectric tests that drive the app's home-screen widgets end to end. Each widget is placed
 * from its provider's manifest metadata and configured on the settings screen. The tests then run
 * started services and widget-service alarms until nothing is pending, and read the drawn views
 * back through the shadow AppWidgetManager. A forecast server is started before each test and
 * stopped after it. Helpers must be used in order: placeWidget registers the info that resize and
 * the removal test look up, and widget() has a view only after settle or a service run has pushed
 * one. Expected texts come from Settings2.instance's stored weather, formatted as fahrenheit does.
 */
package ru.privara.privara.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import gis.meteo.aze.R;
import ru.privara.data.CurrentWeather;
import ru.privara.data.DailyForecast;
import ru.privara.data.LocationWeather;
import ru.privara.data.PrivaraApi;
import ru.privara.host.AppHost;
import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.ActMain;
import ru.privara.privara.ui.widgets.preference.ActWidgetSettings;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;
import ru.privara.privara.util.UnitConverter;
import ru.privara.standin.ForecastServer;

/**
 * Native graphics mode makes bitmap creation and drawing real, which the hasBitmap checks depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {

    private Application app;
    private AppWidgetManager manager;
    private ForecastServer server;
    /**
     * Controllers of non-IntentService services, keyed by class, handed to
     * AppHost.runStartedServices in every settle round so such a service is created once and
     * reused; JUnit makes a new test instance per test, so each test starts with an empty map.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // Kept so tearDown can stop the server after each test.
        server = AppHost.startForecastService();
    }

    @After
    public void tearDown() {
        // Null when setUp failed before the server was assigned.
        if (server != null) {
            server.stop();
        }
    }

    /** Places a widget of the provider as a launcher does: its manifest info, its size, the update broadcast. */
    private int placeWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        // GET_META_DATA is needed for the receiver's meta-data, which loadXmlMetaData below reads.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = receiver.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Advances to the first start tag, the provider element whose attributes are read; the
        // empty body only moves the parser.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // Indexes 0, 1 and 2 used below follow the order of this attribute array.
        TypedArray a = app.getResources().obtainAttributes(Xml.asAttributeSet(xml),
                new int[] {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        // getDimensionPixelSize turns the dp value into pixels at the current density, with 0 when
        // the attribute is absent.
        info.minWidth = a.getDimensionPixelSize(0, 0);
        info.minHeight = a.getDimensionPixelSize(1, 0);
        info.initialLayout = a.getResourceId(2, 0);
        a.recycle();
        int id = shadowOf(manager).createWidget(provider, info.initialLayout);
        // Registering the info makes getAppWidgetInfo(id) return the provider, which resize and
        // the removal test use to rebuild the provider by class name.
        shadowOf(manager).putWidgetInfo(id, info);
        float density = app.getResources().getDisplayMetrics().density;
        // Pixels go back to dp for the options, e.g. 80 px at density 2 gives 40 dp; the int cast
        // truncates any fraction.
        manager.updateAppWidgetOptions(id, size((int) (info.minWidth / density), (int) (info.minHeight / density)));
        return id;
    }

    /**
     * Sets only the min-width and max-height keys; a reader asking for any other size key through
     * getInt gets its default.
     */
    private static Bundle size(int widthDp, int heightDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        return options;
    }

    /** The user stretches the widget: the launcher stores the new size and tells the provider. */
    private void resize(int widgetId, int widthDp, int heightDp) throws Exception {
        // The new size is stored before the provider is told, so code reading the manager's
        // options sees it; the provider class needs a public no-argument constructor for
        // newInstance, and onReceive is called directly instead of sending a broadcast.
        manager.updateAppWidgetOptions(widgetId, size(widthDp, heightDp));
        ((AppWidgetProvider) Class.forName(manager.getAppWidgetInfo(widgetId).provider.getClassName()).newInstance()).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(widthDp, heightDp)));
    }

    /** The configuration screen as the launcher opens it for a new widget. */
    private ActWidgetSettings openSettings(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, ActWidgetSettings.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // on return.
        return Robolectric.buildActivity(ActWidgetSettings.class, intent).setup().get();
    }

    /**
     * Only id and name are set; every other field keeps its default.
     */
    private static LocationWeather place(int id, String name) {
        LocationWeather place = new LocationWeather();
        place.locationId = id;
        place.locationName = name;
        return place;
    }

    /** Configures a placed widget on its settings screen: the preview page, the place (null: current location), the clock. */
    private int addWidget(Class<? extends AppWidgetProvider> provider, int page, LocationWeather place, boolean clock) throws Exception {
        int id = placeWidget(provider);
        ActWidgetSettings settings = openSettings(id);
        // The first test shows that after this click, applying with no place brings up the
        // no-location dialog, so the place is given right after the click.
        if (place != null) {
            settings.findViewById(R.id.cbCurrentLocation).performClick();
            settings.onLocationSelected(place);
        }
        if (clock) {
            settings.findViewById(R.id.cbShowClock).performClick();
        }
        ((ViewPager) settings.findViewById(R.id.vpWidgetTypes)).setCurrentItem(page);
        shadowOf(settings).clickMenuItem(R.id.itemApplyWidgetSettings);
        // Fails if applying left the screen open, e.g. because a dialog stopped it.
        assertTrue(settings.isFinishing());
        return id;
    }

    /**
     * Runs the started services as a device does: an IntentService handles each intent, any other
     * service is created once and then only gets each start; then the widget service's delayed
     * redraws, which it leaves on alarms.
     */
    private void settle() throws Exception {
        // At most five rounds; a round that fired no widget alarm and left no service start queued
        // ends the loop early, and after five rounds it returns even if work is still pending.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int round = 0; round < 5; round++) {
            AppHost.runStartedServices(running);
            boolean fired = false;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // An alarm without a PendingIntent has nothing to inspect and is skipped.
                Intent target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
                if (target != null && target.getComponent() != null
                        && target.getComponent().getClassName().equals(GMWidgetService.class.getName())) {
                    // Only alarms aimed at GMWidgetService are fired; any service start they cause
                    // is run by the next round.
                    alarms.fireAlarm(alarm);
                    fired = true;
                }
            }
            // Lets broadcasts and posted work from the services run before the round decides
            // whether to stop.
            ShadowLooper.idleMainLooper();
            // peekNextStartedService checks the queue without taking from it, so the next round
            // still runs that start.
            if (!fired && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    private View widget(int widgetId) {
        return shadowOf(manager).getViewFor(widgetId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widget(widgetId).findViewById(viewId)).getText().toString();
    }

    private boolean hasBitmap(int widgetId, int viewId) {
        ImageView image = widget(widgetId).findViewById(viewId);
        // Passes only for a BitmapDrawable whose bitmap is wider than zero, so a missing image,
        // another drawable type or an empty bitmap fails.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0;
    }

    private static String fahrenheit(int celsius) {
        // Expected strings go through the app's own converter, so the checks follow its rounding
        // and sign formatting instead of fixed literals.
        return UnitConverter.formatSigned(UnitConverter.toFahrenheit(celsius, 1), 1);
    }

    @Test
    public void configuringStoresThePlacePickedInTheSearchAndDrawsTheWidget() throws Exception {
        int id = placeWidget(PrivaraWidget1x1.class);
        ActWidgetSettings settings = openSettings(id);
        ViewPager previews = settings.findViewById(R.id.vpWidgetTypes);
        assertEquals(2, previews.getAdapter().getCount());
        // A child means the pager has actually laid out a preview page.
        assertTrue(previews.getChildCount() > 0);

        // Leaving current location with no place chosen must make applying show the no-location
        // dialog and keep the screen open.
        settings.findViewById(R.id.cbCurrentLocation).performClick();
        shadowOf(settings).clickMenuItem(R.id.itemApplyWidgetSettings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.settings_dialog_message_no_location),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.tvWidgetLocation).performClick();
        ShadowLooper.idleMainLooper();
        SearchView search = (SearchView) ((Toolbar) settings.findViewById(R.id.tbWidgetSettings)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("Novosib", false);
        // Search results arrive asynchronously, so the clock is advanced and waitFor polls until
        // the list holds more than one row.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(AppHost.waitFor(() -> {
            ListView list = settings.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
        }));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = settings.findViewById(android.R.id.list);
        // Clicks the second row, which the next assertion expects to be Novosibirsk.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        assertEquals("Novosibirsk", ((TextView) settings.findViewById(R.id.tvWidgetLocation)).getText().toString());

        shadowOf(settings).clickMenuItem(R.id.itemApplyWidgetSettings);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        WidgetPreferences prefs = new WidgetPreferences(app, id);
        // 103 is the location id that choosing Novosibirsk is expected to store; the view type is
        // 2 because the pager page was left unchanged.
        assertEquals(103, prefs.getLocation());
        assertEquals(2, prefs.getViewType());
        assertTrue(Settings2.instance.getWidgetIds().contains(id));

        settle();
        assertEquals("Novosibirsk", text(id, R.id.tvLocationName));
        // The widget must show the weather for the current moment, corrected by the stored NTP
        // offset.
        CurrentWeather now = Settings2.instance.getLocationData(103).getWeatherAt(Settings2.instance.ntpOffset);
        assertEquals(fahrenheit(now.temp), text(id, R.id.tvTemperature));
    }

    /**
     * Picks the forecast whose day of year equals the place's local day; every entry is
     * dereferenced, so it must run before null entries are added, and it gives null when no day
     * matches.
     */
    private static DailyForecast today(LocationWeather weather) {
        Calendar day = Calendar.getInstance();
        int target = weather.getLocalCalendar(Settings2.instance.ntpOffset).get(Calendar.DAY_OF_YEAR);
        for (DailyForecast forecast : weather.getDailyForecast()) {
            day.setTime(forecast.date);
            if (day.get(Calendar.DAY_OF_YEAR) == target) {
                return forecast;
            }
        }
        return null;
    }

    @Test
    public void dailyWidgetsSkipADayWithoutEntryOrDate() throws Exception {
        // Taken straight from the API, with no widget and no stored settings involved.
        LocationWeather weather = PrivaraApi.getForecast(101, "en", 10000, null).get(0);
        DailyForecast today = today(weather);
        DailyForecast undated = new DailyForecast();
        undated.date = null;
        // After both inserts the list starts with a null entry and then a dateless one, which the
        // builders must skip to still find today's maximum.
        weather.dailyForecast.add(0, undated);
        weather.dailyForecast.add(0, null);
        WidgetBuilder builder = new WidgetBuilder(app).setSize(200, 100);
        builder.weatherData = weather;
        // apply with no parent inflates the RemoteViews into a plain view that can be searched.
        View icon = builder.createRemoteViews1x1(true).apply(app, null);
        assertEquals(fahrenheit(today.tempMax), ((TextView) icon.findViewById(R.id.tvTemperature)).getText().toString());
        View fact = builder.createRemote2x1Views(true).apply(app, null);
        assertEquals(fahrenheit(today.tempMax), ((TextView) fact.findViewById(R.id.tvTempMax)).getText().toString());
    }

    @Test
    public void eachViewTypeDrawsItsPlaceInTheUsersUnits() throws Exception {
        LocationWeather moscow = place(101, "Moscow");
        int icon = addWidget(PrivaraWidget1x1.class, 0, moscow, false);
        int iconDaily = addWidget(PrivaraWidget1x1.class, 1, moscow, false);
        int fact = addWidget(PrivaraWidget2x1.class, 0, moscow, false);
        int factDaily = addWidget(PrivaraWidget2x1.class, 1, moscow, false);
        int forecast = addWidget(PrivaraWidget4x1_FactAndForecast.class, 0, moscow, false);
        int forecastDaily = addWidget(PrivaraWidget4x1_FactAndForecast.class, 1, moscow, false);
        int chart = addWidget(PrivaraWidget4x2.class, 1, moscow, false);
        int chartWithClock = addWidget(PrivaraWidget4x3Resizable.class, 0, moscow, true);
        settle();
        // At its placed minimum size the resizable chart has no clock; resizing to 320 by 300 dp
        // must add one, as checked at the end.
        assertNull(widget(chartWithClock).findViewById(R.id.imvClock));
        resize(chartWithClock, 320, 300);
        settle();

        LocationWeather weather = Settings2.instance.getLocationData(101);
        String now = fahrenheit(weather.getWeatherAt(Settings2.instance.ntpOffset).temp);
        DailyForecast today = today(weather);
        assertEquals("Moscow", text(icon, R.id.tvLocationName));
        assertEquals(now, text(icon, R.id.tvTemperature));
        assertTrue(hasBitmap(icon, R.id.imvWeatherIcon));
        assertEquals(fahrenheit(today.tempMax), text(iconDaily, R.id.tvTemperature));
        // The daily minimum is followed by an ellipsis character.
        assertEquals(fahrenheit(today.tempMin) + "\u2026", text(iconDaily, R.id.tvTemperatureMin));
        assertEquals(now, text(fact, R.id.tvTemperature));
        // Wind is expected in miles per hour.
        assertTrue(text(fact, R.id.tvWindDescription).endsWith(" mph"));
        assertEquals(fahrenheit(today.tempMax), text(factDaily, R.id.tvTempMax));
        assertEquals(now, text(forecast, R.id.tvFactTemperature));
        assertFalse(text(forecast, R.id.tvTemperature3).isEmpty());
        assertTrue(hasBitmap(forecast, R.id.imvWeatherIcon3));
        assertFalse(text(forecastDaily, R.id.tvTemperatureMax3).isEmpty());
        assertTrue(hasBitmap(chart, R.id.imvData));
        // The 4x2 chart was added with the clock off, so it has no clock view.
        assertNull(widget(chart).findViewById(R.id.imvClock));
        assertTrue(hasBitmap(chartWithClock, R.id.imvData));
        assertTrue(hasBitmap(chartWithClock, R.id.imvClock));
    }

    @Test
    public void refreshButtonAndWeatherBroadcastsRedrawTheirWidgets() throws Exception {
        int moscow = addWidget(PrivaraWidget1x1.class, 0, place(101, "Moscow"), false);
        int kyiv = addWidget(PrivaraWidget1x1.class, 0, place(201, "Kyiv"), false);
        settle();
        LocationWeather old = Settings2.instance.getLocationData(101);
        // Backdates the load by 3 × 3600 × 1000 = 10,800,000 ms, so a reload shows up as a later
        // loadDate.
        Date loaded = new Date(System.currentTimeMillis() - 3 * 3600 * 1000L);
        old.loadDate = loaded;
        Settings2.instance.updateWeatherData(old);

        widget(moscow).findViewById(R.id.vUpdateWidget).performClick();
        Intent refresh = shadowOf(app).peekNextStartedService();
        // The refresh button starts a service carrying the widget's id under "widgetID".
        assertEquals(moscow, refresh.getIntExtra("widgetID", -1));
        settle();
        assertTrue(Settings2.instance.getLocationData(101).loadDate.after(loaded));
        assertEquals("Moscow", text(moscow, R.id.tvLocationName));

        // a place's weather updated elsewhere: only the widgets showing that place redraw
        app.sendBroadcast(new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED").putExtra("locationID", 201));
        ShadowLooper.idleMainLooper();
        Set<Integer> redrawn = new HashSet<>();
        // Drains the started-service queue, collecting each start's widget id; only Kyiv's widget,
        // which shows location 201, may be among them.
        for (Intent started; (started = shadowOf(app).peekNextStartedService()) != null; ) {
            redrawn.add(shadowOf(app).getNextStartedService().getIntExtra("widgetID", -1));
        }
        assertEquals(Collections.singleton(kyiv), redrawn);

        // a widget that follows the current location redraws with the new place when the device moves
        AppHost.placeDevice(55.7558, 37.6176);
        // A null place keeps the widget following the current location.
        int here = addWidget(PrivaraWidget2x1.class, 0, null, false);
        settle();
        assertEquals("Moscow", text(here, R.id.tvLocationName));
        AppHost.placeDevice(55.0302, 82.9204);
        // Forces a new location lookup; after settling, the widget must show the place at the new
        // coordinates.
        GMLocationService.startLocationSearch(app, true);
        settle();
        assertEquals("Novosibirsk", text(here, R.id.tvLocationName));
    }

    @Test
    public void tapsOpenTheAppAndTheWidgetSettings() throws Exception {
        int id = addWidget(PrivaraWidget4x1_FactAndForecast.class, 0, place(301, "Warsaw"), false);
        settle();
        widget(id).findViewById(R.id.llMainContent).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), main.getComponent().getClassName());
        assertEquals(id, main.getIntExtra("widgetID", -1));

        // The settings tap must open the settings screen for the same widget id.
        widget(id).findViewById(R.id.flShowSettings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(ActWidgetSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Opening the screen from that tap's intent must show the place already stored for the
        // widget.
        ActWidgetSettings screen = Robolectric.buildActivity(ActWidgetSettings.class, settings).setup().get();
        assertEquals("Warsaw", ((TextView) screen.findViewById(R.id.tvWidgetLocation)).getText().toString());
    }

    @Test
    public void removingAWidgetDropsItsPreferencesAndUnusedWeather() throws Exception {
        int kyiv = addWidget(PrivaraWidget1x1.class, 0, place(201, "Kyiv"), false);
        int warsaw = addWidget(PrivaraWidget1x1.class, 0, place(301, "Warsaw"), false);
        // Warsaw is also a favorite, so its weather must survive the removal while Kyiv's, used
        // only by a widget, is dropped.
        Settings2.instance.addFavorite(301);
        settle();
        assertNotNull(Settings2.instance.getLocationData(201));

        // The deleted action goes straight to each widget's provider, rebuilt from the stored
        // info.
        for (int id : new int[] {kyiv, warsaw}) {
            ((AppWidgetProvider) Class.forName(manager.getAppWidgetInfo(id).provider.getClassName()).newInstance()).onReceive(app,
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
        assertTrue(Settings2.instance.getWidgetIds().isEmpty());
        // The widget's stored "location" key must be gone after deletion.
        assertFalse(new WidgetPreferences(app, kyiv).preferences.contains("location"));
        assertNull(Settings2.instance.getLocationData(201));
        assertNotNull(Settings2.instance.getLocationData(301));
    }

    @Test
    public void mistOverlayReturnsAfterAClearDraw() throws Exception {
        int id = addWidget(PrivaraWidget2x1.class, 0, place(101, "Moscow"), false);
        settle();
        // The test expects that after a draw with phenomenon 0, the draw with 40 shows the mist
        // overlay again; the icon stays the same in both draws.
        for (int phenomenon : new int[] {0, 40}) {
            LocationWeather weather = Settings2.instance.getLocationData(101);
            weather.currentWeather.phenomenon = phenomenon;
            weather.currentWeather.icon = "d.c2.r2";
            Settings2.instance.updateWeatherData(weather);
            GMWidgetService.requestViewUpdate(app, id);
            // Runs only the started services: no alarm is fired and the main looper is not idled,
            // unlike settle.
            AppHost.runStartedServices();
        }
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.imvMistIcon).getVisibility());
    }
}
