/*
 * Checks the app's core jobs under Robolectric with the test's en-US locale. It covers the
 * defaults Settings2 holds after application start, and how a later onCreate drops a stored
 * location while no location permission is granted. It runs GMService's timer tick and version
 * check against a local ForecastServer. It also checks the unit converters and formatters for
 * every unit index, and that favourites and their weather survive a reload of Settings2.
 */
package ru.privara.privara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import gis.meteo.aze.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.privara.data.LocationWeather;
import ru.privara.privara.service.GMService;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.util.UnitConverter;
import ru.privara.privara.util.WindUnitFormatter;
import ru.privara.standin.ForecastServer;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void applicationStartWritesDefaultsAndDropsLocationWithoutPermission() {
        // Settings2.instance is read without calling init, so the values checked are the ones the
        // application's own startup left there.
        Settings2 s = Settings2.instance;
        // the test locale is en-US: English, imperial units, 12-hour clock
        assertEquals("en", s.language);
        assertEquals(1, s.temperatureUnit);
        assertEquals(2, s.windSpeedUnit);
        assertFalse(s.hourFormat);
        // The pressure preference is stored as a string index, so it is read back with getString
        // and compared to "2", not read as an int.
        assertEquals("2", s.preferences.getString(app.getString(R.string.pref_key_pressure), null));
        assertEquals("1.1.10", s.preferences.getString("ru.privara.privara.prev_launch_app_version", ""));
        assertFalse(s.preferences.getBoolean("ru.privara.privara.first_start", true));

        Location fix = new Location("gps");
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        s.setCurrentLocation(fix);
        // Running onCreate again without ACCESS_COARSE_LOCATION clears the fix stored just before,
        // so the current location reads null.
        app.onCreate();
        assertNull(Settings2.instance.getCurrentLocation());

        // With coarse permission granted, the same store-then-onCreate sequence keeps the fix, and
        // its latitude reads back within 1e-4.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings2.instance.setCurrentLocation(fix);
        app.onCreate();
        assertEquals(55.75, Settings2.instance.getCurrentLocation().getLatitude(), 1e-4);
    }

    @Test
    public void serviceTicksAndReportsTheServedVersion() throws Exception {
        // Port 0 lets the server take any free port. Its base URL reaches the app only through the
        // privara.version.url property, which the finally block clears again so later tests see no
        // override.
        ForecastServer server = ForecastServer.start(0);
        System.setProperty("privara.version.url", server.getBaseUrl() + "/android_checkversion.html");
        try {
            // The dummy tick intent makes GMService broadcast TIMER_TICK at once, so that action
            // is the first broadcast the application has recorded.
            ServiceController<GMService> service = Robolectric.buildService(GMService.class,
                    new Intent("action_dummy_timer_tick")).create().startCommand(0, 1);
            assertEquals("ru.privara.privara.action.TIMER_TICK", shadowOf(app).getBroadcastIntents().get(0).getAction());

            service.withIntent(new Intent("action_check_version")).startCommand(0, 2);
            Intent version = null;
            // The version answer arrives off the test thread, so the loop polls up to 100 times
            // every 50 ms, about 5 s in all. It copies the broadcast list on each pass so it
            // iterates over a snapshot. If nothing arrives, version stays null when the loop ends.
            for (int i = 0; i < 100 && version == null; i++) {
                Thread.sleep(50);
                for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                    if (sent.getAction().equals("ru.privara.privara.action.new_version")) {
                        version = sent;
                    }
                }
            }
            assertEquals("1.2.0", version.getStringExtra("new_version"));
            // newer than the running 1.1.10, part by part
            assertTrue(AppUtils.isVersionOlder("1.1.10", version.getStringExtra("new_version")));
            // Destroying the service stops its minute timer before the server is stopped in the
            // finally block.
            service.destroy();
        } finally {
            System.clearProperty("privara.version.url");
            server.stop();
        }
    }

    @Test
    public void unitsFormatEachSettingsUnit() {
        // Unit 0 keeps Celsius and adds an explicit sign, so 5 prints as +5. Unit 1 converts, so
        // -20 °C gives -20 × 9 / 5 + 32 = -4 and 10 °C gives 50, and a positive Fahrenheit value
        // prints without a plus sign.
        assertEquals("-5", UnitConverter.formatSigned(UnitConverter.toFahrenheit(-5, 0), 0));
        assertEquals("+5", UnitConverter.formatSigned(UnitConverter.toFahrenheit(5, 0), 0));
        assertEquals("-4", UnitConverter.formatSigned(UnitConverter.toFahrenheit(-20, 1), 1));
        assertEquals("50", UnitConverter.formatSigned(UnitConverter.toFahrenheit(10, 1), 1));

        // Index i of both arrays is the unit index. 5 m/s reads as 5 × 3.6 = 18 km/h, 11.2 rounds
        // to 11 mph and 9.7 rounds to 10 knots. A pressure of 750 in unit 0 converts to 1000 in
        // units 1 and 2 and to 29.53 in unit 3.
        String[] wind = { "5 m/s", "18 km/h", "11 mph", "10 knots" };
        float[] pressure = { 750, 1000, 1000, 29.53f };
        for (int unit = 0; unit < 4; unit++) {
            assertEquals(wind[unit], WindUnitFormatter.getWindLabel(app, 5, unit));
            assertEquals(pressure[unit], UnitConverter.convertPressure(750, unit), 1e-3);
        }
        // Unit 0 leaves 25.4 unchanged while unit 1 divides by 25.4 to give 1.0. toMiles keeps 10
        // for unit 0 and turns 10 into 6 for unit 1, since 10 km is about 6.2 miles as an int.
        assertEquals(25.4, UnitConverter.toInches(25.4, 0), 1e-9);
        assertEquals(1.0, UnitConverter.toInches(25.4, 1), 1e-6);
        assertEquals(10, UnitConverter.toMiles(10, 0));
        assertEquals(6, UnitConverter.toMiles(10, 1));
    }

    @Test
    public void favouritesReadBackAfterReload() {
        Settings2 s = Settings2.instance;
        // Each favourite id also gets a weather entry, because getLocationData reads from the
        // stored weather map and not from the favourite list.
        for (int id : new int[] { 5, 9, 12 }) {
            LocationWeather lw = new LocationWeather();
            lw.locationId = id;
            lw.locationName = "Place " + id;
            s.addFavorite(id);
            s.updateWeatherData(lw);
        }
        // Adding an id that is already present returns false and leaves the list unchanged.
        assertFalse(s.addFavorite(9));

        // reordered as the sort screen saves it
        s.favoriteIds.clear();
        s.saveFavorites();
        s.addFavorites(new ArrayList<>(Arrays.asList(12, 9, 5)));
        s.removeUnusedWeatherData();
        // renamed as the rename screen stores it
        s.weatherData.get(9).locationCustomName = "Home";
        s.saveWeatherData();
        s.removeFavoriteAndWeather(5);

        // init rebuilds the instance from the saved preferences, so the asserts below prove that
        // the order, the custom name and the removal of 5 were written out and not only held in
        // memory.
        Settings2.init(app);
        List<Integer> expected = Arrays.asList(12, 9);
        assertEquals(expected, Settings2.instance.getFavoriteIds());
        assertEquals("Home", Settings2.instance.getLocationData(9).locationCustomName);
        assertEquals("Place 12", Settings2.instance.getLocationData(12).locationName);
        assertNull(Settings2.instance.getLocationData(5));
    }
}
