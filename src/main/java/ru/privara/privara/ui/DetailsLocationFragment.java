/*
 * Shows a detail header for one location: a title fitted to the screen width in a cross-fading
 * TextSwitcher, a local date and time line, sunrise and sunset times beside a sun progress arc,
 * and a weather-and-wind line. The location comes in as a parcelable argument read in onCreate, or
 * later through setLocation. Each call to updateViews reads the shared Settings2.instance again
 * (time value, hour format, units) and redraws. While the fragment is resumed, a broadcast
 * receiver redraws on timer ticks and, when an update broadcast names this location's id, reloads
 * the location from Settings2 first. onCreate builds the formatters and receiver that
 * onCreateView, updateViews and onResume use later.
 */
package ru.privara.privara.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import gis.meteo.aze.R;
import ru.privara.data.CurrentWeather;
import ru.privara.data.DailyForecast;
import ru.privara.data.LocationWeather;
import ru.privara.privara.ViewUtils;
import ru.privara.privara.Settings2;
import ru.privara.privara.util.UnitConverter;
import ru.privara.privara.util.WindUnitFormatter;
import ru.privara.gmgraphics.ui.GMSunProgress;

/**
 * Holds its own copy of the location and redraws every view from it in updateViews, so each change
 * of location or settings should end in an updateViews call.
 */
public final class DetailsLocationFragment extends Fragment {
    /**
     * Both formatters use the GMT time zone, so the clock time they print is the GMT reading of
     * whatever Date they are given.
     */
    private SimpleDateFormat format12, format24;
    /**
     * At most one pair of these rows is visible: the two day rows in state 1, the two night rows
     * in state 2, and none otherwise.
     */
    private LinearLayout nightStartLayout, dayStartLayout, nightEndLayout, dayEndLayout;
    private final String logTag = "Skycast.FragDetailsLocation";
    private Typeface typeface;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver changeReceiver;
    private final int refreshInterval = 2000;
    /**
     * Pixel sizes set by fitTitleSizes and read by the switcher's view factory; they start at 0
     * until the first fit.
     */
    private int secondTitleSize = 0;
    private int titleSize = 0;
    TextSwitcher titleSwitcher;
    private TextView dateText, sunriseStartText, sunsetStartText, sunriseEndText, sunsetEndText, weatherWindText;
    private GMSunProgress sunProgress;
    Handler handler;
    LinearLayout mainInfoLayout;
    /**
     * May be null when there are no arguments; updateViews then resets the views and draws nothing
     * else.
     */
    LocationWeather location;
    TitleUpdater updateTask;

    /**
     * Sets the custom name through the switcher, which cross-fades with the animations set up in
     * onCreateView.
     */
    final class TitleUpdater implements Runnable {
        @Override
        public void run() {
            titleSwitcher.setText(location.locationCustomName);
        }
    }

