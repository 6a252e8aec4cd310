/*
 * Launches ActMain under Robolectric with the device placed at fixed coordinates, then checks that
 * it shows two tabs (nearby, then favourites) and that the nearby list fills with places from the
 * forecast server. launchNearMoscow and nearbyShows are public and static so that
 * MainScreenJobsTest reuses them. The test starts the server before launching and stops it in a
 * finally block, so a failed assertion never leaves it running.
 */
package ru.privara.privara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import gis.meteo.aze.R;
import ru.privara.host.AppHost;
import ru.privara.standin.ForecastServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    /** Launch, as the start command does it: the tabs, then the places near the device. */
    public static Activity launchNearMoscow() throws Exception {
        // The position is set before launch, and the services that launch started are run after
        // it. Keep this order, which the start command also follows, so the nearby list has a
        // position to work from.
        AppHost.placeDevice(55.7558, 37.6176);
        Activity activity = AppHost.launch();
        AppHost.runStartedServices();
        return activity;
    }

    public static boolean nearbyShows(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.vpFragmentsPager).findViewById(android.R.id.list);
        // The list is null until the pager's nearby page is attached. The null check sits in the
        // loop condition, so a missing list gives false instead of an exception, and waitFor can
        // keep polling.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only items that are ListItems with a location count; any other item is skipped, not
            // compared by name.
            if (item instanceof ru.privara.privara.ListItem && ((ru.privara.privara.ListItem) item).location != null
                    && name.equals(((ru.privara.privara.ListItem) item).location.locationName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchShowsTabsAndNearbyPlaces() throws Exception {
        ForecastServer server = AppHost.startForecastService();
        try {
            Activity activity = launchNearMoscow();
            assertEquals(ActMain.class, activity.getClass());
            TabLayout tabs = activity.findViewById(R.id.tabTypeList);
            assertEquals(2, tabs.getTabCount());
            assertEquals(activity.getString(R.string.tab_nearby), tabs.getTabAt(0).getText().toString());
            assertEquals(activity.getString(R.string.tab_favorites), tabs.getTabAt(1).getText().toString());
            // Nearby places arrive asynchronously, so the check is polled through waitFor rather
            // than asserted once.
            assertTrue(AppHost.waitFor(() -> nearbyShows(activity, "Moscow (VDNKh)")));
        } finally {
            server.stop();
        }
    }
}
