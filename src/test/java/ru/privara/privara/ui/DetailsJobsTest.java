/*
 * Exercises the place details screen, ActLocationsDetails, and its pages under Robolectric with
 * native graphics, fed by a local ForecastServer. Each test stores favourites through Settings2
 * and opens the screen with an action and a LocationWeather extra. It drives the screen by
 * touches, menu clicks, activity results and broadcasts, idling the main looper so animations and
 * posted work can finish. Expected values are computed from the same stored data, local calendar
 * and NTP offset that the screen uses, so the checks hold whatever the server returns and whenever
 * they run. The rename screen and the custom scroll views are checked here too.
 */
package ru.privara.privara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import gis.meteo.aze.R;
import ru.privara.data.CurrentWeather;
import ru.privara.data.LocationWeather;
import ru.privara.data.PrivaraApi;
import ru.privara.gmgraphics.ui.GMHistogram;
import ru.privara.gmgraphics.ui.GMListView;
import ru.privara.host.AppHost;
import ru.privara.privara.Settings2;
import ru.privara.privara.TemperatureColors;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.ui.custom_view.GMHorizontalScrollView;
import ru.privara.privara.ui.custom_view.GMScrollView;
import ru.privara.privara.ui.custom_view.OnGMScrollListener;
import ru.privara.privara.ui.preference.ActPreference;
import ru.privara.privara.util.UnitConverter;
import ru.privara.standin.ForecastServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsJobsTest {

    /**
     * Started in setUp and stopped in tearDown. The null check covers a setUp that failed before
     * the server existed.
     */
    private ForecastServer server;

    /** Moscow, Novosibirsk and Kyiv as favourites, each with its weather from the stand-in. */
    @Before
    public void setUp() throws Exception {
        server = AppHost.startForecastService();
        // Favourites are added in the order 101, 103, 201, which is the page order the tests
        // expect.
        for (int id : new int[] {101, 103, 201}) {
            Settings2.instance.addFavorite(id);
            store(id);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static LocationWeather store(int id) throws Exception {
        // Takes the first place from the forecast answer in English and stamps it as loaded now,
        // so the screen shows it as fresh data.
        LocationWeather lw = PrivaraApi.getForecast(id, "en", 10000, null).get(0);
        lw.loadDate = new Date();
        Settings2.instance.updateWeatherData(lw);
        return lw;
    }

    /** Starts the screen as LocationListFragment does: the action and the place as the extra. */
    private static ActivityController<ActLocationsDetails> open(String action, LocationWeather location) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActLocationsDetails.class);
        intent.setAction(action);
        intent.putExtra(LocationWeather.class.getCanonicalName(), location);
        // setup() runs create, start, resume and the first layout, so the views and pages exist
        // when it returns.
        return Robolectric.buildActivity(ActLocationsDetails.class, intent).setup();
    }

    private static ActLocationsDetails openFavourite(int id) {
        return open("ShowFavoritesLocation", Settings2.instance.getLocationData(id)).get();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task and animation frame that
        // falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static DetailsLocationFragment page(ActLocationsDetails act, int position) {
        return (DetailsLocationFragment) act.locationsAdapter.getFragment(position, act.viewPager);
    }

    private static String text(DetailsLocationFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static String title(DetailsLocationFragment f) {
        // The title sits in a switcher, so its text is read from the switcher's current view.
        return ((TextView) f.titleSwitcher.getCurrentView()).getText().toString();
    }

    private static GMListView row(ActLocationsDetails act, int id) {
        return (GMListView) act.findViewById(R.id.vpContent).findViewById(id);
    }

    private static String label(ActLocationsDetails act, int rowId) {
        // The label is not inside the row. It is found through the row's parent, which holds both
        // the row and its label.
        return ((TextView) ((View) act.findViewById(rowId).getParent()).findViewById(R.id.tvLabel)).getText().toString();
    }

    /** The hourly temperatures the table must show: from 90 minutes before local time, in the unit. */
    private static ArrayList<Float> hourlyTemps(int id) {
        LocationWeather lw = Settings2.instance.getLocationData(id);
        Calendar from = lw.getLocalCalendar(Settings2.instance.ntpOffset);
        // Starting 90 minutes back means that with a local time of 14:20 the hours from 12:50 are
        // kept, so the 13:00 entry comes first.
        from.add(Calendar.MINUTE, -90);
        ArrayList<Float> temps = new ArrayList<>();
        for (CurrentWeather w : lw.getHourlyForecast()) {
            // Using !before keeps an hour whose time equals the start exactly.
            if (!w.validDate.before(from.getTime())) {
                // Each value is converted by the current temperature unit as the table does, so
                // the list can be compared to the row element by element.
                temps.add((float) UnitConverter.toFahrenheit(w.temp, Settings2.instance.temperatureUnit));
            }
        }
        return temps;
    }

    @Test
    public void favouriteOpensAmongFavouritesAndSwipes() throws Exception {
        ActLocationsDetails act = openFavourite(103);
        // Opened on 103, the screen still lists every favourite, with the pager on 103's position
        // 1.
        assertEquals(Arrays.asList(101, 103, 201), act.locationIds);
        assertEquals(1, act.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, act.pageIndicator.getVisibility());
        assertEquals(3, act.pageIndicator.getChildCount());
        assertTrue(act.pageIndicator.getChildAt(1).isSelected());

        LocationWeather nsk = Settings2.instance.getLocationData(103);
        DetailsLocationFragment f = page(act, 1);
        assertEquals("Novosibirsk", title(f));
        SimpleDateFormat clock = new SimpleDateFormat("h:mm", Locale.US);
        clock.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar local = nsk.getLocalCalendar(Settings2.instance.ntpOffset);
        String date = text(f, R.id.text_date);
        String now = clock.format(local.getTime());
        // The clock is checked at this minute and at one minute earlier, because the page may have
        // been drawn before the minute turned.
        local.add(Calendar.MINUTE, -1);
        assertTrue(date, date.contains(now) || date.contains(clock.format(local.getTime())));
        // current temperature in °F (en-US defaults), wind in mph
        CurrentWeather current = nsk.getWeatherAt(Settings2.instance.ntpOffset);
        View sun = f.getView().findViewById(R.id.sunProgress);
        // The sun view keeps its value and unit in private fields, read here by reflection. Unit 1
        // puts the value in Fahrenheit.
        assertEquals(String.valueOf(UnitConverter.toFahrenheit(current.temp, 1)), ReflectionHelpers.getField(sun, "valueText"));
        assertEquals("°F", ReflectionHelpers.getField(sun, "unitText"));
        assertTrue(text(f, R.id.text_weather_and_wind_descr).startsWith(current.weatherDescription));
        assertTrue(text(f, R.id.text_weather_and_wind_descr).contains("mph") || current.windSpeed == 0);
        // the background its weather picks
        assertEquals(TemperatureColors.getBackgroundKeys(nsk).size(), act.mainBackground.getChildCount());
        // The info container's colour follows the current icon and whether it is day at the place
        // now.
        assertEquals(TemperatureColors.getColor(current.getIcon(false), nsk.isDayAt(Settings2.instance.ntpOffset)),
                ((android.graphics.drawable.ColorDrawable) act.detailInfoContainer.getBackground()).getColor());
        // humidity and pressure rows with the user's units, the tables filled with this place's hours
        String pressureUnit = act.getResources().getStringArray(R.array.pressure_units)[Settings2.instance.pressureUnit];
        assertEquals(act.getString(R.string.pressure) + ", " + pressureUnit, label(act, R.id.gistPressureHourly));
        assertEquals(act.getString(R.string.humidity) + ", %", label(act, R.id.indHumidityHourly));
        assertEquals(hourlyTemps(103), row(act, R.id.gistTemperatureHourly).values);

        // a swipe over the screen moves on to Kyiv: its page, background and tables
        View screen = act.findViewById(R.id.svDetailsInfo);
        // A leftward drag of 240 px, from x 280 to 40 in 20 px steps with rising event times,
        // turns the page. After a second of idling the pager has settled on page 2.
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 280, 150, 0));
        for (int x = 260; x >= 40; x -= 20) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 300 - x, MotionEvent.ACTION_MOVE, x, 150, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 280, MotionEvent.ACTION_UP, 40, 150, 0));
        idle(1000);
        assertEquals(2, act.viewPager.getCurrentItem());
        assertTrue(act.pageIndicator.getChildAt(2).isSelected());
        assertEquals("Kyiv", title(page(act, 2)));
        assertEquals(hourlyTemps(201), row(act, R.id.gistTemperatureHourly).values);
        assertEquals(TemperatureColors.getBackgroundKeys(Settings2.instance.getLocationData(201)).size(),
                act.mainBackground.getChildCount());
        // Turning the page also records the shown favourite as the last one.
        assertEquals(201, Settings2.instance.getLastFavoriteLocation());
    }

    @Test
    public void searchedPlaceShowsAloneAndFillsOnUpdate() throws Exception {
        // a place found near Warsaw, without its forecast yet: marked for reload as showCustomLocation does
        LocationWeather warsaw = PrivaraApi.getCitiesByLocation(52.23, 21.01, 1, "en", true, 10000, false, null).get(0);
        warsaw.loadDate = new Date(0L);
        Settings2.instance.updateWeatherData(warsaw);
        ActLocationsDetails act = open("ShowCustomLocation", warsaw).get();
        assertEquals(Arrays.asList(warsaw.locationId), act.locationIds);
        idle(100);
        // With a single page the indicator is invisible.
        assertEquals(View.INVISIBLE, act.pageIndicator.getVisibility());
        assertEquals("Warsaw", title(page(act, 0)));
        // A place that is not a favourite offers adding and not deleting.
        assertTrue(act.actionToolbar.getMenu().findItem(R.id.action_add_to_favorites).isVisible());
        assertFalse(act.actionToolbar.getMenu().findItem(R.id.action_delete_from_favorite).isVisible());

        // the screen started the weather update: once it has run, the tables show the place's hours
        AppHost.runStartedServices();
        assertEquals(hourlyTemps(warsaw.locationId), row(act, R.id.gistTemperatureHourly).values);
        assertEquals(View.VISIBLE, act.findViewById(R.id.scrollHourly).getVisibility());
    }

    @Test
    public void tablesShowEveryColumnKeepTheTabFollowTheSettingsAndExpand() throws Exception {
        ActLocationsDetails act = openFavourite(101);
        // Every hourly row holds one value per hour shown, which is the count hourlyTemps gives.
        int hours = hourlyTemps(101).size();
        for (int id : new int[] {R.id.timeListHourly, R.id.weatherBitmapViewHourly, R.id.gistTemperatureHourly,
                R.id.indWindSpeedHourly, R.id.indHumidityHourly, R.id.gistPressureHourly, R.id.indGeomagneticHourly,
                R.id.indPrecipitationHourly}) {
            assertEquals(act.getResources().getResourceEntryName(id), hours, row(act, id).values.size());
        }
        LocationWeather moscow = Settings2.instance.getLocationData(101);
        // Days are counted from local midnight, so a daily entry dated before today's start is
        // skipped while today and later days count.
        Calendar midnight = moscow.getLocalCalendar(Settings2.instance.ntpOffset);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        int days = 0;
        for (ru.privara.data.DailyForecast d : moscow.getDailyForecast()) {
            days += d.date.before(midnight.getTime()) ? 0 : 1;
        }
        // Requiring more than one day keeps the row-count check below from passing with a trivial
        // count.
        assertTrue(days > 1);
        for (int id : new int[] {R.id.timeListDaily, R.id.weatherBitmapViewDaily, R.id.gistTemperatureDaily,
                R.id.indWindSpeedDaily, R.id.indHumidityDaily, R.id.gistPressureDaily, R.id.indGeomagneticDaily,
                R.id.indPrecipitationDaily}) {
            assertEquals(act.getResources().getResourceEntryName(id), days, row(act, id).values.size());
        }
        // the daily bands: maximums are the upper line, minimums the lower one
        for (int id : new int[] {R.id.gistTemperatureDaily, R.id.gistPressureDaily}) {
            GMHistogram band = (GMHistogram) row(act, id);
            for (int i = 0; i < days; i++) {
                assertTrue((Float) band.values.get(i) >= band.secondValues.get(i));
            }
        }

        // the arrow expands the tables and collapses them again
        ArrayList<Integer> stops = ReflectionHelpers.getField(act, "scrollStops");
        View mainScroll = act.findViewById(R.id.svDetailsInfo);
        assertEquals((int) stops.get(0), mainScroll.getScrollY());
        act.expandImage.performClick();
        idle(1000);
        assertTrue(mainScroll.getScrollY() > stops.get(0));
        // While expanded, the arrow rests rotated by 180 degrees.
        assertEquals(180f, act.expandImage.getRotation(), 0.1f);
        act.expandImage.performClick();
        idle(1000);
        assertEquals((int) stops.get(0), mainScroll.getScrollY());

        // the daily tab is kept for next time
        act.tabHost.setCurrentTab(1);
        assertEquals(1, ((android.support.v4.view.ViewPager) act.findViewById(R.id.vpContent)).getCurrentItem());
        // the weather parameters: icons, temperature, pressure, wind, in this order
        Settings2.instance.setUsedWidgets(Arrays.asList(0, 1, 4, 2));
        ActLocationsDetails again = openFavourite(101);
        assertEquals(1, again.tabHost.getCurrentTab());
        android.view.ViewGroup rows = again.findViewById(R.id.llHourlyWidgetDetails);
        int[] expected = {R.id.weatherBitmapViewHourly, R.id.gistTemperatureHourly, R.id.gistPressureHourly, R.id.indWindSpeedHourly};
        assertEquals(expected.length, rows.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(rows.getChildAt(i).findViewById(expected[i]) != null);
        }
        // Humidity is not among the chosen ids, so its row is not built at all and the lookup
        // finds nothing.
        assertEquals(null, again.findViewById(R.id.indHumidityDaily));
    }

    @Test
    public void tablesShowWithoutTheIconRowAndTheLineCountsDaysAcrossYears() throws Exception {
        // the icon row turned off: the hours and days are still shown
        Settings2.instance.setUsedWidgets(Arrays.asList(1, 2));
        LocationWeather moscow = Settings2.instance.getLocationData(101);
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        moscow.loadDate = yearAgo.getTime();
        // The place is stored again so the screen reads the load date from a year ago.
        Settings2.instance.updateWeatherData(moscow);
        ActLocationsDetails act = openFavourite(101);
        assertEquals(View.VISIBLE, act.findViewById(R.id.scrollHourly).getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.tvNoDataHourly).getVisibility());
        assertEquals(hourlyTemps(101), row(act, R.id.gistTemperatureHourly).values);
        assertEquals(View.VISIBLE, act.findViewById(R.id.scrollDaily).getVisibility());
        // and the hours scroll sideways to a whole column
        View hourly = act.findViewById(R.id.scrollHourly);
        long down = SystemClock.uptimeMillis();
        hourly.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 280, 20, 0));
        for (int x = 260; x >= 100; x -= 20) {
            hourly.dispatchTouchEvent(MotionEvent.obtain(down, down + 300 - x, MotionEvent.ACTION_MOVE, x, 20, 0));
        }
        hourly.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 100, 20, 0));
        idle(1000);
        // Each hourly column is a fifth of the screen width. A drag that ends on a whole column
        // leaves scrollX at a multiple of that width.
        int column = act.getResources().getDisplayMetrics().widthPixels / 5;
        assertTrue(hourly.getScrollX() > 0);
        assertEquals(0, hourly.getScrollX() % column);

        // last loaded a year ago: the line counts the days across the new year
        long days = java.time.temporal.ChronoUnit.DAYS.between(
                yearAgo.getTime().toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate(), java.time.LocalDate.now());
        assertEquals("Updated " + days + " days ago", ((TextView) act.findViewById(R.id.text_updated_time)).getText().toString());
    }

    @Test
    public void pageFitsItsTitleAndBearsNoLocation() throws Exception {
        // a name a little too wide at the largest size loses one size step, no more
        ActLocationsDetails first = openFavourite(101);
        android.text.TextPaint paint = new android.text.TextPaint();
        paint.setTypeface(ReflectionHelpers.getField(page(first, 0), "typeface"));
        int max = first.getResources().getDimensionPixelSize(R.dimen.location_name_text_size);
        // One size step is the display density in pixels, so it is 1 px at density 1.
        int step = (int) first.getResources().getDisplayMetrics().density;
        // The room is the screen width minus the name padding on both sides.
        int room = first.getResources().getDisplayMetrics().widthPixels
                - 2 * first.getResources().getDimensionPixelSize(R.dimen.details_location_frag_padding_name);
        String name = "";
        paint.setTextSize(max);
        // W's are added while one more still fits at the largest size. Then i's are added until
        // the name overflows, so it is too wide by less than one narrow letter.
        while (paint.measureText(name + "W") <= room) {
            name += "W";
        }
        while (paint.measureText(name) <= room) {
            name += "i";
        }
        paint.setTextSize(max - step);
        // At one step smaller the name fits, so one step must be enough.
        assertTrue(paint.measureText(name) <= room);
        LocationWeather moscow = Settings2.instance.getLocationData(101);
        moscow.locationName = name;
        Settings2.instance.updateWeatherData(moscow);
        ActLocationsDetails act = openFavourite(101);
        DetailsLocationFragment f = page(act, 0);
        assertEquals(name, title(f));
        // The title is drawn at exactly one step below the largest size.
        assertEquals(max - step, ((TextView) f.titleSwitcher.getCurrentView()).getTextSize(), 0.01f);

        // a page without a location: before its views exist, and when another place's update comes
        DetailsLocationFragment.newInstance(null).setLocation(null);
        f.setLocation(null);
        // With no location on the page, an update for another place leaves its description empty.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED")
                .putExtra("locationID", 103));
        idle(100);
        assertEquals("", text(f, R.id.text_weather_and_wind_descr));
    }

    @Test
    public void scrollViewsReportTheirOffsetsAndTheirEnd() throws Exception {
        ActLocationsDetails act = openFavourite(101);
        final ArrayList<Object> seen = new ArrayList<>();
        OnGMScrollListener listener = new OnGMScrollListener() {
            @Override
            public void onScrolled(View view, int offset, int oldOffset) {
                seen.add(offset);
            }

            @Override
            public void onScrollFinished(View view) {
                seen.add(view);
            }
        };
        // the hourly table moved sideways reports its horizontal offset
        GMHorizontalScrollView hourly = act.findViewById(R.id.scrollHourly);
        hourly.setOnGMScrollListener(listener);
        // scrollTo reports the new offset at once, before any idling.
        hourly.scrollTo(50, 0);
        assertEquals(Arrays.asList((Object) 50), seen);

        // scroll views made in code detect their scroll end too
        android.view.ViewGroup content = act.findViewById(android.R.id.content);
        GMScrollView made = new GMScrollView(act);
        GMHorizontalScrollView sideways = new GMHorizontalScrollView(act);
        content.addView(made);
        content.addView(sideways);
        made.setOnScrollListener(listener);
        sideways.setOnGMScrollListener(listener);
        // The vertical view starts tracking by itself, while the horizontal one gets its check
        // runnable posted by hand. Idling 200 ms lets both see that scrolling has stopped and
        // report the end.
        made.startScrollTracking();
        sideways.postDelayed(sideways.scrollCheckRunnable, 20);
        idle(200);
        assertTrue(seen.contains(made));
        assertTrue(seen.contains(sideways));
    }

    @Test
    public void renameClearsTheNameOnlyFromTheCross() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActRenameLocation.class).putExtra("locationID", 103);
        Activity renamer = Robolectric.buildActivity(ActRenameLocation.class, intent).setup().get();
        TextView input = renamer.findViewById(R.id.etNewLocationName);
        View window = renamer.getWindow().getDecorView();
        int[] at = new int[2];
        input.getLocationInWindow(at);
        // Index 2 of the compound drawables is the right-hand one, the cross, whose width gives
        // the tap zone.
        int cross = input.getCompoundDrawables()[2].getBounds().width();
        int y = at[1] + input.getHeight() / 2;
        // the window sits 100 px from the screen's left edge, as in split screen
        int inText = at[0] + input.getWidth() - cross - 20;
        // A tap 20 px left of the cross lands on the text, and the name is kept.
        tap(window, inText, y, 100);
        assertEquals("Novosibirsk", input.getText().toString());
        // A tap in the middle of the cross clears the name.
        tap(window, at[0] + input.getWidth() - cross / 2, y, 100);
        assertEquals("", input.getText().toString());
    }

    /** A tap at x, y in the window, whose left edge is windowLeft px from the screen's. */
    private static void tap(View window, int x, int y, int windowLeft) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, down + 50, action, x + windowLeft, y, 0);
            // The event's raw X keeps the 100 px screen offset, while its own X is shifted back
            // into window coordinates, as for a window away from the screen edge.
            event.offsetLocation(-windowLeft, 0);
            window.dispatchTouchEvent(event);
        }
    }

    @Test
    public void menuAddsAndRemovesFavourites() throws Exception {
        // a searched place is added to the favourites
        LocationWeather warsaw = store(301);
        ActLocationsDetails custom = open("ShowCustomLocation", warsaw).get();
        shadowOf(custom).clickMenuItem(R.id.action_add_to_favorites);
        assertTrue(Settings2.instance.getFavoriteIds().contains(301));
        assertEquals(custom.getString(R.string.added_to_favorite), ShadowToast.getTextOfLatestToast());
        assertTrue(custom.actionToolbar.getMenu().findItem(R.id.action_delete_from_favorite).isVisible());

        // removing a favourite takes its page away
        ActLocationsDetails act = openFavourite(103);
        shadowOf(act).clickMenuItem(R.id.action_delete_from_favorite);
        idle(1000);
        assertFalse(Settings2.instance.getFavoriteIds().contains(103));
        // 301, added above, is now the third favourite. After 103 goes, the pager stays at index
        // 1, which now holds Kyiv.
        assertEquals(Arrays.asList(101, 201, 301), act.locationIds);
        assertEquals(3, act.pageIndicator.getChildCount());
        assertEquals(1, act.viewPager.getCurrentItem());
        assertEquals("Kyiv", title(page(act, 1)));
        assertEquals(hourlyTemps(201), row(act, R.id.gistTemperatureHourly).values);

        // with the last one the screen closes
        Settings2.instance.removeFavoriteAndWeather(101);
        Settings2.instance.removeFavoriteAndWeather(201);
        Settings2.instance.removeFavoriteAndWeather(301);
        Settings2.instance.addFavorite(201);
        store(201);
        ActLocationsDetails last = openFavourite(201);
        shadowOf(last).clickMenuItem(R.id.action_delete_from_favorite);
        idle(1000);
        assertTrue(last.isFinishing());
        assertTrue(Settings2.instance.getFavoriteIds().isEmpty());
    }

    @Test
    public void menuRenamesOpensTheSiteAndTheSettings() throws Exception {
        ActLocationsDetails act = openFavourite(103);
        ShadowActivity shadow = shadowOf(act);

        // rename: the rename screen with the place's id; on its result the page shows the new name
        shadow.clickMenuItem(R.id.action_rename);
        // The rename screen is started for a result, so its answer can be fed back through
        // receiveResult.
        Intent rename = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ActRenameLocation.class.getName(), rename.getComponent().getClassName());
        assertEquals(103, rename.getIntExtra("locationID", 0));
        Activity renamer = Robolectric.buildActivity(ActRenameLocation.class, rename).setup().get();
        ((TextView) renamer.findViewById(R.id.etNewLocationName)).setText("Home");
        shadowOf(renamer).clickMenuItem(R.id.itemApplyRename);
        // The renamer's own result code and intent are passed back as its return to the details
        // screen would deliver them.
        shadow.receiveResult(rename, shadowOf(renamer).getResultCode(), shadowOf(renamer).getResultIntent());
        assertEquals("Home", title(page(act, 1)));

        // the place on the site, for the shown tab
        shadow.clickMenuItem(R.id.action_open_in_web);
        // The link opens in a browser and carries the place id, the hourly page type of the shown
        // tab and the English language.
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://services.weather.example/inform-service/redirect/?city_id=103&page_type=weather_hourly"
                + "&lang=en&locale=en&from=android", web.getData().toString());

        // settings: on return the screen reloads with them (Celsius, no current-location page)
        Settings2.instance.setCurrentPoint(Settings2.instance.getLocationData(101));
        ActivityController<ActLocationsDetails> controller = open("ShowFavoritesLocation", Settings2.instance.getLocationData(103));
        ActLocationsDetails withCurrent = controller.get();
        assertEquals(Arrays.asList(-1, 101, 103, 201), withCurrent.locationIds);
        shadow = shadowOf(withCurrent);
        shadow.clickMenuItem(R.id.action_settings);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ActPreference.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("full_screen", false));
        // The settings are written as the settings screen stores them, Celsius and the
        // current-location page off, and the OK result makes the screen reload.
        Settings2.instance.preferences.edit().putString(withCurrent.getString(R.string.pref_key_temperature), "0")
                .putBoolean(withCurrent.getString(R.string.pref_key_enable_current_location), false).commit();
        shadow.receiveResult(settings, Activity.RESULT_OK, new Intent());
        idle(100);
        assertEquals(0, Settings2.instance.temperatureUnit);
        assertEquals(Arrays.asList(101, 103, 201), withCurrent.locationIds);
        assertEquals(3, withCurrent.pageIndicator.getChildCount());
        // Dropping the -1 page moves 103 from index 2 to 1, and the pager follows it.
        assertEquals(1, withCurrent.viewPager.getCurrentItem());
        assertEquals(103, page(withCurrent, 1).location.locationId);
        assertEquals(hourlyTemps(103), row(withCurrent, R.id.gistTemperatureHourly).values);
        // and back on: the current-location page comes first again, the shown place stays
        Settings2.instance.preferences.edit()
                .putBoolean(withCurrent.getString(R.string.pref_key_enable_current_location), true).commit();
        shadow.receiveResult(settings, Activity.RESULT_OK, new Intent());
        idle(100);
        assertEquals(Arrays.asList(-1, 101, 103, 201), withCurrent.locationIds);
        assertEquals(4, withCurrent.pageIndicator.getChildCount());
        // The pager keeps showing 103 at its new index.
        assertEquals(103, page(withCurrent, withCurrent.viewPager.getCurrentItem()).location.locationId);
        // other weather parameters rebuild the screen with their rows
        Settings2.instance.setUsedWidgets(Arrays.asList(0, 1, 3));
        shadow.receiveResult(settings, Activity.RESULT_OK, new Intent());
        idle(100);
        ActLocationsDetails rebuilt = controller.get();
        assertNotEquals(withCurrent, rebuilt);
        assertEquals(3, ((android.view.ViewGroup) rebuilt.findViewById(R.id.llHourlyWidgetDetails)).getChildCount());
        assertEquals(103, page(rebuilt, rebuilt.viewPager.getCurrentItem()).location.locationId);
    }

    @Test
    public void backAndUpReturnTheResult() throws Exception {
        ActLocationsDetails act = openFavourite(101);
        act.onBackPressed();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(1, shadowOf(act).getResultIntent().getIntExtra("type_back", -1));
        // Back leaves -2 as the last favourite, where a swipe stores the shown id.
        assertEquals(-2, Settings2.instance.getLastFavoriteLocation());

        ActLocationsDetails up = openFavourite(101);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        // Up finishes with type_back 0 and add_to_favorite false, which sets it apart from back's
        // type_back 1.
        assertEquals(0, shadowOf(up).getResultIntent().getIntExtra("type_back", -1));
        assertFalse(shadowOf(up).getResultIntent().getBooleanExtra("add_to_favorite", true));
    }

    @Test
    public void broadcastsRefreshThePagesAndTheClock() throws Exception {
        ActLocationsDetails act = openFavourite(101);
        DetailsLocationFragment moscow = page(act, 0);

        // a current-location update leaves the favourite on page 0 alone
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), GMIntentService.class)
                .setAction("ru.privara.privara.action.UPDATE_CURRENT_LOCATION_WEATHER").putExtra("location_id", 103));
        AppHost.runStartedServices();
        assertEquals(101, moscow.location.locationId);
        assertEquals("Moscow", title(moscow));

        // a weather update of the shown place refreshes its page and tables
        LocationWeather renamed = Settings2.instance.getLocationData(101);
        renamed.locationName = "Moskva";
        Settings2.instance.updateWeatherData(renamed);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED")
                .putExtra("locationID", 101));
        idle(100);
        assertEquals("Moskva", title(moscow));

        // the minute tick moves the local time on
        String before = text(moscow, R.id.text_date);
        // Moving the NTP offset on by 2 hours makes the next TIMER_TICK draw a clock two hours
        // later, so the date text must change.
        Settings2.instance.ntpOffset += 2 * 3600 * 1000L;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ru.privara.privara.action.TIMER_TICK"));
        idle(100);
        assertNotEquals(before, text(moscow, R.id.text_date));

        // with the current place shown, its update refreshes page 0
        LocationWeather currentRow = new LocationWeather();
        // A row with id -1 opens the current-location page at index 0.
        currentRow.locationId = -1;
        ActLocationsDetails current = open("ShowFavoritesLocation", currentRow).get();
        assertEquals(0, current.viewPager.getCurrentItem());
        assertEquals(-1, (int) current.locationIds.get(0));
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), GMIntentService.class)
                .setAction("ru.privara.privara.action.UPDATE_CURRENT_LOCATION_WEATHER").putExtra("location_id", 201));
        AppHost.runStartedServices();
        assertEquals(201, page(current, 0).location.locationId);
        // The expected hours are read under id -1, the same id the page uses, after the update
        // filled it with 201's weather.
        assertEquals(hourlyTemps(-1), row(current, R.id.gistTemperatureHourly).values);
    }
}