    /**
     * Steps each title's text size down by one density unit (1dp in pixels) from max_size until
     * the measured text fits the screen width minus the switcher's horizontal padding. For
     * example, with density 2 and max 48px, it tries 46, 44 and so on. The result never goes below
     * min_size. The width used is the screen width, not the laid-out width of the switcher.
     */
    private void fitTitleSizes(String name1, String name2) {
        String[] titles = { name1, name2 };
        int max_size = getResources().getDimensionPixelSize(R.dimen.location_name_text_size);
        int min_size = getResources().getDimensionPixelSize(R.dimen.frag_text_date_size);
        float amount = getResources().getDisplayMetrics().density;

        TextPaint tmpPaint = new TextPaint();
        tmpPaint.setTypeface(typeface);
        // Both start at the maximum, so a title that already fits keeps max_size.
        titleSize = secondTitleSize = max_size;

        int sumTextViewWidth = getResources().getDisplayMetrics().widthPixels;
        // Reads the padding as it is at this moment; setNamePadding changes it later and does not
        // cause a refit.
        sumTextViewWidth -= titleSwitcher.getPaddingLeft() + titleSwitcher.getPaddingRight(); // padding

        tmpPaint.setTextSize(titleSize);
        // A null first name skips the fit and keeps max_size.
        if (name1 != null && tmpPaint.measureText(name1) > sumTextViewWidth) {
            // update size for first title
            titleSize -= amount;
            tmpPaint.setTextSize(titleSize);
            // The loop still runs while the size equals min_size, so it can end one step below the
            // minimum; the clamp below pulls it back.
            while (tmpPaint.measureText(name1) > sumTextViewWidth && titleSize >= min_size) {
                titleSize -= amount;
                tmpPaint.setTextSize(titleSize);
            }
            if (titleSize < min_size)
                titleSize = min_size;
        }

        // An empty, missing or identical second name gets the same size as the first, so the
        // switcher's two children match.
        if (name2 == null || name2.equals("") || name2.equals(name1)) {
            // no distinct second title, it reuses the first size
            secondTitleSize = titleSize;
            return;
        }

        // update size for second title
        tmpPaint.setTextSize(secondTitleSize);
        // name2 cannot be null here, because the null case returned above.
        if (tmpPaint.measureText(name2) > sumTextViewWidth) {
            secondTitleSize -= amount;
            tmpPaint.setTextSize(secondTitleSize);
            while (tmpPaint.measureText(name2) > sumTextViewWidth && secondTitleSize >= min_size) {
                secondTitleSize -= amount;
                tmpPaint.setTextSize(secondTitleSize);
            }
            if (secondTitleSize < min_size)
                secondTitleSize = min_size;
        }
    }

    /**
     * Clears the sun section and the weather line. The title and date text are left as they are.
     */
    private void resetViews() {
        dayStartLayout.setVisibility(View.GONE);
        dayEndLayout.setVisibility(View.GONE);
        nightStartLayout.setVisibility(View.GONE);
        nightEndLayout.setVisibility(View.GONE);
        // Phase -1 with state 0 is the value passed to the progress view for "nothing to show".
        sunProgress.setValue(-1, 0, 0, "");
        weatherWindText.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_details_location, container, false);
        typeface = ViewUtils.getTypeface(getActivity().getApplicationContext(), getResources().getString(R.string.font_roboto_regular));

        titleSwitcher = (TextSwitcher)v.findViewById(R.id.text_location_name);

        Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        // Sizes must be computed before setFactory, because the factory reads them while it builds
        // the children.
        if (location != null) {
            fitTitleSizes(location.locationName, location.locationCustomName);
        } else
            fitTitleSizes("", "");

