/*
 * Holds the app's static helpers: number rounding and plural selection, colours, measuring views
 * and widgets and drawing them to bitmaps, reverse geocoding, time-offset sync, search and tab
 * setup, device and alarm queries, and dialogs and intents for feedback and updates. Many helpers
 * read the shared Settings2.instance singleton (ntpOffset, language, current location, new version
 * name). syncTimeOffset is the helper that writes ntpOffset back and persists it. measureText
 * fills the nested TextBounds and feeds createTextDrawable. Apart from the clock package list, the
 * class keeps no state of its own.
 */
package ru.privara.privara.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gis.meteo.aze.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.data.CurrentWeather;
import ru.privara.data.LocationWeather;
import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;
import ru.privara.privara.TemperatureColors;
import ru.privara.privara.service.GMService;
import ru.privara.gmgraphics.SvgBitmapCache;

public final class AppUtils {

    /**
     * Scales by 100, rounds to the nearest long and scales back, giving two decimals; e.g. 29.527
     * → 2952.7 → 2953 → 29.53.
     */
    public static double roundToHundredths(double n) {
        return Math.round(n * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    /**
     * Picks form 0, 1 or 2 by the last digit, while 11–14 (by n % 100) always fall to 2; e.g. 21 →
     * 0, 23 → 1, 112 → 2, 5 → 2. Negative n gives a negative remainder in Java, so it never
     * matches and yields 2.
     */
    public static int getPluralIndex(int n) {
        int pluralIndex = 2;

        if ((n % 10 == 1) && ((n % 100 < 11) || ((n % 100 > 14)))) {
            pluralIndex = 0;
        } else if (((n % 10 == 2) || (n % 10 == 3) || (n % 10 == 4)) && ((n % 100 < 11) || (n % 100 > 14))) {
            pluralIndex = 1;
        }

        return pluralIndex;
    }

    /**
     * Keeps the RGB channels and replaces alpha, which is expected in 0..1; the cast truncates, so
     * 0.5 gives 127, not 128.
     */
    public static int colorWithAlpha(int color, float alpha) {
        return Color.argb((int) (255 * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Looks the platform dimension up by name at runtime; getIdentifier returns 0 when it is not
     * found, and the method then reports a height of 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            result = context.getResources().getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Blends the weather-icon colours of two locations at the clock corrected by ntpOffset. A
     * location with no current weather passes an empty icon name to getColor. diff is passed
     * unchanged as the blend weight.
     */
    public static int getTemperatureDiffColor(LocationWeather lw1, LocationWeather lw2,
                                              float diff, Context context) {
        long offset = Settings2.instance.ntpOffset;

        CurrentWeather cw1 = lw1.getWeatherAt(offset);
        CurrentWeather cw2 = lw2.getWeatherAt(offset);

        String icon1 = "";
        if (cw1 != null)
            icon1 = cw1.getIcon(false);

        String icon2 = "";
        if (cw2 != null)
            icon2 = cw2.getIcon(false);

        TemperatureColors.init(context);
        int color1 = TemperatureColors.getColor(icon1, lw1.isDayAt(offset));
        TemperatureColors.init(context);
        int color2 = TemperatureColors.getColor(icon2, lw2.isDayAt(offset));

        return ru.privara.gmgraphics.TemperatureColors.blendColors(color1, color2, diff);
    }

    /**
     * Measures the whole view at exactly maxSize.x wide with unbounded height and lays it out at
     * the origin. It then draws only the child with resId into a bitmap of that child's laid-out
     * size. resId must exist under view, otherwise findViewById returns null and the size check
     * throws.
     */
    public static Bitmap captureView(View view, int resId, Point maxSize) {
        View viewToCapture = view.findViewById(resId);

        // Measure and layout give the hierarchy real sizes even if no window has laid it out;
        // without layout the child's width and height stay 0 and every call would take the 1x1
        // branch.
        view.measure(View.MeasureSpec.makeMeasureSpec(maxSize.x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxSize.y, View.MeasureSpec.UNSPECIFIED));

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap;

        // Bitmap.createBitmap rejects zero dimensions, so an empty child yields a blank 1x1 bitmap
        // instead of a capture.
        if (viewToCapture.getHeight() == 0 || viewToCapture.getWidth() == 0) {
            viewToCapture.setDrawingCacheEnabled(false);
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(viewToCapture.getWidth(),
                    viewToCapture.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            viewToCapture.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Returns the widget size in pixels. From API 16 it reads the options bundle: width from
     * OPTION_APPWIDGET_MIN_WIDTH and height from OPTION_APPWIDGET_MAX_HEIGHT, both in dp and
     * multiplied by density. If either result is still 0, it falls back to the provider info. If
     * that info is also null, the result may be (0,0).
     */
    public static Point getWidgetSize(Context context, int appWidgetId) {
        AppWidgetManager wm = AppWidgetManager.getInstance(context);

        float density = context.getResources().getDisplayMetrics().density;
        int scrWidth = context.getResources().getDisplayMetrics().widthPixels;
        int scrHeight = context.getResources().getDisplayMetrics().heightPixels;
        int maxWidth = 0;
        int maxHeight = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = wm.getAppWidgetOptions(appWidgetId);
            if (options != null) {
                maxWidth = (int)(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density);
                maxHeight = (int)(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * density);

                // A width wider than the screen is clamped to the screen width, but a height
                // taller than the screen is replaced by 70% of the screen height; e.g. screen
                // height 1920 gives 1344.
                if (maxWidth > scrWidth)
                    maxWidth = scrWidth;

                if (maxHeight > scrHeight)
                    maxHeight = (int) (scrHeight * .7f);
            }
        }

        // Fallback: width is the screen width less 16dp, and height keeps the provider's
        // minHeight/minWidth aspect; e.g. 1080px at density 3 gives width 1032, and min 250x110
        // gives height (int)(1032 × 0.44) = 454.
        if ((maxHeight == 0) || (maxWidth == 0)) {
            AppWidgetProviderInfo info = wm.getAppWidgetInfo(appWidgetId);
            if (info != null) {
                maxWidth = context.getResources().getDisplayMetrics().widthPixels - (int) (16 * density);
                maxHeight = (int) (maxWidth * ((float) info.minHeight / (float) info.minWidth));
            }
        }

        return new Point(maxWidth, maxHeight);
    }

    /**
     * Measures with both specs UNSPECIFIED, so the flDataContainer child reports its natural wrap
     * size; it returns (0,0) when the layout lacks that child.
     */
    public static Point getContainerSize(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        View markerContainer = view.findViewById(R.id.flDataContainer);
        if (markerContainer == null)
            return new Point(0, 0);

        return new Point(markerContainer.getMeasuredWidth(),
                markerContainer.getMeasuredHeight());
    }

    /**
     * Makes a square drawable whose side is the pixel height of a "0" glyph at the given text
     * size; e.g. if "0" measures 28px tall, the cached bitmap for key and text is loaded and
     * bounded at 28x28.
     */
    public static Drawable createTextDrawable(Context context, int size, String text, String key) {
        int textSize = AppUtils.measureText("0", size).height;
        int realSize = Math.abs(textSize);

        Drawable drawable;
        drawable = new BitmapDrawable(SvgBitmapCache.getInstance(context).loadBitmap(key, text, realSize, 0));
        drawable.setBounds(0, 0, realSize, realSize);

        return drawable;
    }

    /**
     * Returns null for a null location, when no Geocoder backend is present, on an IOException,
     * when there are no results, or when the first address has no locality. Results are localized
     * to the app language from Settings2.
     */
    public static String getLocalityName(Context context, Location location) {

        String locality = null;
        if (location == null || !Geocoder.isPresent())
            return locality;

        Geocoder geocoder = new Geocoder(context, new Locale(Settings2.instance.language));

        List<Address> addresses;

        try {
            addresses = geocoder
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            return locality;
        }

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            locality = address.getLocality();
        }

        return locality;
    }

    private static String toByteString(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(String.format("", text.getBytes()[i] & 0xFF));
        }

        return sb.toString();
    }

    /**
     * Measures the ink box of the text as drawn from the baseline. Height is |rect.top|, the rise
     * above the baseline, so descenders are excluded. Width is |rect.right|, so any left bearing
     * is not subtracted.
     */
    public static TextBounds measureText(String text, float textSize) {
        TextBounds bounds = new TextBounds();

        Rect rect = new Rect();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), rect);
        bounds.height = Math.abs(rect.top);
        bounds.width = Math.abs(rect.right);

        return bounds;
    }

    /**
     * Derives how far the given server timestamp is from the device's UTC clock, to minute
     * precision. A timestamp of 0 or less is ignored and the stored offset is kept.
     */
    public static void syncTimeOffset(Context context, long timestamp) {
        if (timestamp <= 0)
            return;

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(timestamp);
        // Copying the device's current seconds and milliseconds into the server time cancels them
        // out, so only whole minutes differ; e.g. device 12:00:30.500 and server 12:05:10.000 →
        // 12:05:30.500, giving an offset of 300000 ms.
        calendar.set(Calendar.MILLISECOND, utc.get(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, utc.get(Calendar.SECOND));

        long offset = calendar.getTimeInMillis() - utc.getTimeInMillis();

        // Only a changed offset is stored, persisted and announced. It is assigned to Settings2
        // before GMService is started, so the service already sees the new value when it handles
        // the tick action.
        if (offset != Settings2.instance.ntpOffset) {
            Settings2 settings = Settings2.instance;
            settings.ntpOffset = offset;
            settings.preferences.edit().putLong("ru.privara.privara.ntp_offset", offset).apply();

            Intent intent = new Intent(context, GMService.class);
            intent.setAction("action_dummy_timer_tick");

            context.startService(intent);
        }
    }

    /**
     * Настраивает SearchView
     * @param context   контекст программы
     * @param menuItem  MenuItem элемент для поиска
     * @param listener  OnActionExpandListener слушатель на поисковую панель
     * @param queryTextListener OnQueryTextListener слушатель на текст в поисковой панели
     */
    public static void setupSearchView(Context context, MenuItem menuItem, MenuItemCompat.OnActionExpandListener listener,
                                       SearchView.OnQueryTextListener queryTextListener) {
        // context must be the Activity hosting the menu, because it is cast to Activity to look up
        // its searchable configuration.
        final SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

        MenuItemCompat.setOnActionExpandListener(menuItem, listener);

        // The menu item's action view must be a support SearchView; otherwise the cast throws, and
        // a null action view makes the next call throw.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(queryTextListener);

        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(((Activity) context).getComponentName()));
        // A false value keeps the query field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        // Задаем нулевую иконку объекту
        searchView.findViewById(R.id.search_mag_icon).setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        // Задаем подсказку строке поиска
        searchView.setQueryHint(context.getResources().getString(R.string.search_hint));
        // Меняем у строки поиска курсор на drawable из файла
        EditText searchField = (EditText) searchView.findViewById(R.id.search_src_text);
        // Writes a private TextView field by reflection. Any failure, such as the field not
        // existing on this platform, is only printed, which leaves the default cursor. The hint
        // and listeners set above stay in effect.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchField, R.drawable.find_cursor);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Устанавливает центрирование Tabs на объекте TabLayout
     * @param tabLayout выбранный TabLayout
     */
    public static void centerTabs(TabLayout tabLayout) {
        // Child 0 of the TabLayout is taken as the strip holding one LinearLayout per tab, indexed
        // in the same order as the tabs; a tab view of any other type makes the cast throw.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            ViewGroup tab = (ViewGroup) tabLayout.getChildAt(0);
            LinearLayout tabChild = (LinearLayout) tab.getChildAt(i);
            tabChild.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Рекурсивно запрещает/разрешает редактирование всех компонент экрана
     * @param viewGroup основной ViewGroup, в котором находятся все остальные
     * @param isOn      true/false разрешить/запретить
     */
    public static void setEnabledRecursive(ViewGroup viewGroup, boolean isOn) {
        // Works depth-first: each group is set before its children, and nested groups recurse, so
        // every descendant gets the same state.
        viewGroup.setEnabled(isOn);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup) viewGroup.getChildAt(i), isOn);
            } else {
                viewGroup.getChildAt(i).setEnabled(isOn);
            }
        }
    }

    /**
     * Checks each running service reported by ActivityManager, using Integer.MAX_VALUE as the list
     * limit. It matches on the fully qualified class name and returns true at the first match.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only NameNotFoundException counts as not installed; any other exception from getPackageInfo
     * propagates to the caller.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when versionA is strictly older than versionB, comparing dot-separated integers
     * and padding missing parts with 0. For example, "1.2" vs "1.10" compares 2 < 10 and returns
     * true, and "1.0" vs "1" are equal and return false. A null or empty versionB returns true. A
     * non-numeric part returns false. versionA must not be null, because it is split outside the
     * try.
     */
    public static boolean isVersionOlder(String versionA, String versionB) {

        if (versionB == null || versionB.isEmpty()) return true;

        String[] partsA = versionA.split("\\.");
        String[] partsB = versionB.split("\\.");

        try {
            for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
                int a = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
                int b = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
                if (a != b) {
                    return a < b;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static String xorBytes(String text, String key) {
        byte[] resultBytes = new byte[text.length()];

        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            resultBytes[i] = (byte) (text.getBytes()[i] ^ key.getBytes()[n]);
            n++;
            if (n == key.length())
                n = 0;
        }
        String returnValue = "";
        try {
            returnValue = new String(resultBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Opens an email chooser addressed to the app's feedback address and subject. message/rfc822
     * limits the choice to mail apps. The body starts with blank lines for the user's text, then
     * adds app version and code, device maker and model, Android release, and system and app
     * languages. If no activity can handle the intent, the exception is printed and nothing opens.
     */
    public static void sendFeedbackEmail(Context context) {

        Resources rs = context.getResources();
        String aEmailList[] = {rs.getString(R.string.app_email)};

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, rs.getString(R.string.email_subject));

        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + " (" +
                    String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) + ")\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        String emailText = "";
        emailText += "\n\n-----------------------------------\n";
        emailText += "App version: " + versionName + "\n";
        String manufacturer = Build.MANUFACTURER;
        // Capitalizes only the first letter of the manufacturer; e.g. "samsung" and model
        // "SM-G930F" give "Samsung SM-G930F".
        emailText += "Device model: " + manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + Build.MODEL + "\n";
        emailText += "Android version: " + Build.VERSION.RELEASE + "\n";

        String localeStr = Resources.getSystem().getConfiguration().locale.getLanguage();

        emailText += "Device locale: " + localeStr + "\n";
        emailText += "App locale: " + Settings2.instance.language + "\n\n";

        Location currentLocation = Settings2.instance.getCurrentLocation();

        if (currentLocation != null) {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();

            String latStr = String.format(Locale.getDefault(), "", latitude).replace(",", ".");
            String lonStr = String.format(Locale.getDefault(), "", longitude).replace(",", ".");

            String coordsText = latStr + "" + lonStr;

            coordsText = toByteString(xorBytes(coordsText, ""));

            emailText += coordsText;
        }

        emailText += "\n\n";

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        try {
            context.startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Computes the physical diagonal in inches from the pixel size and per-axis dpi. getMetrics
     * can exclude system decorations, so the full panel size is read instead. On API 14–16 it
     * calls the hidden getRawWidth/getRawHeight by reflection, and from API 17 it calls
     * getRealSize. Any reflective failure leaves the getMetrics values.
     */
    public static float getScreenDiagonalInches(Context context) {
        float result = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {

            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        }

        // Each axis uses its own dpi; e.g. 1080x1920 at 441 dpi gives 2.449 and 4.354 inches, so
        // the diagonal is about 4.99.
        float widthInches = widthPixels / metrics.xdpi;
        float heightInches = heightPixels / metrics.ydpi;

        result = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);

        return result;
    }

    /**
     * Mutable pixel width and height filled by measureText.
     */
    public static final class TextBounds {
        public int width;
        public int height;
    }

    public static void showUpdateDialog(final Context context) {
        Settings2.instance.setLastUpdateDate(Calendar.getInstance().getTime());

        String dlgTitle = context.getResources().getString(R.string.new_version_title);
        String dlgText = context.getResources().getString(R.string.new_version_message);
        dlgText = dlgText.replace("@version", Settings2.instance.newVersionName);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dlgTitle)
                .setMessage(dlgText)
                .setNegativeButton(context.getResources().getString(R.string.btn_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(context.getResources().getString(R.string.btn_update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String version = "no info";
                                try {
                                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Analytics.getInstance().sendEvent(
                                        context.getResources().getString(R.string.Category_UserAction),
                                        context.getResources().getString(R.string.Action_OpenGooglePlayUpdate),
                                        version);

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(context.getResources().getString(R.string.market_url)));
                                context.startActivity(browserIntent);
                            }
                        });

        AlertDialog alert = builder.create();

        // show() can throw when the context cannot host a window, e.g. a finished activity; the
        // exception is caught and printed.
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Candidate names, in priority order, that findClockPackage passes to getPackageInfo as
     * package names.
     */
    private static final String[] clockPackages = {
            "com.google.android.deskclock", "com.android.deskclock.DeskClock", "com.android.deskclock.AlarmClock", "com.android.deskclock",
            "com.htc.android.worldclock.WorldClockTabControl", "com.htc.android.worldclock",
            "com.motorola.blur.alarmclock.AlarmClock", "com.motorola.blur.alarmclock",
            "com.sec.android.app.clockpackage.ClockPackage", "com.sec.android.app.clockpackage",
            "com.sonyericsson.alarm", "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock",
            "com.asus.deskclock", "com.asus.deskclock.DeskClock",
            "com.lge.alarm.alarmclocknew", "", "com.lge.clock.AlarmClockActivity", "com.lge.clock.DefaultAlarmClockActivity"
    };

    /**
     * Returns the name of the first listed package that is installed, or "" when none is found.
     */
    public static String findClockPackage(Context context) {
        PackageManager pm = context.getPackageManager();

        String foundPackage = "";

        for (String clearClockPackage : clockPackages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(clearClockPackage, 0);
                foundPackage = packageInfo.packageName;
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        return foundPackage;
    }

    /**
     * Returns the user's next alarm as display text. From API 21 it formats the next AlarmClock
     * trigger as a short weekday plus time, using 24- or 12-hour style by the user's setting and
     * the app resources' locale, and returns "" when no alarm is set. On older versions it returns
     * the system's preformatted string, which may be null.
     */
    public static String getNextAlarmText(Context context) {
        String nextAlarmText = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();
            if (alarmClockInfo != null) {
                SimpleDateFormat sdf;
                if (android.text.format.DateFormat.is24HourFormat(context)) {
                    sdf = new SimpleDateFormat("EEE H:mm", context.getResources().getConfiguration().locale);
                } else {
                    sdf = new SimpleDateFormat("EEE h:mm a", context.getResources().getConfiguration().locale);
                }

                nextAlarmText = sdf.format(new Date(alarmClockInfo.getTriggerTime()));
            }
        } else {
            nextAlarmText = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
            // When the app language differs from the system's, the weekday in the system string is
            // swapped for the app locale's short name at the same index. Index 0 of
            // getShortWeekdays is an empty string and is skipped by the isEmpty test. Only the
            // first weekday match is replaced.
            if (nextAlarmText != null
                    && !Settings2.instance.language.equalsIgnoreCase(Resources.getSystem().getConfiguration().locale.getLanguage())) {
                DateFormatSymbols dfsSystem = new DateFormatSymbols(Resources.getSystem().getConfiguration().locale);
                DateFormatSymbols dfsApp = new DateFormatSymbols(context.getResources().getConfiguration().locale);
                String[] weekDaysSystem = dfsSystem.getShortWeekdays();
                String[] weekDaysApp = dfsApp.getShortWeekdays();

                for (int i = 0; i < weekDaysSystem.length; i++) {
                    if (!weekDaysSystem[i].isEmpty() && nextAlarmText.contains(weekDaysSystem[i])) {
                        nextAlarmText = nextAlarmText.replace(weekDaysSystem[i], weekDaysApp[i]);
                        break;
                    }
                }
            }
        }

        return nextAlarmText;
    }

    /**
     * Orientation-independent: returns the smaller of the current pixel width and height, e.g.
     * 1080x1920 → 1080.
     */
    public static int getSmallerScreenSide(Context context) {
        int sideResult;

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        sideResult = (width >= height) ? height : width;
        return sideResult;
    }

    public static boolean isFeatureEnabled() {
        return false;
    }

    /**
     * From API 23, it returns false when neither coarse nor fine location is granted; below that,
     * permissions are taken as granted. Otherwise it returns true if either the GPS or the network
     * provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean locationIsPermitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            locationIsPermitted = false;
        }

        if (locationIsPermitted) {
            LocationManager locationMgr;
            locationMgr = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            return locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            return false;
        }
    }

    /**
     * Uses PowerManager.isScreenOn below API 20 and isInteractive from API 20 on.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isScreenOn();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        }
        return isScreenOn;
    }
}
