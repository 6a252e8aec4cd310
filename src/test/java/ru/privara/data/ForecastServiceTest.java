/*
 * Runs the data layer against an in-process ForecastServer. The tests cover name search, search by
 * coordinate and by cell tower, one place's forecast, failure codes, and JSON and Parcel copies of
 * a LocationWeather. The server starts once for the class, and its base URL is published through
 * the privara.forecast.url system property that the requests use. The failures test points that
 * property at a closed port and restores it in finally, so tests that run after it still reach the
 * server. Tests share the server and that property, and nothing else.
 */
package ru.privara.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.privara.data.error.ServiceException;
import ru.privara.data.parse.PrivaraXmlParser;
import ru.privara.standin.ForecastServer;

/** The data layer's jobs against the forecast stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForecastServiceTest {
    private static ForecastServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The base URL is read back from the started server instead of being built from the 0
        // passed in.
        server = ForecastServer.start(0);
        System.setProperty("privara.forecast.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void searchByNamePrefix() throws Exception {
        // HttpClient returns the raw XML reply and PrivaraXmlParser turns it into places; the
        // prefix "mos" matches three places, with Moscow first.
        ArrayList<LocationWeather> found = new PrivaraXmlParser().parse(new HttpClient(5000, null).searchCities("mos", "en"));
        assertEquals(3, found.size());
        LocationWeather moscow = found.get(0);
        assertEquals(101, moscow.locationId);
        assertEquals("Moscow", moscow.locationName);
        assertEquals(55.7558, moscow.latitude, 1e-4);
        assertEquals(180, moscow.timeOffset);
        assertNotNull(moscow.currentWeather);

        // A prefix with no match gives an empty list, not an exception.
        assertTrue(new PrivaraXmlParser().parse(new HttpClient(5000, null).searchCities("zzz", "en")).isEmpty());
    }

    @Test
    public void placesNearACoordinate() throws Exception {
        // The result is ordered nearest first: the place at the coordinate itself, then places at
        // growing distances.
        ArrayList<LocationWeather> near = PrivaraApi.getCitiesByLocation(55.7558, 37.6176, 3, "en", true, 5000, false, null);
        assertEquals(3, near.size());
        assertEquals(101, near.get(0).locationId);
        assertEquals(1101, near.get(1).locationId);
        // Distance is a float, so it is compared with a tolerance of 0.1.
        assertEquals(8.4f, near.get(1).distance, 0.1f);
        assertTrue(near.get(1).distance < near.get(2).distance);
    }

    @Test
    public void placeByCellTower() throws Exception {
        // The single match for these cell identifiers must lie less than 1 from the tower.
        ArrayList<LocationWeather> found = PrivaraApi.getCitiesByCellTower(1, 250, 7701, 12345, 1, "en", false, 5000, true, null);
        assertEquals(1, found.size());
        assertEquals(101, found.get(0).locationId);
        assertTrue(found.get(0).distance < 1f);
    }

    @Test
    public void forecastOfOnePlace() throws Exception {
        // A one-element array lets the lambda store the value it receives, because a captured
        // local must be effectively final.
        long[] timestamp = new long[1];
        ArrayList<LocationWeather> result = PrivaraApi.getForecast(103, "ru", 5000, t -> timestamp[0] = t);
        // The reported time must be within a minute of the wall clock in milliseconds.
        assertTrue(Math.abs(timestamp[0] - System.currentTimeMillis()) < 60000L);
        LocationWeather place = result.get(0);
        assertEquals("Новосибирск", place.locationName);
        assertTrue(place.getHourlyForecast().size() > 8);
        assertTrue(place.getDailyForecast().size() > 3);
        // At offset 0 the current fact itself is returned, the same object.
        assertSame(place.currentWeather, place.getWeatherAt(0));

        // Ten hours on, the fact is stale and the hourly entry of that time is taken.
        long later = 10 * 3600 * 1000L;
        CurrentWeather entry = place.getWeatherAt(later);
        // The chosen hourly entry must fall within 90 minutes on either side of the place's local
        // time ten hours on.
        long localLater = place.getLocalCalendar(later).getTimeInMillis();
        assertTrue(place.getHourlyForecast().contains(entry));
        assertTrue(entry.validDate.getTime() >= localLater - 90 * 60 * 1000L);
        assertTrue(entry.validDate.getTime() < localLater + 90 * 60 * 1000L);
    }

    @Test
    public void failures() throws Exception {
        try {
            // Id 999 makes the server reply with an error, and its text becomes the exception
            // message.
            PrivaraApi.getForecast(999, "en", 5000, null);
            fail();
        } catch (ServiceException e) {
            assertEquals("City not found", e.getMessage());
        }
        // A ServerSocket bound to port 0 gets a free port; once the socket is closed, connections
        // to that port are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("privara.forecast.url", "http://127.0.0.1:" + closedPort);
        try {
            PrivaraApi.getForecast(101, "en", 5000, null);
            fail();
        } catch (ServiceException e) {
            // A refused connection ends in code 9, the same code that the unreadable replies below
            // give.
            assertEquals(9, e.getCode());
        } finally {
            // Restoring in finally keeps the later checks and tests pointed at the running server
            // even when an assertion fails.
            System.setProperty("privara.forecast.url", server.getBaseUrl());
        }

        // a cut-off reply and an error code that is no number fail, and the same parser then reads a good reply whole
        String reply = new HttpClient(5000, null).searchCities("mos", "en");
        PrivaraXmlParser parser = new PrivaraXmlParser();
        // Half the reply is malformed XML; the second string is well-formed but holds an error
        // code that is no number.
        for (String bad : new String[] { reply.substring(0, reply.length() / 2), "<response><errorCode>x</errorCode></response>" }) {
            try {
                parser.parse(bad);
                fail(bad);
            } catch (ServiceException e) {
                assertEquals(9, e.getCode());
            }
        }
        // The parser that already failed twice still reads the full reply, so a failed parse
        // leaves no state behind.
        assertEquals(3, parser.parse(reply).size());
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        LocationWeather place = PrivaraApi.getForecast(101, "en", 5000, null).get(0);
        place.locationCustomName = "Home";
        // Comparing the JSON of both copies checks every serialised field at once; the custom
        // name, hourly count and current icon are also checked directly.
        LocationWeather copy = LocationWeather.copy(place);
        assertEquals(place.toJson().toString(), copy.toJson().toString());
        assertEquals("Home", copy.locationCustomName);
        assertEquals(place.getHourlyForecast().size(), copy.getHourlyForecast().size());
        assertEquals(place.currentWeather.icon, copy.currentWeather.icon);
    }

    @Test
    public void parcelWithDailyButNoHourlyForecasts() throws Exception {
        LocationWeather place = PrivaraApi.getForecast(101, "en", 5000, null).get(0);
        // Only the hourly list is nulled, so the parcel has to record its absence apart from the
        // daily list.
        place.hourlyForecast = null;
        Parcel parcel = Parcel.obtain();
        place.writeToParcel(parcel, 0);
        // A string written after the place checks that createFromParcel reads exactly what
        // writeToParcel wrote, no more and no less.
        parcel.writeString("next");
        // Writing leaves the position at the end, so it must be rewound before reading.
        parcel.setDataPosition(0);
        LocationWeather copy = LocationWeather.CREATOR.createFromParcel(parcel);
        assertEquals(place.getDailyForecast().size(), copy.getDailyForecast().size());
        // The null survives the trip instead of becoming an empty list.
        assertNull(copy.hourlyForecast);
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }
}