        titleSwitcher.setInAnimation(in);
        titleSwitcher.setOutAnimation(out);
        // ViewSwitcher.setFactory creates two children straight away, so makeView runs twice here.
        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView t = new TextView(getActivity());
                t.setLayoutParams(
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );
                t.setGravity(Gravity.CENTER);
                t.setSingleLine(true);
                t.setEllipsize(TextUtils.TruncateAt.END);
                t.setShadowLayer(8, 0, 1, Color.argb(0x33, 0, 0, 0));
                // The first child (child count 0) gets secondTitleSize, which was fitted to the
                // custom name passed as the second argument above; the second child gets
                // titleSize.
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSwitcher.getChildCount() == 0 ? secondTitleSize : titleSize);
                t.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
                t.setTypeface(typeface);
                return t;
            }
        });

        dateText = (TextView)v.findViewById(R.id.text_date);
        sunriseStartText = (TextView)v.findViewById(R.id.text_sunrise_start);
        sunsetStartText = (TextView)v.findViewById(R.id.text_sunset_start);
        sunriseEndText = (TextView)v.findViewById(R.id.text_sunrise_end);
        sunsetEndText = (TextView)v.findViewById(R.id.text_sunset_end);
        weatherWindText = (TextView)v.findViewById(R.id.text_weather_and_wind_descr);
        sunProgress = (GMSunProgress)v.findViewById(R.id.sunProgress);
        mainInfoLayout = (LinearLayout)v.findViewById(R.id.llMainInfo);
        dayStartLayout = (LinearLayout)v.findViewById(R.id.llDayStart);
        nightStartLayout = (LinearLayout)v.findViewById(R.id.llNightStart);
        dayEndLayout = (LinearLayout)v.findViewById(R.id.llDayEnd);
        nightEndLayout = (LinearLayout)v.findViewById(R.id.llNightEnd);

        // Applies the light typeface across the whole inflated tree after the switcher children
        // already exist.
        ViewUtils.applyTypeface((ViewGroup) v, ViewUtils.getTypeface(getActivity().getApplicationContext(), getResources().getString(R.string.font_roboto_light)));

        // First draw with whatever location is known at this point.
        this.updateViews();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key matches the one written by newInstance.
        if (getArguments() != null)
            location = getArguments().getParcelable("LOCATION_INFO");

        format24 = new SimpleDateFormat(getResources().getString(R.string.format_24_hour), Locale.getDefault());
        format12 = new SimpleDateFormat(getResources().getString(R.string.format_12_hour), Locale.getDefault());
        // The 12-hour formatter gets symbols from a fixed locale, so its AM/PM text does not
        // follow the device language. The 24-hour one keeps the default locale.
        format12.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));
        format12.setTimeZone(TimeZone.getTimeZone("GMT"));
        format24.setTimeZone(TimeZone.getTimeZone("GMT"));

        this.mIntentFilter = new IntentFilter();
        this.mIntentFilter.addAction("ru.privara.privara.action.TIMER_TICK");
        this.mIntentFilter.addAction("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED");
        this.mIntentFilter.addAction("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET");

        // The receiver is only live between onResume and onPause, so broadcasts sent while paused
        // are missed; onResume redraws to make up for that.
        this.changeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals("ru.privara.privara.action.TIMER_TICK")) {
                    updateViews();
                } else if (action.equals("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED")
                    || action.equals("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET")) {
                    // A missing extra reads as -1.
                    int location_id = intent.getIntExtra("locationID", -1);

                    // Update broadcasts for other locations, or arriving while no location is
                    // held, are ignored.
                    if (location != null && location_id == location.locationId) {
                        // Replaces the held object with the stored data for the same id, so the
                        // following draw and later ticks use the new data.
                        location = Settings2.instance.getLocationData(location.locationId);
                        updateViews();
                    }
                }
            }
        };

        // Created on the thread that runs onCreate, so callbacks removed through it belong to that
        // thread's queue.
        this.handler = new Handler();
    }

    /**
     * Redraws everything from location and Settings2. The order is: title, date line, then the sun
     * section (state and phase), then the weather and wind line. With no location it only resets,
     * and before the views exist it draws nothing.
     */
    private void updateViews() {
        if (location == null) {
            if (titleSwitcher != null)
                resetViews();
            return;
        }

        // Settings2.instance.ntpOffset is the time value passed to every weather and calendar
        // lookup in this method.
        long timeWithOffset = Settings2.instance.ntpOffset;
        CurrentWeather now = location.getWeatherAt(timeWithOffset);
        // updateViews can run before the views exist, for example from setLocation. In that case
        // nothing is drawn.
        if (titleSwitcher == null) {
            return;
        }

        // Drops any pending TitleUpdater before setting the title directly.
        if (updateTask != null)
            handler.removeCallbacks(updateTask);

        // The custom name is shown when it is non-empty; otherwise the plain name is shown.
        // setCurrentText changes the text without the fade.
        if (location.locationCustomName == null || location.locationCustomName.isEmpty()) {
            titleSwitcher.setCurrentText(location.locationName);
        }
        else {
            titleSwitcher.setCurrentText(location.locationCustomName);
        }

        String dateString;
        if (location == null) {
            dateString = "";
        } else {
            String dateFormat = getResources().getString(R.string.format_title_date_detail_fragment);
            Calendar date = location.getLocalCalendar(Settings2.instance.ntpOffset);
            // Fills the placeholders in the format string. Calendar.DAY_OF_WEEK runs 1 to 7, hence
            // the minus 1, so Tuesday (3) picks index 2 of day_of_week_short. MONTH is already
            // 0-based.
            dateString = dateFormat
                    .replace("@shortday@", getResources().getStringArray(R.array.day_of_week_short)[date.get(Calendar.DAY_OF_WEEK) - 1])
                    .replace("@daynumber@", String.valueOf(date.get(Calendar.DAY_OF_MONTH)))
                    .replace("@monthnameR@", getResources().getStringArray(R.array.months_R)[date.get(Calendar.MONTH)])
                    .replace("@monthname@", getResources().getStringArray(R.array.months)[date.get(Calendar.MONTH)]);
            // hourFormat true selects the 24-hour formatter for the @time@ slot.
            dateString = Settings2.instance.hourFormat
                    ? dateString.replace("@time@", format24.format(date.getTime()))
                    : dateString.replace("@time@", format12.format(date.getTime()));
        }
        dateText.setText(dateString);

        // Without weather for this time the date stays drawn, but the sun section and weather line
        // are cleared.
        if (now == null) {
            resetViews();
            return;
        }

        // sun progress state: 0 undefined, 1 day, 2 night, 3 polar night, 4 polar day
        int day = 0;
        float phase = 0;

        if (location == null) {
            resetViews();
        }
        else {
            long time = Settings2.instance.ntpOffset;
            CurrentWeather w = location.getWeatherAt(time);
            if (w == null) {
                resetViews();
            }
            else {
                Calendar current = location.getLocalCalendar(time);
                // a day length of 0 minutes is a polar night, 1440 minutes a polar day
                if (w.dayDuration == 0 || w.dayDuration == 1440) {
                    // The day-length test sets state 3 for 0 minutes and state 4 for 1440 minutes,
                    // with phase 0 in both. The rise and set labels are not touched in these
                    // cases.
                    day = w.dayDuration == 0 ? 3 : 4;
                    phase = 0;
                }
                else
                {
                    Calendar sunrise = w.getSunriseCalendar();
                    Calendar sunset = w.getSunsetCalendar();

                    // sunrise/sunset not set
                    if (sunrise.get(Calendar.YEAR) < 2000 || sunset.get(Calendar.YEAR) < 2000) {
                        // Rebuilds both times as midnight GMT of the current date plus the stored
                        // minutes. For example, riseMinutes 360 gives 06:00 GMT and setMinutes
                        // 1080 gives 18:00 GMT.
                        sunset = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        sunset.set(Calendar.MILLISECOND, 0);
                        sunset.set(Calendar.SECOND, 0);
                        sunset.set(Calendar.MINUTE, 0);
                        sunset.set(Calendar.HOUR_OF_DAY, 0);

                        sunrise = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        sunrise.set(Calendar.MILLISECOND, 0);
                        sunrise.set(Calendar.SECOND, 0);
                        sunrise.set(Calendar.MINUTE, 0);
                        sunrise.set(Calendar.HOUR_OF_DAY, 0);

                        sunset.add(Calendar.MINUTE, w.setMinutes);
                        sunrise.add(Calendar.MINUTE, w.riseMinutes);
                    }

                    // Day state covers the half-open range from sunrise to just before sunset. The
                    // phase is the fraction of daylight used: sunrise 06:00, sunset 18:00 and
                    // current 09:00 give 3/12 = 0.25.
                    if (current.getTimeInMillis() >= sunrise.getTimeInMillis() &&
                            current.getTimeInMillis() < sunset.getTimeInMillis()) {
                        day = 1;
                        phase = (float)(current.getTimeInMillis() - sunrise.getTimeInMillis()) / (sunset.getTimeInMillis() - sunrise.getTimeInMillis());
                    }
                    else {
                        // Outside daylight the phase measures progress through the night. That
                        // night runs from a sunset to a sunrise on neighbouring days, taken from
                        // the daily forecasts.
                        day = 2;
                        Calendar anotherday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        anotherday.setTimeInMillis(current.getTimeInMillis());

                        // Before sunrise the night began at the previous day's sunset. For
                        // example, sunset 18:00, sunrise 06:00 and current 03:00 give 9/12 = 0.75.
                        if (current.getTimeInMillis() < sunrise.getTimeInMillis()) {
                            /* night, before sunrise, calculate phase on basis of prev day sunset and today sunrise */
                            anotherday.setTimeInMillis(sunrise.getTimeInMillis());
                            // The previous day's forecast is looked up by stepping one day back
                            // from today's sunrise.
                            anotherday.add(Calendar.DAY_OF_YEAR, -1);
                            DailyForecast dfc = location.findDailyForecast(anotherday);
                            if (dfc != null) {

                                // the neighbouring day may be a polar night or a polar day
                                if (dfc.dayDuration == 0 || dfc.dayDuration == 1440) {
                                    day = dfc.dayDuration == 0 ? 3 : 4;
                                    phase = 0;
                                }
                                else {
                                    sunset = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                    // The forecast sunset is in seconds, hence the multiply by
                                    // 1000. Replacing sunset here also makes the labels below show
                                    // the previous evening's sunset.
                                    sunset.setTimeInMillis(dfc.sunset * 1000L); // sunset timestamp of prev day
                                    phase = (float)(current.getTimeInMillis() - sunset.getTimeInMillis()) / (sunrise.getTimeInMillis() - sunset.getTimeInMillis());
                                }
                            }
                            else
                                phase = -1; // error
                        } else {
                            /* night, after sunset, calculate phase on basis of today sunset and next day sunrise */
                            anotherday.setTimeInMillis(sunset.getTimeInMillis());
                            // After sunset the night ends at the next day's sunrise, which is
                            // found by stepping one day forward from today's sunset.
                            anotherday.add(Calendar.DAY_OF_YEAR, 1);
                            DailyForecast dfc = location.findDailyForecast(anotherday);
                            if (dfc != null) {

                                // the neighbouring day may be a polar night or a polar day
                                if (dfc.dayDuration == 0 || dfc.dayDuration == 1440) {
                                    phase = 0;
                                    day = dfc.dayDuration == 0 ? 3 : 4;
                                }
                                else {
                                    sunrise = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                    // Replacing sunrise makes the labels below show the next
                                    // morning's sunrise. For example, sunset 18:00, next sunrise
                                    // 06:00 and current 21:00 give a phase of 3/12 = 0.25.
                                    sunrise.setTimeInMillis(dfc.sunrise * 1000L); // sunrise timestamp of next day
                                    phase = (float) (current.getTimeInMillis() - sunset.getTimeInMillis()) / (sunrise.getTimeInMillis() - sunset.getTimeInMillis());
                                }
                            }
                            else
                                phase = -1; // error
                        }
                    }

                    // The start and end labels of both row pairs get the same two times, using
                    // sunrise and sunset after any replacement above.
                    if (Settings2.instance.hourFormat) {
                        sunriseStartText.setText(format24.format(sunrise.getTime()));
                        sunsetStartText.setText(format24.format(sunset.getTime()));
                        sunriseEndText.setText(format24.format(sunrise.getTime()));
                        sunsetEndText.setText(format24.format(sunset.getTime()));
                    }
                    else {
                        sunriseStartText.setText(format12.format(sunrise.getTime()));
                        sunsetStartText.setText(format12.format(sunset.getTime()));
                        sunriseEndText.setText(format12.format(sunrise.getTime()));
                        sunsetEndText.setText(format12.format(sunset.getTime()));
                    }
                }

                // Looks up the same time again, which gives the same weather as w, so temp comes
                // from the current reading.
                int temp = location.getWeatherAt(time).temp;
                // A missing neighbouring forecast is shown as polar night with phase 0, not as an
                // error.
                if (phase == -1) {
                    day = 3;
                    phase = 0;
                }

                // States 0, 3 and 4 hide all four rows, leaving only the progress view.
                this.dayStartLayout.setVisibility(day == 1 ? View.VISIBLE : View.GONE);
                this.dayEndLayout.setVisibility(day == 1 ? View.VISIBLE : View.GONE);
                this.nightStartLayout.setVisibility(day == 2 ? View.VISIBLE : View.GONE);
                this.nightEndLayout.setVisibility(day == 2 ? View.VISIBLE : View.GONE);

                int temperatureUnit = Settings2.instance.temperatureUnit;
                // The temperature is passed through UnitConverter with the selected unit index.
                // Its label comes from temperature_units at that same index, so the index must
                // fall within that array.
                sunProgress.setValue(phase, day,
                                     UnitConverter.toFahrenheit(temp, temperatureUnit),
                                     this.getActivity().getResources().getStringArray(R.array.temperature_units)[temperatureUnit]);
            }
        }

        // The weather description goes on the first line and the wind on the second.
        String weatherWind = now.weatherDescription + "\n";
        int windSpeed = now.windSpeed;
        int windDirection = now.windDirection;
        // A speed of 0 shows entry 0 of wind_direction on its own, with no speed or unit.
        if (windSpeed == 0)                         weatherWind += getResources().getStringArray(R.array.wind_direction)[0];
        else
        {
            // windDirection is used directly as an index into wind_direction, so it must fall
            // within that array. Direction 0 switches to the other format string.
            String windFormat = windDirection == 0
                    ? getResources().getString(R.string.format_wind_descr_detail_fragment_calm)
                    : getResources().getString(R.string.format_wind_descr_detail_fragment);

            int windSpeedUnit = Settings2.instance.windSpeedUnit;
            // The speed is scaled to the selected unit before being put into the text, while the
            // unit label is chosen from the raw speed and the unit.
            weatherWind += windFormat.replace("@speed@", String.valueOf(UnitConverter.scaleSpeed(windSpeed, windSpeedUnit)))
                    .replace("@speedunit@", WindUnitFormatter.getWindUnit(this.getActivity(), windSpeed, windSpeedUnit))
                    .replace("@direction@", getResources().getStringArray(R.array.wind_direction)[windDirection]);
        }

        weatherWindText.setText(weatherWind);
    }

    /**
     * Stores the location under the key that onCreate reads, so it survives the fragment being
     * recreated.
     */
    public static DetailsLocationFragment newInstance(LocationWeather location) {
        DetailsLocationFragment fragment = new DetailsLocationFragment();
        Bundle args = new Bundle();
        args.putParcelable("LOCATION_INFO", location);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the padding dimension, doubled when asked, on both the left and right. It needs
     * titleSwitcher, so it may only run after onCreateView; the title sizes are not refitted for
     * the new width.
     */
    public void setNamePadding(boolean doublePadding) {
        int pad = doublePadding ? getResources().getDimensionPixelSize(R.dimen.details_location_frag_padding_name)*2 : getResources().getDimensionPixelSize(R.dimen.details_location_frag_padding_name);
        titleSwitcher.setPadding(pad, titleSwitcher.getPaddingTop(), pad, titleSwitcher.getPaddingBottom());
    }

    /**
     * Called before onCreateView, it only stores the location, because updateViews returns early.
     * Title sizes stay as they were fitted in onCreateView.
     */
    public void setLocation(LocationWeather location)
    {
        this.location = location;
        this.updateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any TitleUpdater still queued so it does not run after the fragment is gone.
        if (updateTask != null)
            handler.removeCallbacks(updateTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on resume to catch up on ticks and updates missed while the receiver was
        // unregistered.
        this.updateViews();
        // Registered here and unregistered in onPause. The two must stay paired, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        this.getActivity().registerReceiver(this.changeReceiver, this.mIntentFilter);
        // The name padding is doubled while Settings2 reports a new version available.
        this.setNamePadding(Settings2.instance.newVersionAvailable);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.getActivity().unregisterReceiver(this.changeReceiver);
    }
}
