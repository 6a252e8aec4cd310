/*
 * Launches the app under Robolectric with native graphics the way the launcher would, waits until
 * the nearby list shows the expected place, then writes a screenshot of the launched activity and
 * prints its path.
 */
package ru.privara.host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.privara.privara.ui.LaunchTest;

/**
 * The start command's run (start.sh), not a test: the app in its host, launched as the launcher
 * launches it, with the forecast stand-in that start.sh started; it saves a screenshot under
 * target/ and prints where.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A forecast URL that is already set means a server is already running, so the run starts
        // its own only when the property is absent.
        if (System.getProperty("privara.forecast.url") == null) {
            AppHost.startForecastService();
        }
        Activity activity = LaunchTest.launchNearMoscow();
        AppHost.waitFor(() -> LaunchTest.nearbyShows(activity, "Moscow (VDNKh)"));
        File file = new File("target/screenshots/main.png").getAbsoluteFile();
        AppHost.screenshot(activity, file);
        System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + file);
    }
}
