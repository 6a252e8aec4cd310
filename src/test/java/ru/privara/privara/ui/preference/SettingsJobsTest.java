/*
 * Robolectric tests that drive the settings screen end to end. Each test opens the location
 * details screen, taps its settings item to start ActPreference, works its pages through real
 * rows, dialogs and touch events, then hands the result back. Afterwards it checks what Settings2
 * stored and what the details screen, notification, watch agent or started intents show. setUp
 * starts a local forecast server and seeds two favourites with forecasts. The helpers idle the
 * main looper after each action, so the posted work lands before the next assertion.
 */
package ru.privara.privara.ui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gis.meteo.aze.R;
import ru.privara.data.LocationWeather;
import ru.privara.data.PrivaraApi;
import ru.privara.host.AppHost;
import ru.privara.privara.Settings2;
import ru.privara.privara.samsung.GMGearAppService;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.ui.ActLocationsDetails;
import ru.privara.privara.ui.LocationSearchFragment;
import ru.privara.standin.ForecastServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Test application; its shadow records the services and activities that were started.
     */
    private Application app;
    /**
     * Local forecast server from AppHost, stopped after each test.
     */
    private ForecastServer server;
    /**
     * Details activity that started settings; close() refreshes it because the result can recreate
     * it.
     */
    private ActLocationsDetails details;
    private ActivityController<ActLocationsDetails> detailsController;
    /**
     * Intent that started settings, kept so close() can deliver the result against the same
     * request.
     */
    private Intent settingsIntent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.startForecastService();
        for (int id : new int[] {101, 103}) {
            Settings2.instance.addFavorite(id);
            LocationWeather lw = PrivaraApi.getForecast(id, "en", 10000, null).get(0);
            lw.loadDate = new Date();
            Settings2.instance.updateWeatherData(lw);
        }
    }

    @After
    public void tearDown() {
        // The null check keeps tearDown from failing again when setUp threw before the server was
        // assigned.
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the details of Moscow and its settings item: ActPreference with the caller's intent. */
    private ActPreference open() {
        // The extra carries the stored data of place 101, which the details screen reads as the
        // place to show.
        Intent intent = new Intent(app, ActLocationsDetails.class).setAction("ShowFavoritesLocation")
                .putExtra(LocationWeather.class.getCanonicalName(), Settings2.instance.getLocationData(101));
        detailsController = Robolectric.buildActivity(ActLocationsDetails.class, intent).setup();
        details = detailsController.get();
        // The settings item must start settings for a result with request code 2, or the result
        // could not be routed back.
        shadowOf(details).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        settingsIntent = started.intent;
        return Robolectric.buildActivity(ActPreference.class, settingsIntent).setup().get();
    }

    /** Hands the settings' result back to the details screen, as the system does when it closes. */
    private void close(ActPreference act) {
        assertTrue(act.isFinishing());
        // Feeds the code and intent that settings set on finishing into the details activity, then
        // idles so any recreation it triggers runs now.
        shadowOf(details).receiveResult(settingsIntent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        details = detailsController.get(); // recreated when the shown blocks changed
    }

    private static PreferenceFragment page(Activity act) {
        // Every settings page, whether the main list or a sub-page, is hosted in the pref_content
        // container.
        return (PreferenceFragment) act.getFragmentManager().findFragmentById(R.id.pref_content);
    }

    /** Taps the row of the preference with that key. */
    private static Preference tap(Activity act, int key) {
        // Clicking the row, not calling the preference directly, exercises the real click path.
        // The row is found by comparing adapter items by identity, and the method fails if the
        // preference is hidden or missing.
        PreferenceFragment page = page(act);
        Preference pref = page.findPreference(act.getString(key));
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return pref;
            }
        }
        throw new AssertionError("no row " + act.getString(key));
    }

    /** Taps a list row and picks the entry with that value in its dialog. */
    private static void choose(Activity act, int key, String value) {
        // findIndexOfValue maps the stored value to its entry position; for example, choosing "60"
        // clicks whichever dialog item holds that value.
        ListPreference pref = (ListPreference) tap(act, key);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(pref.findIndexOfValue(value));
        // the row posts the dialog's dismissal to its window's queue, which Robolectric leaves unrun
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainPageStoresEachSettingAndReturnsOk() throws Exception {
        // Puts the device at Moscow's coordinates.
        AppHost.placeDevice(55.7558, 37.6176);
        ActPreference act = open();
        // No settings row for the watch appears here because the watch manager package is not
        // installed; the gear test installs it to make the row appear.
        assertNull(page(act).findPreference(app.getString(R.string.pref_key_samsung_gear_settings))); // no watch manager
        choose(act, R.string.pref_key_language, "ru");
        choose(act, R.string.pref_key_update_period, "60");
        tap(act, R.string.pref_key_only_strong_wind);
        tap(act, R.string.pref_key_hourformat);
        tap(act, R.string.pref_key_enable_gps);
        // Turning GPS off must send the location service its stop-searching action.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName()
                .equals(GMLocationService.class.getName()) && i.getAction().endsWith("action_stop_searching_location")));
        act.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The language change has to be flagged in the result so the caller reloads its data.
        assertTrue(shadowOf(act).getResultIntent().getBooleanExtra("isLanguageChanged", false));
        close(act);

        Settings2 s = Settings2.instance;
        assertEquals("ru", s.language);
        assertEquals(60, s.updatePeriod);
        assertFalse(s.onlyStrongWind);
        assertTrue(s.hourFormat);
        assertFalse(s.enableGps);
        // Running the services that were started refetches the forecasts in the new language, so
        // place 101 now carries its Russian name.
        AppHost.runStartedServices();
        assertEquals("Москва", s.getLocationData(101).locationName);
    }

    /** The texts of the label rows that a container shows, top to bottom. */
    private static List<String> labels(View root) {
        // Depth-first and pre-order, so labels come out in view-tree order, which matches
        // top-to-bottom order for the vertical layouts read here.
        List<String> out = new ArrayList<>();
        if (root instanceof TextView && root.getId() == R.id.tvLabel) {
            out.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(labels(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    private static void apply(ActPreference act) {
        // Pressing Apply in the toolbar saves the page and finishes settings, which close() then
        // asserts.
        shadowOf(act).clickMenuItem(R.id.itemApply);
    }

    @Test
    public void unitsPageStoresEachUnitAndDetailsShowThem() throws Exception {
        ActPreference act = open();
        tap(act, R.string.pref_key_units);
        choose(act, R.string.pref_key_temperature, "0");
        choose(act, R.string.pref_key_wind_speed, "1");
        choose(act, R.string.pref_key_distance, "0");
        choose(act, R.string.pref_key_pressure, "1");
        choose(act, R.string.pref_key_precipitation, "0");
        apply(act);
        close(act);

        Settings2 s = Settings2.instance;
        // Each unit is stored as the index of the picked entry, in the order temperature, wind,
        // distance, pressure, precipitation.
        assertEquals(Arrays.asList(0, 1, 0, 1, 0), Arrays.asList(s.temperatureUnit, s.windSpeedUnit, s.distanceUnit,
                s.pressureUnit, s.precipitationUnit));
        // The labels list humidity because this test keeps every parameter on; the units shown
        // follow the choices just made.
        assertEquals(Arrays.asList("Wind, km/h", "Humidity, %", "Pressure, hPa", "Geomagnetic activity, Kp", "Precipitation, mm"),
                labels(details.findViewById(R.id.llHourlyWidgetDetails)));
    }

    @Test
    public void weatherParametersOrderIsSavedAndShownInDetails() throws Exception {
        ActPreference act = open();
        tap(act, R.string.pref_key_weather_parameters);
        RecyclerView rows = act.findViewById(R.id.pref_content).findViewWithTag("weather_details");
        // Row 1 is humidity and row 0 is wind; the expected ids below differ from the next test
        // only by dropping 3, so 3 is humidity's entry.
        rows.getChildAt(1).findViewById(R.id.cbIsUse).performClick(); // humidity off
        // wind's handle dragged down below pressure
        View handle = rows.getChildAt(0).findViewById(R.id.imgSortImage);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] rv = new int[2];
        rows.getLocationInWindow(rv);
        // Adding 5 pixels moves the touch off the handle's top-left edge into the handle itself,
        // in the list's own coordinates.
        float x = at[0] - rv[0] + 5, y = at[1] - rv[1] + 5;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps carry the finger 2.5 row heights down. For example, with 100-pixel
            // rows each move adds 25 pixels and the finger ends 250 below, past humidity and
            // pressure, so wind lands after pressure.
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * rows.getChildAt(0).getHeight() * 2.5f / 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + rows.getChildAt(0).getHeight() * 2.5f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        apply(act);
        // The stored order puts 2 after 4: wind now follows pressure, and humidity's 3 is gone.
        assertEquals(Arrays.asList(0, 1, 4, 2, 5, 6), Settings2.instance.getUsedWidgets());
        close(act);
        // Only four labels remain because humidity is off, in the new order. The units differ from
        // the previous test because settings are not carried over between tests.
        assertEquals(Arrays.asList("Pressure, mbar", "Wind, mph", "Geomagnetic activity, Kp", "Precipitation, in"),
                labels(details.findViewById(R.id.llHourlyWidgetDetails)));
    }

    /** Where the view sits inside the list, in the list's coordinates. */
    private static float[] inside(RecyclerView rows, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int[] rv = new int[2];
        rows.getLocationInWindow(rv);
        // Same 5-pixel inset as in the previous test, so the touch lands inside the view.
        return new float[] {at[0] - rv[0] + 5, at[1] - rv[1] + 5};
    }

    @Test
    public void weatherParameterRowsFollowAFastDragAndASidewaysTouch() throws Exception {
        ActPreference act = open();
        tap(act, R.string.pref_key_weather_parameters);
        RecyclerView rows = act.findViewById(R.id.pref_content).findViewWithTag("weather_details");
        // a sideways touch on humidity's title drags nothing and leaves the row as it was
        View humidity = rows.getChildAt(1);
        float[] p = inside(rows, humidity.findViewById(R.id.tvTitle));
        long t = SystemClock.uptimeMillis();
        // A 100-pixel move along x with no vertical motion on the title, not on the handle, must
        // not start a drag; alpha 1 shows the row was never lifted.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, p[0] + 100, p[1], 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p[0] + 100, p[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, humidity.getAlpha(), 0f);

        // wind's handle flung below pressure in one step: lifted while dragged, saved in the order shown
        View wind = rows.getChildAt(0);
        p = inside(rows, wind.findViewById(R.id.imgSortImage));
        float down = p[1] + wind.getHeight() * 2.5f;
        t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // A 1-pixel move first lets the drag start, then a single move jumps 2.5 row heights,
        // checking that a fast jump still reorders the rows.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, p[0], p[1] + 1, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, p[0], down, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // A dragged row is drawn at alpha 0.8 while the finger is still down.
        assertEquals(0.8f, wind.getAlpha(), 0f);
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, p[0], down, 0));
        shadowOf(Looper.getMainLooper()).idle();
        apply(act);
        // Humidity's 3 stays because it was only touched, and wind's 2 now follows 4.
        assertEquals(Arrays.asList(0, 1, 3, 4, 2, 5, 6), Settings2.instance.getUsedWidgets());
    }

    @Test
    public void weatherParameterChecksAndRowsSurviveARebindAndAPause() throws Exception {
        ActPreference act = open();
        tap(act, R.string.pref_key_weather_parameters);
        RecyclerView rows = act.findViewById(R.id.pref_content).findViewWithTag("weather_details");
        // the user leaves the app and comes back: still the five rows
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(act);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(act);
        assertEquals(5, rows.getAdapter().getItemCount());
        // humidity unchecked, then its holder recycled for wind: humidity stays off
        RecyclerView.ViewHolder humidity = rows.getChildViewHolder(rows.getChildAt(1));
        humidity.itemView.findViewById(R.id.cbIsUse).performClick();
        // Rebinding humidity's holder to position 0 gives it wind's row. The stored result still
        // drops 3 and keeps 2 in place, so each checkbox state belongs to its item, not to its
        // holder.
        rows.getAdapter().bindViewHolder(humidity, 0);
        apply(act);
        assertEquals(Arrays.asList(0, 1, 2, 4, 5, 6), Settings2.instance.getUsedWidgets());
    }

    /** Picks the place with that name in the search that settings opened. */
    private static void pick(ActPreference act, String name) {
        // Idles first so the search fragment that the previous step opened is attached before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Search replaces the settings page in the same pref_content container, through the
        // support fragment manager.
        LocationSearchFragment search = (LocationSearchFragment) act.getSupportFragmentManager().findFragmentById(R.id.pref_content);
        ListView list = search.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only LocationWeather items are matched by name, so list entries of other types are
            // skipped.
            if (item instanceof LocationWeather && name.equals(((LocationWeather) item).locationName)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no place " + name);
    }

    @Test
    public void notificationPageShowsThePickedPlaceInTheChosenStyle() throws Exception {
        AppHost.placeDevice(55.7558, 37.6176);
        ActPreference act = open();
        tap(act, R.string.pref_key_statusbar_notification);
        View page = act.findViewById(R.id.pref_content);
        // The style row stays disabled until the notification is switched on.
        assertFalse(page.findViewById(R.id.llTypeDecor).isEnabled());
        page.findViewById(R.id.llEnableSBNotification).performClick();
        assertTrue(page.findViewById(R.id.llTypeDecor).isEnabled());

        page.findViewById(R.id.llTypeDecor).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // current location off, then leaving the page without a place asks for one
        page.findViewById(R.id.llEnableLocation).performClick();
        act.onBackPressed();
        // Leaving with current location off and no place picked must show a dialog instead of
        // finishing; the still-visible Apply item shows the page is still open.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(((Toolbar) act.findViewById(R.id.tbPreferenceAction)).getMenu().findItem(R.id.itemApply).isVisible());
        // The positive button opens the place search.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(act, "Novosibirsk");
        assertEquals(103, Settings2.instance.getNotificationLocationId());
        apply(act);
        close(act);

        // the notification's own service, as started (the rest is the widgets' and background jobs')
        Intent update = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(GMScreenStateService.class.getName())).findFirst().get();
        Robolectric.buildService(GMScreenStateService.class, update).create().startCommand(0, 1);
        // The notification is posted with id 1; its content view is inflated to read the shown
        // name and colour.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        View views = shown.contentView.apply(app, null);
        assertEquals("Novosibirsk", ((TextView) views.findViewById(R.id.tvNotifLocationName)).getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.light_text), ((TextView) views.findViewById(R.id.tvNotifLocationName)).getCurrentTextColor());
    }

    @Test
    public void feedbackMailAndSiteAreStarted() {
        ActPreference act = open();
        tap(act, R.string.pref_key_send_feedback);
        // Feedback starts a mail intent whose text includes the app version and locale.
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.app_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.1.10 (110)"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App locale: en"));

        tap(act, R.string.pref_key_open_privara);
        // The site row opens a view intent whose link carries the current language and locale as
        // query parameters.
        Intent site = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://services.weather.example/inform-service/redirect/?lang=en&locale=en&from=android",
                site.getDataString());
    }

    @Test
    public void gearPageStoresThePickedPlaceAndTheWatchGetsIt() throws Exception {
        AppHost.placeDevice(55.7558, 37.6176);
        // Installing this package name makes the watch settings row appear.
        PackageInfo watchManager = new PackageInfo();
        watchManager.packageName = "com.samsung.android.app.watchmanager";
        shadowOf(app.getPackageManager()).installPackage(watchManager);
        ActPreference act = open();
        tap(act, R.string.pref_key_samsung_gear_settings);
        View page = act.findViewById(R.id.pref_content);
        SwitchCompat current = page.findViewById(R.id.switchCurrentLocation);
        View row = page.findViewById(R.id.llLocation);
        assertTrue(current.isChecked());
        // Height 0 means the place row is collapsed while current location is on.
        assertEquals(0, row.getLayoutParams().height);

        page.findViewById(R.id.llEnableLocation).performClick();
        // The row opens with an animation, so the looper is advanced one second before the height
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(row.getLayoutParams().height > 0); // the place row opens
        row.performClick();
        pick(act, "Novosibirsk");
        assertEquals("Novosibirsk", ((TextView) page.findViewById(R.id.tvSummaryLocation)).getText().toString());
        apply(act);
        close(act);
        assertEquals(103, Settings2.instance.getGearLocationId());

        // the watch connects to the app's agent, then the caller's settings change reaches it
        ServiceController<GMGearAppService> agent = Robolectric.buildService(GMGearAppService.class).create();
        SAPeerAgent watch = new SAPeerAgent();
        watch.connect(agent.get());
        // Expected settings line: the picked place 103, the language and each stored unit, sent on
        // channel 1.
        String settings = "currentPointID=103;languageCode=en;speed_unit=2;temp_unit=1;distance_unit=1;pressure_unit=2;time_format=1";
        assertEquals(new AbstractMap.SimpleEntry<>(1, settings), watch.received.poll(5, TimeUnit.SECONDS));
        Intent changed = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(GMGearAppService.class.getName())).findFirst().get();
        // Delivering the settings-change intent to the running agent must push the same line
        // again.
        agent.withIntent(changed).startCommand(0, 1);
        assertEquals(new AbstractMap.SimpleEntry<>(1, settings), watch.received.poll(5, TimeUnit.SECONDS));

        // Asking for the location list must return both favourites as a JSON array, with
        // Novosibirsk second and current weather attached.
        watch.send(1, "get_location_list");
        Map.Entry<Integer, String> list = watch.received.poll(5, TimeUnit.SECONDS);
        JSONArray places = new JSONArray(list.getValue());
        assertEquals(2, places.length());
        assertEquals("Novosibirsk", places.getJSONObject(1).getString("location_name"));
        assertTrue(places.getJSONObject(1).has("current_weather"));
    }
}
