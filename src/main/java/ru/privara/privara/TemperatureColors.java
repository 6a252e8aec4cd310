/*
 * Maps weather to visuals in two independent ways. Static getColor picks one colour from a
 * resource array by cloud level. getBackgroundKeys turns current weather into an ordered key list,
 * which apply resolves through KEYS and DRAWABLES into stacked ImageViews. init must have loaded
 * the shared colour table before getColor is used, and create does this. Drawables are cached per
 * instance in layers, so one instance reused across apply calls loads each image once.
 */
package ru.privara.privara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import gis.meteo.aze.R;
import ru.privara.data.CurrentWeather;
import ru.privara.data.LocationWeather;

/**
 * The weather background of the details screen: a solid colour by weather icon, and stacked
 * layers (sky, tint, clouds, precipitation, thunder, mist) chosen by background keys made from a
 * location's current weather.
 */
public final class TemperatureColors {

    /** Background keys and the drawable each one stands for, in the same order. */
    private static final String[] KEYS = {"d", "n", "clear_day", "clear_night",
            "cloudy_day_30", "cloudy_day_50", "cloudy_day_100", "cloudy_night_30", "cloudy_night_50", "cloudy_night_100",
            "dc2", "dc3", "dc4", "nc2", "nc3", "nc4", "dr1", "dr2", "dr3", "nr1", "nr2", "nr3",
            "ds1", "ds2", "ds3", "ns1", "ns2", "ns3", "drs1", "drs2", "drs3", "nrs1", "nrs2", "nrs3",
            "st", "mist_day", "mist_night"};
    /**
     * Parallel to KEYS: the drawable for KEYS[i] is DRAWABLES[i], so both arrays must keep the
     * same length (37) and order. Several keys share one drawable, e.g. dr1 and nr1 both use
     * rain_1.
     */
    private static final int[] DRAWABLES = {R.drawable.bg_day, R.drawable.bg_night, R.drawable.tint_day_clear, R.drawable.tint_night_clear,
            R.drawable.tint_day_cloudy, R.drawable.tint_day_cloudy, R.drawable.tint_day_cloudy,
            R.drawable.tint_night_cloudy, R.drawable.tint_night_cloudy, R.drawable.tint_night_cloudy,
            R.drawable.cloud_day_1, R.drawable.cloud_day_2, R.drawable.cloud_day_3,
            R.drawable.cloud_night_1, R.drawable.cloud_night_2, R.drawable.cloud_night_3,
            R.drawable.rain_1, R.drawable.rain_2, R.drawable.rain_3, R.drawable.rain_1, R.drawable.rain_2, R.drawable.rain_3,
            R.drawable.snow_1, R.drawable.snow_2, R.drawable.snow_3, R.drawable.snow_1, R.drawable.snow_2, R.drawable.snow_3,
            R.drawable.snow_rain_1, R.drawable.snow_rain_2, R.drawable.snow_rain_3,
            R.drawable.snow_rain_1, R.drawable.snow_rain_2, R.drawable.snow_rain_3,
            R.drawable.lightning, R.drawable.ph_mist_day, R.drawable.ph_mist_night};

    /** Colours of R.array.weather_background_colors: no data, then day and night for cloud levels 1..4. */
    private static int[] colors;

    /** The loaded layers by drawable id; each is loaded once and shared through its constant state. */
    public final SparseArray<Drawable.ConstantState> layers = new SparseArray<>();
    private final Context context;

    private TemperatureColors(Context context) {
        this.context = context;
    }

    public static TemperatureColors create(Context context) {
        // init runs before the instance exists, so static getColor works once any instance has
        // been made.
        init(context);
        return new TemperatureColors(context);
    }

    public static synchronized void init(Context context) {
        // Synchronized and null-checked, so the resource array is read once per process and shared
        // by every instance.
        if (colors == null) {
            TypedArray array = context.getResources().obtainTypedArray(R.array.weather_background_colors);
            colors = new int[array.length()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = array.getColor(i, 0);
            }
            array.recycle();
        }
    }

