/*
 * Lets a test drive the whole app under Robolectric. It starts a ForecastServer on a free port and
 * points the forecast and version URLs at it through system properties. It grants location
 * permissions and feeds a fresh GPS fix, then launches the activity the manifest names for the
 * launcher. Services the app starts are taken one by one from ShadowApplication's started-service
 * queue and run, with the main looper idled between them, so posted work and broadcasts are
 * delivered in between. startForecastService and placeDevice belong before a launch; waitFor and
 * screenshot come after it.
 */
package ru.privara.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import ru.privara.standin.ForecastServer;

/**
 * The device's part of a run under Robolectric: the forecast stand-in on 127.0.0.1, a location
 * fix, the launch through the manifest, and the services that the app starts, each run with its
 * intent as a device would. What they broadcast reaches the receivers when the main looper idles.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in in-process and points the forecast service and version page at it. */
    public static ForecastServer startForecastService() throws IOException {
        ForecastServer server = ForecastServer.start(0);
        System.setProperty("privara.forecast.url", server.getBaseUrl());
        // The version address is the server's base URL plus a fixed page path.
        System.setProperty("privara.version.url", server.getBaseUrl() + "/android_checkversion.html");
        return server;
    }

    /** Grants the location permissions and gives the device a fresh fix at the coordinate. */
    public static void placeDevice(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(20);
        // Current wall-clock and elapsed times make the fix look fresh to code that checks its
        // age.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Both providers report enabled, so code that asks either one finds it on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Robolectric's simulateLocation records the fix as the last known one and notifies
        // registered listeners.
        shadowOf(manager).simulateLocation(fix);
    }

    /** Launches the activity that the manifest names for the launcher. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the component by class name, so the class is loaded by that
        // name.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** As launch(), with the controller, to pause and resume the screen around those it starts. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launchController() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The controller is returned without get(), so the test can call pause and resume on it.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Runs each service the app has started, and those they start in turn, then idles. */
    public static void runStartedServices() throws Exception {
        runStartedServices(null);
    }

    /**
     * As runStartedServices(), but a service that is no IntentService stays in running, as it
     * stays alive on a device, and the later intents for it go to that same instance.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Map<Class<?>, ServiceController<? extends Service>> running) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // 100 rounds cap a chain of services that keep starting one another; once the cap is hit,
        // the method returns without reading further intents.
        for (int i = 0; i < 100; i++) {
            // Idling first delivers work posted by the activity or the previous service, so the
            // services it starts are queued before the next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A service already in running gets the new intent on its existing controller, as a
            // live service would; otherwise a new instance is built and created.
            ServiceController<? extends Service> controller = running != null && running.containsKey(cls)
                    ? running.get(cls).withIntent(intent) : Robolectric.buildService(cls, intent).create();
            // Services are kept only when a map is given, and IntentServices are never kept, so
            // each of their intents gets a fresh instance.
            if (running != null && !(controller.get() instanceof IntentService)) {
                running.put(cls, controller);
            }
            if (controller.get() instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection on the test thread
                // and finishes before the loop goes on; getDeclaredMethod finds it only if cls
                // itself declares it.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                // startId i + 1 gives each start a distinct id, starting at 1.
                controller.startCommand(0, i + 1);
            }
        }
    }

    /** Idles the main looper until the condition holds, for background tasks to finish. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with 50 ms sleeps allow about ten seconds; false means the condition never
        // held within that time.
        for (int i = 0; i < 200; i++) {
            // Idling first runs the callbacks that background work posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Missing parent directories are created before the file is written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
