package ru.privara.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationWeatherJsonTest {
    @Test
    public void roundTrip() throws Exception {
        LocationWeather lw = new LocationWeather();
        lw.locationId = 5;
        lw.locationName = "X";
        LocationWeather back = LocationWeather.copy(lw);
        assertEquals(5, back.locationId);
    }
}