    /**
     * The background colour for a weather icon such as "d.c3.r1" by day or by night; an empty
     * icon gives the no-data colour.
     */
    public static int getColor(String icon, boolean day) {
        if (icon == null || icon.isEmpty()) {
            // Index 0 is the no-data colour. This also needs init to have run, since colors is
            // null before that.
            return colors[0];
        }
        // Level starts at 1. A cN part sets it, clamped to 1..4, and mist or any part starting
        // with r or s raises it to 4. Example: "d.c3.r1" gives 3 and then 4, so by day it picks
        // colors[4]; "n.c2" gives 2, so by night it picks colors[6].
        int level = 1;
        for (String part : icon.split("\\.")) {
            if (part.length() == 2 && part.charAt(0) == 'c' && Character.isDigit(part.charAt(1))) {
                level = Math.max(1, Math.min(4, part.charAt(1) - '0'));
            } else if (part.equals("mist") || part.startsWith("r") || part.startsWith("s")) {
                level = Math.max(level, 4);
            }
        }
        return colors[(day ? 0 : 4) + level];
    }

    /**
     * The background keys of the location's weather now, from the back layer to the front one; an
     * empty list when there is no location or no weather.
     */
    public static ArrayList<String> getBackgroundKeys(LocationWeather location) {
        ArrayList<String> keys = new ArrayList<>();
        // The same offset is passed to both lookups, so the weather and the day/night choice refer
        // to one moment.
        long offset = Settings2.instance.ntpOffset;
        CurrentWeather weather = location == null ? null : location.getWeatherAt(offset);
        if (weather == null) {
            return keys;
        }
        boolean day = location.isDayAt(offset);
        String dn = day ? "d" : "n";
        String dayNight = day ? "day" : "night";
        String icon = weather.getIcon(false);
        // The day or night sky goes first, so every other layer stacks above it.
        keys.add(dn);
        ArrayList<String> parts = new ArrayList<>(Arrays.asList(icon.split("\\.")));
        // The first pass adds only the sky tint and the cloud layer, so clouds stay under
        // precipitation whatever the order of the parts. c1 adds a tint but no cloud. Example:
        // "d.c3.r2" gives d, cloudy_day_50 and dc3, then dr2 from the second pass.
        for (String part : parts) {
            if (part.equals("c1")) {
                keys.add("clear_" + dayNight);
            } else if (part.equals("c2") || part.equals("c3") || part.equals("c4")) {
                keys.add("cloudy_" + dayNight + (part.equals("c2") ? "_30" : part.equals("c3") ? "_50" : "_100"));
                keys.add(dn + part);
            }
        }
        for (String part : parts) {
            // Matches only r1-r3, s1-s3 and rs1-rs3, e.g. rs2 by night becomes nrs2, while r4 is
            // not matched.
            if (part.matches("(r|s|rs)[1-3]")) {
                keys.add(dn + part);
            }
        }
        if (parts.contains("st")) {
            keys.add("st");
        }
        // Mist comes last, so it covers every other layer.
        if (weather.isNoSky() || parts.contains("mist")) {
            keys.add("mist_" + dayNight);
        }
        return keys;
    }

    /**
     * Loads the layer once; later calls with the same id do nothing.
     */
    public void addLayer(int drawableRes) {
        // Only the constant state is cached. apply makes a new drawable from it for each view, so
        // the image data is shared but each view has its own drawable state.
        if (layers.get(drawableRes) == null) {
            layers.put(drawableRes, context.getResources().getDrawable(drawableRes).getConstantState());
        }
    }

    /**
     * Shows in view the layers of the given keys, stacked in key order; unknown keys add nothing.
     */
    public void apply(FrameLayout view, ArrayList<String> keys) {
        // Clearing first lets apply be called again with new keys without stacking them on the old
        // layers.
        view.removeAllViews();
        for (String key : keys) {
            // Linear lookup by key; the index found here is valid in DRAWABLES too because the
            // arrays are parallel.
            int index = Arrays.asList(KEYS).indexOf(key);
            if (index < 0) {
                continue;
            }
            addLayer(DRAWABLES[index]);
            ImageView layer = new ImageView(view.getContext());
            layer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layer.setImageDrawable(layers.get(DRAWABLES[index]).newDrawable(view.getResources()));
            view.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
