/*
 * Sends `TIMER_ACTION` each minute while the screen is on, and performs a version check on
 * request. `onCreate` schedules a `Timer` whose first tick falls at the start of the next minute.
 * Each tick broadcasts when the screen is on and otherwise stops the service. In `onStartCommand`,
 * `CHECK_VERSION_ACTION` fetches a page on a new thread and broadcasts the first version-like
 * string in it. `DUMMY_TIMER_INTENT` broadcasts one tick at once. `onDestroy` cancels the timer
 * and also stops `GMLocationService`.
 */
package ru.privara.privara.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.privara.privara.util.AppUtils;

public class GMService extends Service {
    private final String logTag = "WeatherApp.GMService";
    private Timer timer;

    public GMService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        final Calendar startDateCalendar = Calendar.getInstance();
        Calendar currentMinute = Calendar.getInstance();
        currentMinute.set(Calendar.MILLISECOND, 0);
        currentMinute.set(Calendar.SECOND, 0);
        // Lenient `Calendar` normalises minute 60 into the next hour. For example, 10:59:30.200
        // becomes 11:00:00.000 and 10:15:42.300 becomes 10:16:00.000.
        currentMinute.set(Calendar.MINUTE, startDateCalendar.get(Calendar.MINUTE) + 1);
        TimerTask timerTick = new TimerTask() {
            @Override
            public void run() {
                // Runs on the `Timer`'s own thread, not the main thread.
                if (AppUtils.isScreenOn(getApplicationContext()))
                    sendBroadcast(new Intent(TIMER_ACTION));
                else
                    stopSelf();
            }
        };
        timer = new Timer();
        // Align the ticks with the start of the next minute
        long difference = currentMinute.getTime().getTime() - startDateCalendar.getTime().getTime();
        // An out-of-range difference falls back to an immediate first tick.
        if (difference < 0 || difference > 60000)
            difference = 0;
        timer.schedule(timerTick, difference, 60000);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Any location search ends together with the timer.
        stopService(new Intent(getApplicationContext(), GMLocationService.class));
        // `cancel` stops further ticks and `purge` drops the cancelled task from the queue.
        timer.cancel();
        timer.purge();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action != null && !action.isEmpty()) {
            if (action.equals(CHECK_VERSION_ACTION)) {
                // The network request runs on its own thread because `onStartCommand` runs on the
                // main thread.
                Thread checkVersion = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection con = null;
                        try {
                            // The `privara.version.url` system property, when set, replaces the
                            // default URL.
                            URL url = new URL(System.getProperty("privara.version.url",
                                    "https://www.weatherapp.example/android_checkversion.html"));
                            con = (HttpURLConnection) url.openConnection();
                            con.setRequestMethod("GET");
                            con.connect();
                            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream is = con.getInputStream();
                                String page = "";
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                int sym;
                                // The page is copied byte by byte, and `toString` decodes it with
                                // the platform default charset.
                                while ((sym = is.read()) != -1) {
                                    baos.write(sym);
                                }
                                page += baos.toString();
                                is.close();
                                baos.close();
                                String actualVersion = null;
                                // The first part may have several digits, but the second and third
                                // parts match only one digit each. For example, "Version 12.3.4"
                                // gives "12.3.4".
                                Pattern versionPattern = Pattern.compile("\\d+\\.\\d\\.\\d");
                                Matcher versionMatcher = versionPattern.matcher(page);
                                if (versionMatcher.find()) {
                                    actualVersion = versionMatcher.group();
                                }
                                // Broadcast only for an HTTP 200 response. The extra is null when
                                // no version-like string was found.
                                Intent intent = new Intent("ru.privara.privara.action.new_version");
                                intent.putExtra("new_version", actualVersion);
                                sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (con != null)
                                con.disconnect();
                        }
                    }
                });
                checkVersion.start();
            } else if (action.equals(DUMMY_TIMER_INTENT)) {
                sendBroadcast(new Intent(TIMER_ACTION));
            }
        }
        // The service is not recreated after being killed, and `GMScreenStateService` starts it
        // again on screen-on.
        return Service.START_NOT_STICKY;
    }

    private static final String CHECK_VERSION_ACTION = "action_check_version";
    static final String DUMMY_TIMER_INTENT = "action_dummy_timer_tick";
    /**
     * `GMScreenStateService`'s configuration receiver listens for this action.
     */
    static final String TIMER_ACTION = "ru.privara.privara.action.TIMER_TICK";
}
