/*
 * Builds the content of home-screen weather widgets from a LocationWeather snapshot plus the
 * public fields a caller sets before building. The caller sets widgetType, colours, state,
 * weatherData and the other public fields, and gives the pixel size through setSize. It then calls
 * getView for an ordinary View tree, or one of the createRemote* methods for RemoteViews. Each
 * private build* method inflates a layout for one widget family and fills in its text, icons and
 * colours. The RemoteViews methods then either copy texts, colours and bitmaps from that tree into
 * a RemoteViews of the same layout, or, for histogram widgets, capture the laid-out tree as
 * bitmaps. itemSize is computed on first use and shared by every builder, and user units and
 * formats are read from Settings2.instance.
 */
package ru.privara.privara.ui.widgets;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import gis.meteo.aze.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.data.CurrentWeather;
import ru.privara.data.DailyForecast;
import ru.privara.data.LocationWeather;
import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.ActMain;
import ru.privara.privara.ui.widgets.preference.ActWidgetSettings;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.util.UnitConverter;
import ru.privara.privara.util.WindUnitFormatter;
import ru.privara.gmgraphics.SvgBitmapCache;
import ru.privara.gmgraphics.ui.GMHistogram;
import ru.privara.gmgraphics.ui.GMTimeList;
import ru.privara.gmgraphics.ui.GMWeatherBitmapView;

/**
 * Построитель виджета: рисует как обычную View, так и RemoteViews
 */
public final class WidgetBuilder {
    private final String tag = "WidgetBuilder";
    /**
     * Sentinel held in itemSize until computeItemSize has run; it also tells computeItemSize
     * whether the screen-based formula for histogram widgets may be applied.
     */
    private final int undefinedValue = -1;
    private final Context context;
    
    /**
     * Widget size in pixels, set through setSize. Layouts are measured at exactly this width, and
     * the histogram column count, the clock height thresholds and the non-histogram item size are
     * all derived from it. createRemoteViews may widen width in place.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Side length in pixels of one forecast column or weather icon. It is computed lazily by
     * computeItemSize, then reused by all later builds on this instance, even if width changes
     * afterwards.
     */
    private int itemSize = undefinedValue;

    /**
     * Put into every PendingIntent built here, so the activity or service that is started knows
     * which widget was tapped. Also used to load that widget's preferences.
     */
    public int widgetId = 0;
    /**
     * Widget type code 0..9, with the meanings spelled out by typeName. getView picks the builder
     * from it, computeItemSize picks the sizing rule, and populateLayout adds the current-weather
     * panel only for 8 and 9.
     */
    public int widgetType;
    /**
     * Primary text colour. Secondary texts use it at half alpha, and its red channel being 0
     * selects the plain logo instead of the white one.
     */
    public int textColor = Color.WHITE;
    /**
     * Red channel 255 selects the light background with black settings/refresh icons; any other
     * red value selects the dark background with white icons. Its alpha becomes the background
     * image opacity.
     */
    public int backgroundColor = Color.BLACK;
    /**
     * Only histogram widgets read this. Even when it is true, the clock is added only if the
     * forecast part leaves enough free height.
     */
    public boolean showClock = true;
    /**
     * Optional fixed moment to render. When null, forecasts are matched against the location's
     * local time from weatherData, and the clock shows the system time. When set, a copy is used
     * so the field itself is never shifted.
     */
    public Calendar time = null;
    /**
     * Values other than 1 and 2 show the location name in the title line. State 1 also hides the
     * refresh button and shows the progress bar in the 1x1, 2x1 and fact/forecast layouts.
     */
    public int state = 0; // 1 - Update; 2 - Обновлено
    /**
     * Text shown next to the alarm icon on the clock. When empty, AppUtils.getNextAlarmText
     * supplies it, and the alarm row is hidden if that result is null or blank.
     */
    public String nextAlarm = "";
    /**
     * Overrides weatherData.locationName when non-empty. In populateLayout a non-empty value also
     * suppresses the missing-location-permission message.
     */
    public String locationName = "";
    /**
     * Forecast source. When null, most texts stay empty, icons fall back to "nodata", and
     * histogram widgets show a no-data or no-permission label instead of the forecast.
     */
    public LocationWeather weatherData = null;

    public WidgetBuilder(Context context) {
        this.context = context;
    }

    /**
     * Maps a widget type code to a readable constant-like name, adding "_CLOCK" when showClock is
     * true. For example, typeName(4, true) returns "TYPE_FACT_AND_FORECAST_HOURLY_CLOCK". A code
     * outside 0..9 yields "" or just "_CLOCK".
     */
    public static String typeName(int type, boolean showClock) {
        String result = "";
        switch (type) {
            case 0:
                result = "TYPE_TEMPERATURE_HISTOGRAM_HOURLY";
                break;
            case 1:
                result = "TYPE_TEMPERATURE_HISTOGRAM_DAILY";
                break;
            case 2:
                result = "TYPE_ICON_HOURLY";
                break;
            case 3:
                result = "TYPE_ICON_DAILY";
                break;
            case 4:
                result = "TYPE_FACT_AND_FORECAST_HOURLY";
                break;
            case 5:
                result = "TYPE_FACT_AND_FORECAST_DAILY";
                break;
            case 6:
                result = "TYPE_2x1_HOURLY";
                break;
            case 7:
                result = "TYPE_2x1_DAILY";
                break;
            case 8:
                result = "TYPE_TEMPERATURE_HISTOGRAM_HOURLY_WITH_CURRENT";
                break;
            case 9:
                result = "TYPE_TEMPERATURE_HISTOGRAM_DAILY_WITH_CURRENT";
                break;
        }
        if (showClock) {
            result += "_CLOCK";
        }
        return result;
    }

    /**
     * Grows the text size of the TextView with id textviewId until the font's full height fills
     * the view's height, or until the sample clock string "99:99" reaches 95% of the available
     * width. It then applies the last size that passed and lifts the view by the font's extra top
     * spacing. The root is first laid out at exactly width by height, so setSize must have been
     * called.
     */
    private void fitTimeTextSize(ViewGroup rootLayout, int textviewId, boolean expandedWidgetHeight) {
        View child = rootLayout.findViewById(textviewId);
        if (child instanceof TextView) {
            // A real measure and layout pass is needed here because getHeight and getWidth below
            // return 0 on a freshly inflated tree.
            rootLayout.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            rootLayout.layout(0, 0, rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight());
            // Получаем textview со временем
            TextView tvTime = (TextView)rootLayout.findViewById(textviewId);
            // Получаем расстояние, которое необходимо заполнить текстом
            int distance = tvTime.getHeight();
            // The expanded clock layout lets the time use the whole root width. Otherwise the
            // limit is the TextView's own width, and in both cases 5% is kept as a margin.
            int maxWidth = (int)(0.95f * (expandedWidgetHeight ? rootLayout.getWidth() : tvTime.getWidth()));

            // The search starts at the widget_min_time_text_size dimension and steps by 1dp. For
            // example, at density 2 each step adds 2px.
            float startTextSize = context.getResources().getDimensionPixelSize(R.dimen.widget_min_time_text_size);
            float deltaPerStep = 1f * context.getResources().getDisplayMetrics().density;
            float topOffset = 0;
            Rect boundsR = new Rect(0, 0, 0, 0);
            String timeToCheck = "99:99";
            TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(startTextSize);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // boundsR starts empty, so the width test passes on the first pass. topOffset is taken
            // from the metrics of the size before the increment, which is the size applied after
            // the loop.
            while (Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom) < distance && boundsR.width() < maxWidth) {
                startTextSize += deltaPerStep;
                topOffset = Math.abs(fontMetrics.top) - Math.abs(fontMetrics.ascent);
                textPaint.setTextSize(startTextSize);
                fontMetrics = textPaint.getFontMetrics();
                textPaint.getTextBounds(timeToCheck, 0, timeToCheck.length(), boundsR);
            }

            // The loop ends on the first size that broke a limit, so one step is taken back. For
            // example, with a 20px start and a 2px step, if 40px fails then 38px is applied. If
            // the condition fails at once, the result is one step below the starting minimum. The
            // negative top margin removes the gap between the font's top and its ascent.
            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, startTextSize - 1f * deltaPerStep);
            ((ViewGroup.MarginLayoutParams)tvTime.getLayoutParams()).setMargins(0, (int)(-topOffset), 0, 0);
        }
    }

    /**
     * Fills an inflated histogram layout. In order it sets the background, the column count and
     * width, the title line and logo, and a permission check when there is no data. It then
     * collects forecast entries from the current time onward and feeds them to the time list, icon
     * strip and temperature histogram. Finally it adds the current-weather panel for types 8 and
     * 9, and the no-data label when nothing was collected.
     */
    private void populateLayout(ViewGroup rootLayout, boolean dailyForecast) {

        computeItemSize();

        applyBackground((ImageView)rootLayout.findViewById(R.id.imvBackground));

        // Column count is width / itemSize, capped at the count_item_in_histogram resource and
        // raised to at least 1 so the divisions below never divide by zero.
        int desiredCountItems = width / itemSize;
        int maxCountItems = context.getResources().getInteger(R.integer.count_item_in_histogram);
        if (desiredCountItems > maxCountItems) {
            desiredCountItems = maxCountItems;
        }

        if(desiredCountItems == 0) {
            desiredCountItems = 1;
        }

        // Worked example with itemSize 96 and a cap of 8. At width 760 there are 7 columns with
        // 88px left over; since 88 > 67.2, an 8th column is added and columnWidth becomes 760 / 8
        // = 95. At width 700 the 28px remainder is too small, so the 7 columns are widened to 700
        // / 7 = 100.
        float remain = width - desiredCountItems * itemSize;
        int columnWidth = itemSize;

        // Если остаток больше 70% ширины столбика, добавляем ещё один столбик
        if(remain > 0.7f * columnWidth) {
            desiredCountItems += 1;
            if(desiredCountItems > maxCountItems) {
                desiredCountItems = maxCountItems;
            }
            columnWidth = width / desiredCountItems;
        } else {
            if( columnWidth * desiredCountItems < width ) {
                columnWidth = width / desiredCountItems;
            }
        }

        String name = locationName;
        if(weatherData != null) {
            if (locationName.isEmpty()) {
                name = weatherData.locationName;
            }
        }
        TextView tvLocationName = (TextView)rootLayout.findViewById(R.id.tvLocationName);
        ImageView imvLogo = (ImageView)rootLayout.findViewById(R.id.imvLogo);
        TextView tvNoData = (TextView)rootLayout.findViewById(R.id.tvNoData);

        Resources res = context.getResources();

        // State 1 and 2 replace the place name with the updating or updated message, so the status
        // is visible in the title line.
        switch (state) {
            case 1:
                tvLocationName.setText(R.string.update_widget);
                break;
            case 2:
                tvLocationName.setText(R.string.widget_updated);
                break;
            default:
                tvLocationName.setText(name);
                break;
        }
        tvLocationName.setTextColor(AppUtils.colorWithAlpha(textColor, 0.5f));
        tvNoData.setTextColor(textColor);

        // The logo is chosen by the red channel of textColor (0 gives "logo", anything else
        // "logo_white") and is rendered at one column width.
        imvLogo.setImageBitmap(SvgBitmapCache.getInstance(context)
                .loadBitmap(res.getString(R.string.icons_directory), Color.red(textColor) == 0 ? "logo" : "logo_white", (int)(1.f * columnWidth), 0));
        LocationWeather weather = weatherData;
        boolean toShowData = true;
        // Without data, on API 23+, the widget checks whether any location permission is granted.
        // If neither coarse nor fine is granted and no fixed location name was given, it shows the
        // permission message, hides the forecast block and skips all data filling; the no-data
        // branch at the end is then not reached.
        if (weather == null) {

            boolean hasLocationPermissions = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    hasLocationPermissions = false;
                }
            }

            if(!hasLocationPermissions && this.locationName.isEmpty()) {
                tvNoData.setText(R.string.widget_label_no_location_permission);
                tvNoData.setVisibility(View.VISIBLE);
                toShowData = false;
                View v = rootLayout.findViewById(R.id.llForecastData);
                v.setVisibility(View.INVISIBLE);
            }
        }

        if(toShowData) {

            // Parallel lists appended in step, so index i in each refers to the same forecast
            // entry. Daily mode fills the min/max lists and hourly mode fills temperatureValues.
            ArrayList<String> icons = new ArrayList<String>();
            ArrayList<Date> dates = new ArrayList<Date>();
            ArrayList<Float> minTemperatureValues = new ArrayList<Float>();
            ArrayList<Float> maxTemperatureValues = new ArrayList<Float>();
            ArrayList<Float> temperatureValues = new ArrayList<Float>();

            if (weather != null) {

                long timeOffset = Settings2.instance.ntpOffset;

                // When this.time is set it is copied into a new Calendar, because the code below
                // truncates or shifts this calendar and must not alter the field.
                Calendar time;
                if (this.time == null) {
                    time = weather.getLocalCalendar(timeOffset);
                } else {
                    time = Calendar.getInstance();
                    time.setTimeInMillis(this.time.getTimeInMillis());
                }

                int temperatureUnits = Settings2.instance.temperatureUnit;
                if (dailyForecast) {

                    // Truncating to midnight makes the daily search start at the beginning of the
                    // current day, so today's entry is included. Collection stops once there is
                    // one entry per column.
                    time.set(Calendar.HOUR_OF_DAY, 0);
                    time.set(Calendar.MINUTE, 0);
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);

                    if( weather.getDailyForecast() != null ) {
                        for ( DailyForecast day : weather.getDailyForecast() ) {

                            if(day.date == null) {
                                continue;
                            }

                            {
                                // Entries are taken in list order and only those at or after the
                                // start time are kept, so the columns follow the order of
                                // getDailyForecast.
                                if ( day.date.getTime() >= time.getTime().getTime() ) {

                                    icons.add(day.icon);
                                    dates.add(day.date);
                                    // Temperatures are passed through UnitConverter with the
                                    // temperatureUnit setting before reaching the histogram, so
                                    // its values are already in display units.
                                    minTemperatureValues.add((float) UnitConverter.toFahrenheit(day.tempMin, temperatureUnits));
                                    maxTemperatureValues.add((float) UnitConverter.toFahrenheit(day.tempMax, temperatureUnits));
                                    if ( icons.size() == desiredCountItems ) {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } else {

                    // Moving the reference 90 minutes back keeps the most recent past slot. For
                    // example, at 14:00 any hourly entry valid from 12:30 onward qualifies.
                    time.add(Calendar.MINUTE, -90);

                    if(weather.getHourlyForecast() != null) {
                        for ( CurrentWeather currentWeather : weather.getHourlyForecast() ) {
                            if(currentWeather.validDate == null) {
                                continue;
                            }
                            {
                                if ( currentWeather.validDate.getTime() >= time.getTime().getTime() ) {

                                    icons.add(currentWeather.getIcon());
                                    dates.add(currentWeather.validDate);
                                    temperatureValues.add((float) UnitConverter.toFahrenheit(currentWeather.temp, temperatureUnits));
                                    // The hourly loop counts filled slots on temperatureValues,
                                    // while the daily loop counts on icons; in each mode both
                                    // lists grow together.
                                    if ( temperatureValues.size() == desiredCountItems ) {
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
            }

            // The time list, icon strip and histogram all receive the same columnWidth, so their
            // columns line up vertically. The icon strip also receives itemSize as its height.
            GMTimeList gmTimeList = (GMTimeList)rootLayout.findViewById(R.id.timeTime);

            gmTimeList.setValuesAndClockMode( dates, Settings2.instance.hourFormat );
            gmTimeList.setItemWidth(columnWidth);

            GMWeatherBitmapView wbwWeatherIcon = (GMWeatherBitmapView)rootLayout.findViewById(R.id.wbwWeatherIcon);

            wbwWeatherIcon.setValues( icons );
            wbwWeatherIcon.setItemWidth(columnWidth);
            wbwWeatherIcon.setItemHeight(itemSize);

            // Unit code passed to the histogram: 2 when temperatureUnit is 1, and 1 for any other
            // setting.
            int units = 1;
            if(Settings2.instance.temperatureUnit == 1) {
                units = 2;
            }

            GMHistogram histogram = (GMHistogram)rootLayout.findViewById(R.id.gistTemperature);

            // Daily histograms draw a range between each day's max and min, while hourly ones draw
            // one value per column.
            if(dailyForecast) {
                histogram.setValueRange(maxTemperatureValues, minTemperatureValues, units);
            } else {
                histogram.setValues( temperatureValues, units );
            }

            histogram.setItemWidth(columnWidth);

            gmTimeList.setHourTextColor( textColor );
            gmTimeList.setMinuteTextColor( textColor );
            gmTimeList.setSecondLineTextColor( textColor );
            histogram.setTextColor( textColor );

            // Types 8 and 9 add a current-weather panel with the temperature, icon, description
            // and wind for the moment given by ntpOffset. Without data it shows empty texts and
            // the "nodata" icon.
            if ( widgetType == 8 || widgetType == 9 ) {

                String weatherDescription = "";
                String windDescription = "";
                String temperature = "";
                String icon = "nodata";

                if (weather != null) {

                    long timeOffset = Settings2.instance.ntpOffset;

                    CurrentWeather currentWeather = weather.getWeatherAt(timeOffset);

                    if (currentWeather != null) {

                        int temperatureUnits = Settings2.instance.temperatureUnit;
                        String temp = UnitConverter.formatSigned(UnitConverter.toFahrenheit(currentWeather.temp, temperatureUnits), temperatureUnits);
                        int windSpeed = currentWeather.windSpeed;
                        int windDir = currentWeather.windDirection;

                        // Zero speed uses the first entry of the wind_direction array on its own.
                        // Otherwise a template is chosen by whether the direction is 0, and its
                        // @speed@, @speedunit@ and @direction@ placeholders are filled in. windDir
                        // is used directly as an index into wind_direction.
                        String wind_descr = windSpeed == 0 ?
                                context.getResources().getStringArray(R.array.wind_direction)[0] :
                                (windDir == 0
                                        ? context.getString(R.string.format_wind_descr_detail_fragment_calm)
                                        : context.getString(R.string.format_wind_descr_detail_fragment))
                                        .replace("@speed@", String.valueOf(UnitConverter.scaleSpeed(windSpeed, Settings2.instance.windSpeedUnit)))
                                        .replace("@speedunit@", WindUnitFormatter.getWindUnit(context, windSpeed, Settings2.instance.windSpeedUnit))
                                        .replace("@direction@", context.getResources().getStringArray(R.array.wind_direction)[windDir]);

                        weatherDescription = currentWeather.weatherDescription;
                        icon = currentWeather.getIcon();
                        windDescription = wind_descr;
                        temperature = temp;
                    }
                }

                TextView tvCurrentTemperature = (TextView)rootLayout.findViewById(R.id.tvCurrentTemperature);
                TextView tvCurrentTemperatureSign = (TextView)rootLayout.findViewById(R.id.tvCurrentTemperatureSign);
                TextView tvCurrentWeatherDescr = (TextView)rootLayout.findViewById(R.id.tvCurrentWeatherDescr);
                TextView tvCurrentWind = (TextView)rootLayout.findViewById(R.id.tvCurrentWind);
                ImageView imvCurrentWeather = (ImageView)rootLayout.findViewById(R.id.imvCurrentIcon);

                rootLayout.findViewById(R.id.rlCurrentWeather).setVisibility(View.VISIBLE);

                tvCurrentTemperature.setTextColor(textColor);
                tvCurrentTemperatureSign.setTextColor(textColor);
                tvCurrentWeatherDescr.setTextColor(textColor);
                tvCurrentWind.setTextColor(textColor);

                // For temperatureUnit 0 the formatted temperature is split into its non-digit
                // characters and its digits, which go to separate views at different sizes. For
                // example, "-5" gives sign "-" and value "5". For other units the whole string
                // goes into the value view.
                String tempSign = "";
                String tempValue = temperature;
                if(Settings2.instance.temperatureUnit == 0) {
                    tempSign = temperature.replaceAll("[0-9]", "");
                    tempValue = temperature.replaceAll("[^0-9]", "");
                }

                tvCurrentTemperature.setText(tempValue);
                tvCurrentTemperatureSign.setText(tempSign);
                tvCurrentWeatherDescr.setText(weatherDescription);
                tvCurrentWind.setText(windDescription);

                // The current-weather icon is drawn 4dp smaller than one column.
                int imageSize  = itemSize - (int)(4 * context.getResources().getDisplayMetrics().density);

                imvCurrentWeather.setImageBitmap(SvgBitmapCache.getInstance(context).getSquareBitmap(icon, imageSize, 1));

                // Fits the temperature like the clock, using the full root width, then shrinks it
                // by 4dp; the sign view gets 80% of that size.
                fitTimeTextSize(rootLayout, R.id.tvCurrentTemperature, true);

                float newTextSize = tvCurrentTemperature.getTextSize() - 4 * context.getResources().getDisplayMetrics().density;
                tvCurrentTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                tvCurrentTemperatureSign.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize * 0.8f);

                // The width check runs only when the histogram has at least two columns fewer than
                // the resource maximum. With more columns, the description and wind views keep
                // their visibility.
                if (desiredCountItems <= (context.getResources().getInteger(R.integer.count_item_in_histogram) - 2)) {

                    // The wider of the two texts is estimated from the longer string, measured at
                    // the description's text size.
                    String weatherText = weatherDescription.length() > windDescription.length() ? weatherDescription : windDescription;
                    int weatherWidth = AppUtils.measureText(weatherText, tvCurrentWeatherDescr.getTextSize()).width;
                    if (weatherDescription.isEmpty()) {
                        tvCurrentWeatherDescr.setVisibility(View.GONE);
                    }

                    // Space already taken in the panel is one column for the icon, the icon and
                    // panel paddings, and the measured widths of the temperature value and sign.
                    int remainingWidth = itemSize + context.getResources().getDimensionPixelSize(R.dimen.current_weather_image_padding_left) + context.getResources().getDimensionPixelSize(R.dimen.current_weather_image_padding_right) +
                            context.getResources().getDimensionPixelSize(R.dimen.current_weather_padding_left) + context.getResources().getDimensionPixelSize(R.dimen.current_weather_padding_right);
                    remainingWidth += AppUtils.measureText(tempValue, tvCurrentTemperature.getTextSize()).width + AppUtils.measureText(tempSign, tvCurrentTemperatureSign.getTextSize()).width;

                    // If the width left over is under 80% of the estimated text width, both the
                    // description and the wind line are hidden, so no partial text is shown.
                    if ((width - remainingWidth) < weatherWidth * 0.8f) {
                        tvCurrentWeatherDescr.setVisibility(View.GONE);
                        tvCurrentWind.setVisibility(View.GONE);
                    }
                }
            }

            // Reached only when data display was not blocked by the permission check. It shows the
            // no-data label both when the weather is missing and when every forecast entry was
            // earlier than the start time.
            if( weather == null || icons.size() == 0 )
            {
                tvNoData.setText(R.string.no_data);
                tvNoData.setVisibility(View.VISIBLE);
                View v = rootLayout.findViewById(R.id.llForecastData);
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Picks the light or dark background drawable from the red channel of backgroundColor and sets
     * the view alpha to backgroundColor's alpha / 255, for example 0.5 for alpha 128. A missing
     * view is skipped.
     */
    private void applyBackground(ImageView imvBackground) {

        if( imvBackground != null ) {

            int resource = Color.red(backgroundColor) == 255 ? R.drawable.widget_background_light : R.drawable.widget_background_dark;
            float backAlpha = Color.alpha(backgroundColor) / 255.0f;

            imvBackground.setImageResource(resource);
            imvBackground.setAlpha(backAlpha);
        }
    }

    /**
     * RemoteViews counterpart of applyBackground. Through setInt it calls ImageView.setAlpha(int),
     * which takes the 0–255 alpha directly, so alpha 128 is passed as 128 rather than 0.5.
     */
    private void applyBackgroundToViews(RemoteViews views) {

        int resource = Color.red(backgroundColor) == 255 ? R.drawable.widget_background_light : R.drawable.widget_background_dark;
        views.setImageViewResource(R.id.imvBackground, resource);

        views.setInt(R.id.imvBackground, "setAlpha", Color.alpha(backgroundColor));
    }


    /**
     * Builds the wind line from the widget-specific templates. Zero speed gives wind_direction[0],
     * direction 0 selects the calm template, and otherwise the speed, unit and direction name
     * replace the placeholders.
     */
    private String getWindDescription( int windSpeed, int windDir ) {
        return windSpeed == 0 ?
                context.getResources().getStringArray(R.array.wind_direction)[0] :
                (windDir == 0
                        ? context.getResources().getString(R.string.format_widget_wind_descr_calm)
                        : context.getResources().getString(R.string.format_widget_wind_descr))
                        .replace("@speed@", String.valueOf(UnitConverter.scaleSpeed(windSpeed, Settings2.instance.windSpeedUnit)))
                        .replace("@speedunit@", WindUnitFormatter.getWindUnit(context, windSpeed, Settings2.instance.windSpeedUnit))
                        .replace("@direction@", context.getResources().getStringArray(R.array.wind_direction)[windDir]);
    }

    /**
     * Fills itemSize if it is still the sentinel or 0. For histogram types the size is (smaller
     * screen side − 2 × widget_margin) / widget_count_histogram_item; for example (1080 − 32) / 6
     * = 174. Types 6 and 7 use half the width and all others a quarter, so at width 600 that gives
     * 300 or 150.
     */
    private void computeItemSize() {

        if (itemSize == undefinedValue || itemSize == 0) {
            if ( widgetType == 1 ||
                 widgetType == 9 ||
                 widgetType == 0 ||
                 widgetType == 8 ) {

                // The screen-based formula runs only for the sentinel. A stored 0 skips it and
                // falls through to the fallback below.
                if (itemSize == undefinedValue)
                    itemSize = (AppUtils.getSmallerScreenSide(context) - context.getResources().getDimensionPixelSize(R.dimen.widget_margin) * 2) / context.getResources().getInteger(R.integer.widget_count_histogram_item);
            } else if (widgetType == 7 || widgetType == 6) {
                itemSize = width / 2;
            } else {
                itemSize = width / 4;
            }
        }

        // Fallback for a zero or negative result, for example when setSize was never called: one
        // sixth of the smaller screen side.
        if (itemSize <= 0) {
            itemSize = AppUtils.getSmallerScreenSide(context) / 6;
        }

    }

    /**
     * Builds the tap action that opens the main activity with this widget's id, clearing
     * activities above it.
     */
    private PendingIntent createMainIntent() {

        Intent mainIntent = new Intent(context, ActMain.class);
        mainIntent.putExtra("widgetID", widgetId);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Setting the intent's own URI as its data makes intents for different widget ids differ
        // under Intent.filterEquals. Otherwise PendingIntents created with request code 0 would be
        // reused across widgets and carry the wrong id.
        mainIntent.setData(Uri.parse(mainIntent.toUri(Intent.URI_INTENT_SCHEME)));

        return PendingIntent.getActivity(context, 0, mainIntent, 0);
    }

    /**
     * Builds the tap action that opens the widget settings screen with the standard
     * AppWidgetManager id extra, made unique per widget by the same URI-as-data step as
     * createMainIntent.
     */
    private PendingIntent createSettingsIntent() {

        Intent settingsIntent = new Intent(context, ActWidgetSettings.class);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        settingsIntent.setData(Uri.parse(settingsIntent.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getActivity(context, 0, settingsIntent, 0);
    }

    /**
     * Builds the refresh action: a service start of GMWidgetService with ACTION_UPDATE_WIDGET and
     * the widget id. It asks for no forced data reload and passes widget_state 1, the same code
     * this builder renders as updating.
     */
    private PendingIntent createUpdateIntent() {

        Intent intent = new Intent(context, GMWidgetService.class);
        intent.setAction("ACTION_UPDATE_WIDGET");
        intent.putExtra("widgetID", widgetId);
        intent.putExtra("force_update_data", false);
        intent.putExtra("widget_state", 1);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * Wraps the histogram layout in a vertical container of exactly width by height. It fills the
     * histogram and measures its natural height, and when showClock is set and there is free
     * space, inserts a clock layout above it that takes the remaining height. Finally it sets the
     * settings and refresh icons for the background.
     */
    private View buildGraphView( boolean dailyForecast ) {

        computeItemSize();

        LinearLayout containerLayout = new LinearLayout(context);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        // The histogram is populated before it is measured, because the no-data label, hidden
        // views and current-weather panel all change its natural height.
        ViewGroup rootLayout = (ViewGroup)View.inflate(context, dailyForecast ? R.layout.widget_temperature_gistorgam_daily : R.layout.widget_temperature_gistorgam_hourly, null);
        containerLayout.addView(rootLayout);
        populateLayout(rootLayout, dailyForecast);
        // Height is UNSPECIFIED here so the measurement yields the content's own height rather
        // than the widget's.
        rootLayout.measure( View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
        rootLayout.layout(0, 0, rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight());

        // With height 400, the thresholds are 340 (85%) and 300 (75%). Content 350px high gets no
        // clock, 320px gets the extended clock, and 280px gets the compact clock.
        if ( rootLayout.getHeight() < height * 0.85f && showClock ) {

            ViewGroup clockLayout = null;
            boolean expandedWidgetHeight = false;
            if(rootLayout.getHeight() < height * 0.75f) {
                clockLayout = (ViewGroup)View.inflate(context, R.layout.widget_clock, null);
            } else {
                clockLayout = (ViewGroup)View.inflate(context, R.layout.widget_clock_ext, null);
                expandedWidgetHeight = true;
            }
            // Weight 1 with MATCH_PARENT lets the clock take whatever height the histogram below
            // leaves. Index 0 places it on top.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            llp.weight = 1.0f;
            containerLayout.addView(clockLayout, 0);
            clockLayout.setLayoutParams(llp);

            if (clockLayout != null) {

                ImageView imvAlarmIcon = (ImageView)clockLayout.findViewById(R.id.imvAlarmIcon);
                TextView tvNextAlarm = (TextView)clockLayout.findViewById(R.id.tvNextAlarm);
                TextView tvDate = (TextView)clockLayout.findViewById(R.id.tvDate);
                TextView tvTime = (TextView)clockLayout.findViewById(R.id.tvTime);


                // The extended and compact clocks use different date format resources. Only the
                // extended format is later split at a line break.
                SimpleDateFormat sdf;
                if(expandedWidgetHeight) {
                    sdf = new SimpleDateFormat(context.getResources().getString(R.string.format_widget_clock_date2), Locale.getDefault());
                } else {
                    sdf = new SimpleDateFormat(context.getResources().getString(R.string.format_widget_clock_date), Locale.getDefault());
                }
                String sDate = sdf.format(this.time == null ? System.currentTimeMillis() : this.time.getTime());
                tvDate.setText(sDate);


                // hourFormat true selects the 24-hour pattern "H:mm", false the 12-hour "h:mm",
                // both without an AM/PM marker.
                sdf = Settings2.instance.hourFormat ? new SimpleDateFormat("H:mm", Locale.getDefault()) : new SimpleDateFormat("h:mm", Locale.getDefault());

                String time = this.time == null ? sdf.format(System.currentTimeMillis()) :  sdf.format(this.time.getTime());
                tvTime.setText(time);

                // The explicit nextAlarm wins. Otherwise the next alarm is looked up, and the
                // alarm icon and text are shown only for a non-blank result.
                String alarmTime = nextAlarm;
                if ( nextAlarm.isEmpty() ) {
                    alarmTime = AppUtils.getNextAlarmText(context);
                }

                boolean hasAlarm = alarmTime != null && !alarmTime.trim().isEmpty();
                imvAlarmIcon.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
                tvNextAlarm.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
                if(hasAlarm) {
                    tvNextAlarm.setText(alarmTime);
                }

                // Sizes the time on the container, which is the clock's parent, so the measure
                // pass covers the whole widget with the histogram below.
                fitTimeTextSize((ViewGroup)clockLayout.getParent(), R.id.tvTime, expandedWidgetHeight);

                if(expandedWidgetHeight) {

                    // In the extended clock the date and alarm sit beside the time, so each side
                    // gets half of the container width left after the time text.
                    int maxTextViewWidth = (((ViewGroup)clockLayout.getParent()).getWidth() - AppUtils.measureText(tvTime.getText().toString(), tvTime.getTextSize()).width) / 2;

                    if(hasAlarm) {

                        // The alarm row needs its text width plus the icon width. If that exceeds
                        // 95% of one side, both icon and text are hidden.
                        int alarmWidth = AppUtils.measureText(alarmTime, tvNextAlarm.getTextSize()).width + clockLayout.findViewById(R.id.imvAlarmIcon).getWidth();
                        if(alarmWidth > maxTextViewWidth * 0.95) {
                            imvAlarmIcon.setVisibility(View.GONE);
                            tvNextAlarm.setVisibility(View.GONE);
                        }
                    }

                    // Only the part of the date from its first line break onward is measured, and
                    // the date is hidden when that part exceeds 95% of one side.
                    int dateWidth = AppUtils.measureText( sDate.substring(sDate.indexOf("\n")), tvDate.getTextSize()).width;
                    if(dateWidth > maxTextViewWidth * 0.95) {
                        tvDate.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Dark icons on the light background (red channel 255) and white icons otherwise.
        // createRemoteViews later copies these drawables into the RemoteViews as bitmaps.
        int resource = Color.red(backgroundColor) == 255 ?  R.drawable.ic_settings_black : R.drawable.ic_settings_white;
        ((ImageView)containerLayout.findViewById(R.id.imvSettingsIcon)).setImageResource(resource);

        resource = Color.red(backgroundColor) == 255 ?  R.drawable.ic_refresh_black : R.drawable.ic_refresh_white;
        ((ImageView)containerLayout.findViewById(R.id.imvUpdateWidget)).setImageResource(resource);

        return containerLayout;
    }

    /**
     * Builds the 1x1 icon widget: location or status line, the temperature (max and min for
     * daily), one weather icon, and an optional mist overlay for hourly. With no weatherData the
     * texts stay empty and the "nodata" icon is shown.
     */
    private View build1x1View(boolean dailyForecast) {

        ViewGroup rootLayout = (ViewGroup)View.inflate(context, R.layout.widget_icon_1x1, null);
        TextView tvTemperature = (TextView)rootLayout.findViewById(R.id.tvTemperature);
        TextView tvTemperatureMin = (TextView)rootLayout.findViewById(R.id.tvTemperatureMin);
        TextView tvLocationName = (TextView)rootLayout.findViewById(R.id.tvLocationName);
        ImageView imvIcon = (ImageView)rootLayout.findViewById(R.id.imvWeatherIcon);
        ImageView imvBack = (ImageView)rootLayout.findViewById(R.id.imvBackground);

        computeItemSize();

        // Local half-alpha colour for the secondary texts; this.textColor stays full strength for
        // the main temperature.
        int textColor = AppUtils.colorWithAlpha(this.textColor, 0.5f);
        tvLocationName.setTextColor(textColor);
        tvTemperature.setTextColor(this.textColor);
        tvTemperatureMin.setTextColor(textColor);

        applyBackground(imvBack);

        String locationName = "";

        String temperatureText = "";
        String temperatureMinText = "";
        String iconName = "nodata";

        int temperatureUnits = Settings2.instance.temperatureUnit;

        if ( weatherData != null ) {

            long timeOffset = Settings2.instance.ntpOffset;

            // The location name is filled only when weatherData exists, so without data the title
            // line is empty unless state is 1 or 2.
            locationName = this.locationName;

            if(locationName.isEmpty()) {
                locationName = weatherData.locationName;
            }

            // Daily mode takes the first entry whose day-of-year equals the target's. Only
            // DAY_OF_YEAR is compared, and the month and year are not.
            if ( dailyForecast ) {

                DailyForecast dayForecast = null;

                // dayCalendar is a single Calendar reused for every entry. Only its day-of-year is
                // read after setTime.
                Calendar dayCalendar = Calendar.getInstance();
                Calendar target;
                if (this.time == null) {
                    target = weatherData.getLocalCalendar(timeOffset);
                } else {
                    target = Calendar.getInstance();
                    target.setTimeInMillis(this.time.getTimeInMillis());
                }

                if( weatherData.getDailyForecast() != null ) {
                    for ( DailyForecast day  :  weatherData.getDailyForecast() ) {
                        if(day == null || day.date == null) {
                            continue;
                        }
                        dayCalendar.setTime(day.date);
                        if(dayCalendar.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)) {
                            dayForecast = day;
                            break;
                        }
                    }
                }

                if(dayForecast != null) {
                    // The min text ends with an ellipsis character so that min and max read as a
                    // range across the two views.
                    temperatureMinText = UnitConverter.formatSigned(UnitConverter.toFahrenheit(dayForecast.tempMin, temperatureUnits), temperatureUnits) + "\u2026";
                    temperatureText = UnitConverter.formatSigned(UnitConverter.toFahrenheit(dayForecast.tempMax, temperatureUnits), temperatureUnits);
                    iconName = dayForecast.icon;
                }

            } else {

                // Hourly mode shows the conditions at the moment given by ntpOffset, with the icon
                // switched between day and night by weatherData.isDayAt.
                CurrentWeather currentWeather = weatherData.getWeatherAt( timeOffset );
                if ( currentWeather != null ) {

                    temperatureText = UnitConverter.formatSigned(UnitConverter.toFahrenheit(currentWeather.temp, temperatureUnits), temperatureUnits);
                    iconName = currentWeather.getDayNightIcon(true, weatherData.isDayAt(timeOffset));

                    // With precipitation and a non-mist icon, a mist bitmap is drawn in a separate
                    // overlay view. createRemoteViews1x1 later checks whether that view has a
                    // drawable to decide its visibility.
                    if(currentWeather.hasPrecipitation() && !currentWeather.getIcon(true).equals("mist")) {
                        ImageView imvMist = (ImageView)rootLayout.findViewById(R.id.imvMistIcon);
                        imvMist.setImageBitmap(SvgBitmapCache.getInstance(context).getWeatherBitmap( "mist", itemSize ));
                    }
                }
            }
        }

        switch (state) {
            case 1:
                tvLocationName.setText(R.string.update_widget);
                break;
            case 2:
                tvLocationName.setText(R.string.widget_updated);
                break;
            default:
                tvLocationName.setText(locationName);
                break;
        }
        tvTemperature.setText(temperatureText);
        tvTemperatureMin.setText(temperatureMinText);
        imvIcon.setImageBitmap(SvgBitmapCache.getInstance(context).getSquareBitmap( iconName, itemSize, 0 ));

        ImageView imvUpdate = (ImageView)rootLayout.findViewById(R.id.imvUpdateWidget);
        ProgressBar pbProgress = (ProgressBar)rootLayout.findViewById(R.id.pbProgressLoad);

        // While updating (state 1) the refresh button is made invisible rather than gone, so the
        // progress bar takes its place without shifting the layout.
        boolean updating = state == 1;
        imvUpdate.setVisibility(updating ? View.INVISIBLE : View.VISIBLE);
        pbProgress.setVisibility(updating ? View.VISIBLE : View.INVISIBLE);

        int resource = Color.red(backgroundColor) == 255 ?  R.drawable.ic_settings_black : R.drawable.ic_settings_white;
        ((ImageView)rootLayout.findViewById(R.id.imvSettingsIcon)).setImageResource(resource);

        resource = Color.red(backgroundColor) == 255 ?  R.drawable.ic_refresh_black : R.drawable.ic_refresh_white;
        ((ImageView)rootLayout.findViewById(R.id.imvUpdateWidget)).setImageResource(resource);

        return rootLayout;
    }

    /**
     * Builds the 4x1 widget with current conditions on one side and three upcoming forecast slots
     * on the other. The slots are the next three days, or the next three hourly entries, and are
     * filled into arrays first, then written to the numbered slot views.
     */
    private View buildFactForecastView(boolean dailyForecast) {

        ViewGroup rootLayout = (ViewGroup)View.inflate(context, dailyForecast ? R.layout.widget_fact_and_forecast_4x1_daily : R.layout.widget_fact_and_forecast_4x1_hourly, null);

        computeItemSize();

        applyBackground((ImageView)rootLayout.findViewById(R.id.imvBackground));

        View separator = rootLayout.findViewById(R.id.flSeparator);
        // The separator uses textColor at 25% alpha.
        separator.setBackgroundColor(AppUtils.colorWithAlpha(textColor, 0.25f));

        // Local half-alpha colour for the location line and the daily minimum temperatures.
        int textColor = AppUtils.colorWithAlpha(this.textColor, 0.5f);
        ImageView imvFactImage = (ImageView)rootLayout.findViewById(R.id.imvFactImage);
        TextView tvFactTemperature = (TextView)rootLayout.findViewById(R.id.tvFactTemperature);
        TextView tvFactWindDescription = (TextView)rootLayout.findViewById(R.id.tvFactWindDescription);
        TextView tvLocationName = (TextView)rootLayout.findViewById(R.id.tvLocationName);

        long timeOffset = Settings2.instance.ntpOffset;

        String factTemperature = "";
        String windDescr = "";
        String iconName = "nodata";
        String locationName = "";
        int temperatureUnits = Settings2.instance.temperatureUnit;

        if ( weatherData != null ) {

            locationName = this.locationName;

            if(locationName.isEmpty()) {
                locationName = weatherData.locationName;
            }

            CurrentWeather currentWeather = weatherData.getWeatherAt( timeOffset );
            if ( currentWeather != null ) {

                factTemperature = UnitConverter.formatSigned(UnitConverter.toFahrenheit(currentWeather.temp, temperatureUnits), temperatureUnits);
                windDescr = getWindDescription(currentWeather.windSpeed, currentWeather.windDirection);
                iconName = currentWeather.getDayNightIcon(true, weatherData.isDayAt(timeOffset));

                if(currentWeather.hasPrecipitation() && !currentWeather.getIcon(true).equals("mist")) {
                    ImageView imvMist = (ImageView)rootLayout.findViewById(R.id.imvMistImage);
                    imvMist.setImageBitmap(SvgBitmapCache.getInstance(context).getWeatherBitmap("mist", itemSize));
                }
            }
        }

        tvFactTemperature.setText(factTemperature);
        tvFactTemperature.setTextColor(this.textColor);

        tvFactWindDescription.setText(windDescr);
        tvFactWindDescription.setTextColor(this.textColor);

        switch (state) {
            case 1:
                tvLocationName.setText(R.string.update_widget);
                break;
            case 2:
                tvLocationName.setText(R.string.widget_updated);
                break;
            default:
                tvLocationName.setText(locationName);
                break;
        }
        tvLocationName.setTextColor(textColor);

        imvFactImage.setImageBitmap(SvgBitmapCache.getInstance(context).getSquareBitmap( iconName, itemSize, 0 ));

        ImageView imvUpdate = (ImageView)rootLayout.findViewById(R.id.imvUpdateWidget);
        ProgressBar pbProgress = (ProgressBar)rootLayout.findViewById(R.id.pbProgressLoad);

        boolean updating = state == 1;
        imvUpdate.setVisibility(updating ? View.INVISIBLE : View.VISIBLE);
        pbProgress.setVisibility(updating ? View.VISIBLE : View.INVISIBLE);

        // Three slots, indexed 0–2. Slots with no matching forecast keep null texts and the
        // "nodata" icon; their time head colours default to textColor.
        String[] temperature1 = new String[3];
        String[] temperature2 = new String[3];
        String[] forecastTimeHead = new String[3];
        String[] forecastTimeSeparator = new String[3];
        int[] forecastTimeTextColor = new int[] { this.textColor, this.textColor, this.textColor };
        String[] imageIconNames = new String[] { "nodata", "nodata", "nodata" };

        // hourFormat true uses the format_24_hour resource, otherwise "h:mm".
        SimpleDateFormat sdf = new SimpleDateFormat(Settings2.instance.hourFormat
                ? context.getString(R.string.format_24_hour) : "h:mm",
                Locale.getDefault());

        // The GMT zone means validDate is printed as its UTC wall time with no device-zone shift.
        // Date symbols come from Locale("us") instead of the default locale.
        sdf.setTimeZone( TimeZone.getTimeZone("GMT"));
        DateFormatSymbols dfs = DateFormatSymbols.getInstance( new Locale("us") );
        sdf.setDateFormatSymbols(dfs);

        // An empty pattern in 24-hour mode makes this formatter return "", so no AM/PM text is
        // shown.
        SimpleDateFormat sdfAmPm = new SimpleDateFormat(Settings2.instance.hourFormat ? "" : "a",
                Locale.getDefault());
        sdfAmPm.setTimeZone( TimeZone.getTimeZone("GMT"));
        dfs = DateFormatSymbols.getInstance( new Locale("us") );
        sdfAmPm.setDateFormatSymbols(dfs);
        if ( weatherData != null ) {

            // Same target time rule as the other builders: the location's local calendar, or a
            // copy of this.time.
            Calendar target = this.time == null ? weatherData.getLocalCalendar(timeOffset) : Calendar.getInstance();
            if(this.time != null) {
                target.setTimeInMillis(this.time.getTimeInMillis());
            }

            int i = 0;
            // The daily slots use a strict > against today's midnight, unlike populateLayout's >=,
            // so an entry dated exactly at the start of today is skipped.
            if ( dailyForecast ) {

                if( weatherData.getDailyForecast() != null ) {

                    target.set(Calendar.HOUR_OF_DAY, 0);
                    target.set(Calendar.MINUTE, 0);
                    target.set(Calendar.SECOND, 0);
                    target.set(Calendar.MILLISECOND, 0);

                    for ( DailyForecast day  :  weatherData.getDailyForecast() ) {

                        if(day == null || day.date == null) {
                            continue;
                        }

                        {
                            if (day.date.getTime() > target.getTime().getTime()) {

                                Calendar dayCalendar = Calendar.getInstance();
                                dayCalendar.setTimeInMillis(day.date.getTime());

                                // day_of_week_short is indexed by DAY_OF_WEEK − 1, so Sunday (1)
                                // maps to index 0. The head reads, for example, "<short day>, 14".
                                int dayNumberWeek = dayCalendar.get(Calendar.DAY_OF_WEEK);
                                temperature1[i] = UnitConverter.formatSigned(UnitConverter.toFahrenheit(day.tempMin, temperatureUnits), temperatureUnits) + "\u2026";
                                temperature2[i] = UnitConverter.formatSigned(UnitConverter.toFahrenheit(day.tempMax, temperatureUnits), temperatureUnits);
                                imageIconNames[i] = day.icon;
                                forecastTimeHead[i] = context.getResources().getStringArray(R.array.day_of_week_short)[dayNumberWeek - 1] + ", "
                                        + dayCalendar.get(Calendar.DAY_OF_MONTH);
                                // Saturday and Sunday heads use the details_holiday_text_color
                                // colour; other days use textColor.
                                forecastTimeTextColor[i] = dayNumberWeek == Calendar.SUNDAY || dayNumberWeek == Calendar.SATURDAY ? ContextCompat.getColor(context, R.color.details_holiday_text_color) : this.textColor;
                                ++i;
                                if (i == 3) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {

                if(weatherData.getHourlyForecast() != null) {

                    // As in populateLayout, the hourly reference is moved 90 minutes back, but
                    // here the entry must be strictly later than it.
                    target.add(Calendar.MINUTE, -90);

                    for ( CurrentWeather currentWeather :  weatherData.getHourlyForecast() ) {

                        if(currentWeather == null || currentWeather.validDate == null) {
                            continue;
                        }
                        {
                            if ( currentWeather.validDate.getTime() > target.getTime().getTime()) {

                                temperature1[i] = UnitConverter.formatSigned(UnitConverter.toFahrenheit(currentWeather.temp, temperatureUnits), temperatureUnits);
                                // In 12-hour mode whole hours drop ":00", so "3:00" becomes "3"
                                // while "3:30" stays. The AM/PM part goes to the separate
                                // separator view.
                                forecastTimeHead[i] = !Settings2.instance.hourFormat ? sdf.format( currentWeather.validDate).replace(":00", "") : sdf.format( currentWeather.validDate);
                                forecastTimeSeparator[i] = sdfAmPm.format( currentWeather.validDate);
                                imageIconNames[i] = currentWeather.getIcon();
                                forecastTimeTextColor[i] = this.textColor;
                                ++i;
                                if (i == 3) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        TextView tvTemperature1 = null;
        TextView tvTemperature2 = null;

        TextView tvForecastTimeHead = null;
        TextView tvForecastTimeSeparator = null;

        ImageView imvWeatherIcon = null;

        // Writes slot i of the arrays into the i-th set of views. The max view exists only in the
        // daily layout, and the AM/PM view is looked up per layout and may be absent.
        for ( int i = 0; i < 3; ++i ) {

            switch ( i ) {
                case 0:

                    if ( dailyForecast ) {
                        tvTemperature1 = (TextView)rootLayout.findViewById(R.id.tvTemperatureMin1);
                        tvTemperature2 = (TextView)rootLayout.findViewById(R.id.tvTemperatureMax1);
                    } else {
                        tvTemperature1 = (TextView)rootLayout.findViewById(R.id.tvTemperature1);
                    }

                    tvForecastTimeHead = (TextView)rootLayout.findViewById(R.id.tvTime1);
                    tvForecastTimeSeparator = (TextView)rootLayout.findViewById(R.id.tvTimeAmPm1);

                    imvWeatherIcon = (ImageView)rootLayout.findViewById(R.id.imvWeatherIcon1);

                    break;
                case 1:
                    if ( dailyForecast ) {
                        tvTemperature1 = (TextView)rootLayout.findViewById(R.id.tvTemperatureMin2);
                        tvTemperature2 = (TextView)rootLayout.findViewById(R.id.tvTemperatureMax2);
                    } else {
                        tvTemperature1 = (TextView)rootLayout.findViewById(R.id.tvTemperature2);
                    }

                    tvForecastTimeHead = (TextView)rootLayout.findViewById(R.id.tvTime2);
                    tvForecastTimeSeparator = (TextView)rootLayout.findViewById(R.id.tvTimeAmPm2);

                    imvWeatherIcon = (ImageView)rootLayout.findViewById(R.id.imvWeatherIcon2);
                    break;
                case 2:
                    if ( dailyForecast ) {
                        tvTemperature1 = (TextView)rootLayout.findViewById(R.id.tvTemperatureMin3);
                        tvTemperature2 = (TextView)rootLayout.findViewById(R.id.tvTemperatureMax3);
                    } else {
                        tvTemperature1 = (TextView)rootLayout.findViewById(R.id.tvTemperature3);
                    }

                    tvForecastTimeHead = (TextView)rootLayout.findViewById(R.id.tvTime3);
                    tvForecastTimeSeparator = (TextView)rootLayout.findViewById(R.id.tvTimeAmPm3);

                    imvWeatherIcon = (ImageView)rootLayout.findViewById(R.id.imvWeatherIcon3);
                    break;
            }

            if(dailyForecast) {
                tvTemperature1.setText(temperature1[i]);
                tvTemperature2.setText(temperature2[i]);
            } else {
                tvTemperature1.setText(temperature1[i]);
            }

            tvForecastTimeHead.setText(forecastTimeHead[i]);

            if(tvForecastTimeSeparator != null) {
                tvForecastTimeSeparator.setText(forecastTimeSeparator[i]);
                tvForecastTimeSeparator.setTextColor(this.textColor);
            }
            imvWeatherIcon.setImageBitmap(SvgBitmapCache.getInstance(context).getSquareBitmap(imageIconNames[i], itemSize, 0));

            // Daily minimums use the half-alpha local colour, and maximums use the full textColor.
            if(dailyForecast) {
                tvTemperature1.setTextColor(textColor);
                tvTemperature2.setTextColor(this.textColor);
            } else {
                tvTemperature1.setTextColor(this.textColor);
            }
            tvForecastTimeHead.setTextColor(forecastTimeTextColor[i]);
        }

        int resource = Color.red(backgroundColor) == 255 ?  R.drawable.ic_settings_black : R.drawable.ic_settings_white;
        ((ImageView)rootLayout.findViewById(R.id.imvSettingsIcon)).setImageResource(resource);

        resource = Color.red(backgroundColor) == 255 ?  R.drawable.ic_refresh_black : R.drawable.ic_refresh_white;
        ((ImageView)rootLayout.findViewById(R.id.imvUpdateWidget)).setImageResource(resource);

        return rootLayout;
    }

    /**
     * Builds the 2x1 widget with the location or status line, wind line and icon. The daily layout
     * adds a date label and min/max; the hourly layout adds the current temperature and a mist
     * overlay.
     */
    private View build2x1View(boolean dailyLayout) {

        ViewGroup rootLayout = (ViewGroup)View.inflate(context, dailyLayout ? R.layout.widget_fact_2x1_daily : R.layout.widget_fact_2x1_hourly, null);

        TextView tvLocationName = (TextView)rootLayout.findViewById(R.id.tvLocationName);
        TextView tvWindDescription = (TextView)rootLayout.findViewById(R.id.tvWindDescription);
        ImageView imvWeatherBitmap = (ImageView) rootLayout.findViewById(R.id.imvWeatherIcon);

        applyBackground((ImageView) rootLayout.findViewById(R.id.imvBackground));
        // Local half-alpha colour for the location line and the daily minimum.
        int textColor = AppUtils.colorWithAlpha(this.textColor, 0.5f);
        tvLocationName.setTextColor(textColor);
        tvWindDescription.setTextColor(this.textColor);

        String windDescription = "";
        String iconName = "nodata";
        String locationName = "";
        String minTemperature = "";
        String maxTemperature = "";
        String currentTemperature = "";
        String currentTime = "";

        computeItemSize();

        int windSpeed;
        int windDirection;

        long timeOffset = Settings2.instance.ntpOffset;

        if ( weatherData != null ) {

            locationName = this.locationName;

            if(locationName.isEmpty()) {
                locationName = weatherData.locationName;
            }

            int temperatureUnits = Settings2.instance.temperatureUnit;
            // Daily mode picks the entry by day-of-year only, exactly as build1x1View does.
            if ( dailyLayout ) {

                // time is reused as a scratch calendar for each forecast entry's date.
                Calendar time = Calendar.getInstance();
                Calendar target;
                if (this.time == null) {
                    target = weatherData.getLocalCalendar(timeOffset);
                } else {
                    target = Calendar.getInstance();
                    target.setTimeInMillis(this.time.getTimeInMillis());
                }
                DailyForecast dayForecast = null;
                if( weatherData.getDailyForecast() != null ) {

                    for ( DailyForecast day  :  weatherData.getDailyForecast() ) {
                        if(day == null || day.date == null) {
                            continue;
                        }
                        time.setTime(day.date);
                        if ( time.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR) ) {
                            dayForecast = day;
                            break;
                        }
                    }
                }

                if ( dayForecast != null ) {
                    minTemperature = UnitConverter.formatSigned(UnitConverter.toFahrenheit(dayForecast.tempMin, temperatureUnits), temperatureUnits) + "\u2026";
                    maxTemperature = UnitConverter.formatSigned(UnitConverter.toFahrenheit(dayForecast.tempMax, temperatureUnits), temperatureUnits);
                    iconName = dayForecast.icon;
                    windSpeed = dayForecast.windSpeed;
                    windDirection = dayForecast.windDirection;
                    // The daily wind line uses the short template, with no separate calm variant
                    // for direction 0. Zero speed still gives wind_direction[0].
                    windDescription = windSpeed == 0 ?
                            context.getResources().getStringArray(R.array.wind_direction)[0] :
                            context
                                    .getResources().getString(R.string.format_widget_short_wind_descr)
                                    .replace("@speed@", String.valueOf(UnitConverter.scaleSpeed(windSpeed, Settings2.instance.windSpeedUnit)))
                                    .replace("@speedunit@", WindUnitFormatter.getWindUnit(context, windSpeed, Settings2.instance.windSpeedUnit))
                                    .replace("@direction@", context.getResources().getStringArray(R.array.wind_direction)[windDirection]);

                    Calendar dayCalendar = Calendar.getInstance();
                    dayCalendar.setTimeInMillis(dayForecast.date.getTime());

                    int dayNumberWeek = dayCalendar.get(Calendar.DAY_OF_WEEK);
                    // Date label in the form "<short weekday>, <day of month> <short month, lower
                    // case>", for example "<day>, 5 <month>". months_short is indexed by the
                    // 0-based Calendar.MONTH.
                    currentTime = context.getResources().getStringArray(R.array.day_of_week_short)[dayNumberWeek - 1] + ", "
                            + dayCalendar.get(Calendar.DAY_OF_MONTH) + " "
                            + context.getResources().getStringArray(R.array.months_short)[dayCalendar.get(Calendar.MONTH)].toLowerCase();
                }
            } else {
                CurrentWeather currentWeather = weatherData.getWeatherAt( timeOffset );
                if ( currentWeather != null ) {

                    // Hourly mode shows the conditions at the ntpOffset moment, using
                    // getWindDescription and the day/night icon.
                    currentTemperature = UnitConverter.formatSigned(UnitConverter.toFahrenheit(currentWeather.temp, temperatureUnits), temperatureUnits);
                    windSpeed = currentWeather.windSpeed;
                    windDirection = currentWeather.windDirection;
                    windDescription = getWindDescription(windSpeed, windDirection);
                    iconName = currentWeather.getDayNightIcon(true, weatherData.isDayAt(timeOffset));

                    if(currentWeather.hasPrecipitation() && !currentWeather.getIcon(true).equals("mist")) {
                        ImageView imvMist = (ImageView)rootLayout.findViewById(R.id.imvMistIcon);
                        imvMist.setImageBitmap(SvgBitmapCache.getInstance(context).getWeatherBitmap( "mist", itemSize ));
                    }
                }
            }
        }

        // Each layout has its own temperature views, so only the set that exists in the inflated
        // layout is filled.
        if ( dailyLayout ) {

            TextView tvTime = (TextView)rootLayout.findViewById(R.id.tvTime);
            tvTime.setTextColor(this.textColor);
            tvTime.setText(currentTime);

            TextView tvTempMin = (TextView)rootLayout.findViewById(R.id.tvTempMin);
            TextView tvTempMax = (TextView)rootLayout.findViewById(R.id.tvTempMax);

            tvTempMin.setTextColor(textColor);
            tvTempMax.setTextColor(this.textColor);

            tvTempMin.setText(minTemperature);
            tvTempMax.setText(maxTemperature);
        } else {
            TextView tvTemperature = (TextView)rootLayout.findViewById(R.id.tvTemperature);
            tvTemperature.setTextColor(this.textColor);
            tvTemperature.setText(currentTemperature);
        }

        switch (state) {
            case 1:
                tvLocationName.setText(R.string.update_widget);
                break;
            case 2:
                tvLocationName.setText(R.string.widget_updated);
                break;
            default:
                tvLocationName.setText(locationName);
                break;
        }
        tvWindDescription.setText(windDescription);

        imvWeatherBitmap.setImageBitmap(SvgBitmapCache.getInstance(context).getSquareBitmap( iconName, itemSize, 0 ));

        ImageView imvUpdate = (ImageView)rootLayout.findViewById(R.id.imvUpdateWidget);
        ProgressBar pbProgress = (ProgressBar)rootLayout.findViewById(R.id.pbProgressLoad);

        boolean updating = state == 1;
        imvUpdate.setVisibility(updating ? View.INVISIBLE : View.VISIBLE);
        pbProgress.setVisibility(updating ? View.VISIBLE : View.INVISIBLE);

        int resource = Color.red(backgroundColor) == 255 ?  R.drawable.ic_settings_black : R.drawable.ic_settings_white;
        ((ImageView)rootLayout.findViewById(R.id.imvSettingsIcon)).setImageResource(resource);

        resource = Color.red(backgroundColor) == 255 ?  R.drawable.ic_refresh_black : R.drawable.ic_refresh_white;
        ((ImageView)rootLayout.findViewById(R.id.imvUpdateWidget)).setImageResource(resource);

        return rootLayout;
    }

    /**
     * Returns the View tree for widgetType. Types 8 and 9 share the histogram builder with 0 and
     * 1, and differ only inside populateLayout. Any other code returns null.
     */
    public final View getView() {

        View result = null;

        switch( this.widgetType ) {
            case 8:
            case 0:
                result = buildGraphView(false);
                break;
            case 9:
            case 1:
                result = buildGraphView(true);
                break;
            case 2:
                result = build1x1View(false);
                break;
            case 3:
                result = build1x1View(true);
                break;
            case 4:
                result = buildFactForecastView(false);
                break;
            case 5:
                result = buildFactForecastView(true);
                break;
            case 6:
                result = build2x1View(false);
                break;
            case 7:
                result = build2x1View(true);
                break;
        }

        return result;
    }

    /**
     * Produces RemoteViews for a histogram widget by rendering buildGraphView offscreen and
     * sending the result as bitmaps. When a clock was added, the clock area is captured separately
     * and tapping it launches a clock app. When there is no clock and the content is taller than
     * the widget, width is scaled up and the view rebuilt before the data area is captured.
     */
    public final RemoteViews createRemoteViews(boolean dailyForecast) {

        View rootLayout = buildGraphView(dailyForecast);

        RemoteViews views = null;

        Point oSize = new Point(width, height);
        Bitmap bitmap;

        // Running total of bytes in the captured bitmaps, used for the size cap below. An
        // exception while reading it just leaves that bitmap uncounted.
        int allocationByteCount = 0;

        // llTimeArea exists only when buildGraphView inserted a clock, which selects the base
        // layout that has a separate clock image.
        if (rootLayout.findViewById(R.id.llTimeArea) != null) {

            views = new RemoteViews(context.getPackageName(), R.layout.widget_base_with_clock);

            bitmap = AppUtils.captureView(rootLayout, R.id.llTimeArea, oSize);
            try {
                allocationByteCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
            } catch (Exception e) {
            }
            views.setImageViewBitmap(R.id.imvClock, bitmap);

            // The clock app comes from this widget's preferences. When none is set,
            // AppUtils.findClockPackage picks one, and the tap action is attached only when a
            // launch intent exists for that package.
            WidgetPreferences widgetPreferences = new WidgetPreferences(context, widgetId);
            String clockAppPackageName = widgetPreferences.getClockApplication();

            if (clockAppPackageName.isEmpty()) {
                clockAppPackageName = AppUtils.findClockPackage(context);
            }
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(clockAppPackageName);
            if (launchIntent != null) {
                views.setOnClickPendingIntent(R.id.imvClock, PendingIntent.getActivity(context, 0, launchIntent, 0));
            }

        } else {

            views = new RemoteViews(context.getPackageName(), R.layout.widget_base);
            // The location line is hidden while the container size is taken and shown again
            // afterwards, so the check uses the size without that line.
            rootLayout.findViewById(R.id.tvLocationName).setVisibility(View.GONE);
            Point containerSize = AppUtils.getContainerSize(rootLayout);
            rootLayout.findViewById(R.id.tvLocationName).setVisibility(View.VISIBLE);

            // When the content is taller than the widget, width grows by the same ratio and the
            // view is rebuilt. For example, content 500 against height 400 gives k = 1.25, so
            // width 600 becomes 750. The width field itself is changed, and itemSize is not
            // recomputed.
            if (containerSize.y > height) {
                float k = (float) containerSize.y / (float) height;
                width = (int) (width * k);
                oSize = new Point(width, height);
                rootLayout = buildGraphView(dailyForecast);
            }
        }

        // The data area is captured at oSize, which is the possibly widened size from above.
        bitmap = AppUtils.captureView(rootLayout, R.id.flDataContainer, oSize);
        try {
            allocationByteCount += Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        } catch (Exception e) {
        }

        // Byte cap of 1.5 screens at 4 bytes per pixel. For example, 1080 × 1920 × 4 × 1.5 =
        // 12,441,600 bytes.
        float nMaxSize = context.getResources().getDisplayMetrics().widthPixels * context.getResources().getDisplayMetrics().heightPixels * 4 * 1.5f;

        // Both sides are scaled by k = cap / total, so the memory shrinks by k². For example, a
        // total of twice the cap gives k = 0.5 and a quarter of the pixels. The clock bitmap
        // counts towards the total but is not scaled.
        if (allocationByteCount >= nMaxSize) {
            float k = nMaxSize / allocationByteCount;
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (k * bitmap.getWidth()), (int) (k * bitmap.getHeight()), false);
        }

        views.setImageViewBitmap(R.id.imvData, bitmap);

        // The icons were set from drawable resources in buildGraphView, so their drawables are
        // BitmapDrawables whose bitmaps can be passed to the RemoteViews.
        views.setImageViewBitmap(R.id.imvSettingsIcon, ( (BitmapDrawable) ((ImageView)rootLayout.findViewById(R.id.imvSettingsIcon)).getDrawable()).getBitmap());
        views.setImageViewBitmap(R.id.imvUpdateWidget, ( (BitmapDrawable) ((ImageView)rootLayout.findViewById(R.id.imvUpdateWidget)).getDrawable()).getBitmap() );
        // Tapping the data image opens the main activity, the settings frame opens widget
        // settings, and the update view starts the refresh service.
        views.setOnClickPendingIntent(R.id.imvData, createMainIntent());

        views.setOnClickPendingIntent(R.id.flShowSettings, createSettingsIntent());

        views.setOnClickPendingIntent(R.id.vUpdateWidget, createUpdateIntent());

        return views;
    }

    /**
     * Stores the widget size in pixels and returns this for chaining. It must come before any
     * build call, since measuring, column counts and item sizes read these values.
     */
    public final WidgetBuilder setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Builds the 1x1 View tree, then copies its texts, text colours, icon bitmaps and button
     * visibility into a RemoteViews using the same layout resource.
     */
    public final RemoteViews createRemoteViews1x1(boolean dailyForecast) {

        View rootLayout = build1x1View(dailyForecast);

        if(rootLayout == null) return null;

        TextView tvTemperature = (TextView)rootLayout.findViewById(R.id.tvTemperature);
        TextView tvTemperatureMin = (TextView)rootLayout.findViewById(R.id.tvTemperatureMin);
        TextView tvLocationName = (TextView)rootLayout.findViewById(R.id.tvLocationName);
        ImageView imvWeatherIcon = (ImageView)rootLayout.findViewById(R.id.imvWeatherIcon);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_icon_1x1);
        views.setTextViewText(R.id.tvTemperature, tvTemperature.getText());
        views.setTextViewText(R.id.tvTemperatureMin, tvTemperatureMin.getText());
        views.setTextViewText(R.id.tvLocationName, tvLocationName.getText());

        // The colours are read back from the built views, so the half-alpha secondary colour
        // decided in build1x1View carries over.
        views.setTextColor(R.id.tvLocationName, tvLocationName.getCurrentTextColor());
        views.setTextColor(R.id.tvTemperature, tvTemperature.getCurrentTextColor());
        views.setTextColor(R.id.tvTemperatureMin, tvTemperatureMin.getCurrentTextColor());

        views.setImageViewBitmap(R.id.imvWeatherIcon, ((BitmapDrawable)imvWeatherIcon.getDrawable()).getBitmap());

        // Only the hourly layout can get a mist overlay. Its visibility follows whether
        // build1x1View set a drawable on the overlay view.
        if(!dailyForecast) {
            ImageView imvMistDrawable = (ImageView) rootLayout.findViewById(R.id.imvMistIcon);
            Drawable mist = imvMistDrawable.getDrawable();
            if(mist != null) {
                views.setImageViewBitmap(R.id.imvMistIcon, ( (BitmapDrawable)imvMistDrawable.getDrawable()).getBitmap());
                views.setViewVisibility(R.id.imvMistIcon, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.imvMistIcon, View.INVISIBLE);
            }
        }

        // Copying the visibility carries the updating state across, with the refresh button
        // invisible and the progress bar visible when state is 1.
        views.setViewVisibility(R.id.imvUpdateWidget, rootLayout.findViewById(R.id.imvUpdateWidget).getVisibility());
        views.setViewVisibility(R.id.pbProgressLoad, rootLayout.findViewById(R.id.pbProgressLoad).getVisibility());

        // The background is applied directly to the RemoteViews, because the background image set
        // on the offscreen view is not copied.
        applyBackgroundToViews(views);

        views.setImageViewBitmap(R.id.imvSettingsIcon, ( (BitmapDrawable) ((ImageView)rootLayout.findViewById(R.id.imvSettingsIcon)).getDrawable()).getBitmap());
        views.setImageViewBitmap(R.id.imvUpdateWidget, ( (BitmapDrawable) ((ImageView)rootLayout.findViewById(R.id.imvUpdateWidget)).getDrawable()).getBitmap() );

        views.setOnClickPendingIntent(R.id.rlMainContent, createMainIntent());

        views.setOnClickPendingIntent(R.id.flShowSettings, createSettingsIntent());

        views.setOnClickPendingIntent(R.id.vUpdateWidget, createUpdateIntent());

        return views;
    }

    /**
     * Builds the 4x1 fact-and-forecast widget as RemoteViews. It inflates the same layout, applies
     * the background and separator colour directly, then copies every text, colour, icon bitmap
     * and visibility from the tree made by buildFactForecastView.
     */
    public final RemoteViews createRemoteFactForecastViews(boolean dailyForecast) {

        RemoteViews views = new RemoteViews(context.getPackageName(), dailyForecast ? R.layout.widget_fact_and_forecast_4x1_daily : R.layout.widget_fact_and_forecast_4x1_hourly);
        applyBackgroundToViews(views);

        // The separator colour is set here directly, with the same 25% alpha that
        // buildFactForecastView uses on its own view.
        views.setInt(R.id.flSeparator, "setBackgroundColor", AppUtils.colorWithAlpha(textColor, 0.25f));

        View rootLayout = buildFactForecastView(dailyForecast);

        views.setTextViewText(R.id.tvFactTemperature, ((TextView)rootLayout.findViewById(R.id.tvFactTemperature)).getText());
        views.setTextViewText(R.id.tvFactWindDescription, ((TextView)rootLayout.findViewById(R.id.tvFactWindDescription)).getText());

        views.setTextColor(R.id.tvFactTemperature, ((TextView)rootLayout.findViewById(R.id.tvFactTemperature)).getCurrentTextColor());
        views.setTextColor(R.id.tvFactWindDescription, ((TextView)rootLayout.findViewById(R.id.tvFactWindDescription)).getCurrentTextColor());


        views.setImageViewBitmap(R.id.imvFactImage, ((BitmapDrawable)((ImageView)rootLayout.findViewById(R.id.imvFactImage)).getDrawable()).getBitmap());

        // The mist overlay is copied only when buildFactForecastView drew one; otherwise it is
        // made invisible.
        ImageView imvMistImage = (ImageView)rootLayout.findViewById(R.id.imvMistImage);
        Drawable mistDrawable = imvMistImage.getDrawable();
        if(mistDrawable != null) {
            views.setImageViewBitmap(R.id.imvMistImage, ((BitmapDrawable) imvMistImage.getDrawable()).getBitmap());
            views.setViewVisibility(R.id.imvMistImage, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.imvMistImage, View.INVISIBLE);
        }

        // The daily layout has min/max pairs per slot and the hourly one has a single temperature
        // plus an AM/PM view per slot. Only the ids of the matching layout are copied.
        if ( dailyForecast ) {

            TextView tvTemperatureMin = (TextView) rootLayout.findViewById(R.id.tvTemperatureMin1);
            views.setTextViewText(R.id.tvTemperatureMin1, tvTemperatureMin.getText());
            views.setTextColor(R.id.tvTemperatureMin1, tvTemperatureMin.getCurrentTextColor());

            TextView tvTemperatureMax = (TextView) rootLayout.findViewById(R.id.tvTemperatureMax1);
            views.setTextViewText(R.id.tvTemperatureMax1, tvTemperatureMax.getText());
            views.setTextColor(R.id.tvTemperatureMax1, tvTemperatureMax.getCurrentTextColor());

            tvTemperatureMin = (TextView) rootLayout.findViewById(R.id.tvTemperatureMin2);
            views.setTextViewText(R.id.tvTemperatureMin2, tvTemperatureMin.getText());
            views.setTextColor(R.id.tvTemperatureMin2, tvTemperatureMin.getCurrentTextColor());

            tvTemperatureMax = (TextView) rootLayout.findViewById(R.id.tvTemperatureMax2);
            views.setTextViewText(R.id.tvTemperatureMax2, tvTemperatureMax.getText());
            views.setTextColor(R.id.tvTemperatureMax2, tvTemperatureMax.getCurrentTextColor());

            tvTemperatureMin = (TextView) rootLayout.findViewById(R.id.tvTemperatureMin3);
            views.setTextViewText(R.id.tvTemperatureMin3, tvTemperatureMin.getText());
            views.setTextColor(R.id.tvTemperatureMin3, tvTemperatureMin.getCurrentTextColor());

            tvTemperatureMax = (TextView) rootLayout.findViewById(R.id.tvTemperatureMax3);
            views.setTextViewText(R.id.tvTemperatureMax3, tvTemperatureMax.getText());
            views.setTextColor(R.id.tvTemperatureMax3, tvTemperatureMax.getCurrentTextColor());

        } else {

            TextView tvTemperature = (TextView) rootLayout.findViewById(R.id.tvTemperature1);
            views.setTextViewText(R.id.tvTemperature1, tvTemperature.getText());
            views.setTextColor(R.id.tvTemperature1, tvTemperature.getCurrentTextColor());

            TextView tvTimeAmPm = (TextView) rootLayout.findViewById(R.id.tvTimeAmPm1);
            views.setTextViewText(R.id.tvTimeAmPm1, tvTimeAmPm.getText());
            views.setTextColor(R.id.tvTimeAmPm1, tvTimeAmPm.getCurrentTextColor());

            tvTemperature = (TextView) rootLayout.findViewById(R.id.tvTemperature2);
            views.setTextViewText(R.id.tvTemperature2, tvTemperature.getText());
            views.setTextColor(R.id.tvTemperature2, tvTemperature.getCurrentTextColor());

            tvTimeAmPm = (TextView) rootLayout.findViewById(R.id.tvTimeAmPm2);
            views.setTextViewText(R.id.tvTimeAmPm2, tvTimeAmPm.getText());
            views.setTextColor(R.id.tvTimeAmPm2, tvTimeAmPm.getCurrentTextColor());

            tvTemperature = (TextView) rootLayout.findViewById(R.id.tvTemperature3);
            views.setTextViewText(R.id.tvTemperature3, tvTemperature.getText());
            views.setTextColor(R.id.tvTemperature3, tvTemperature.getCurrentTextColor());

            tvTimeAmPm = (TextView) rootLayout.findViewById(R.id.tvTimeAmPm3);
            views.setTextViewText(R.id.tvTimeAmPm3, tvTimeAmPm.getText());
            views.setTextColor(R.id.tvTimeAmPm3, tvTimeAmPm.getCurrentTextColor());
        }

        // The time heads exist in both layouts. Their colours carry the weekend colouring chosen
        // for daily slots.
        TextView tvTime = (TextView)rootLayout.findViewById(R.id.tvTime1);
        views.setTextViewText(R.id.tvTime1, tvTime.getText());
        views.setTextColor(R.id.tvTime1, tvTime.getCurrentTextColor());

        tvTime = (TextView)rootLayout.findViewById(R.id.tvTime2);
        views.setTextViewText(R.id.tvTime2, tvTime.getText());
        views.setTextColor(R.id.tvTime2, tvTime.getCurrentTextColor());

        tvTime = (TextView)rootLayout.findViewById(R.id.tvTime3);
        views.setTextViewText(R.id.tvTime3, tvTime.getText());
        views.setTextColor(R.id.tvTime3, tvTime.getCurrentTextColor());

        views.setImageViewBitmap(R.id.imvWeatherIcon1, ((BitmapDrawable)((ImageView)rootLayout.findViewById(R.id.imvWeatherIcon1)).getDrawable()).getBitmap());
        views.setImageViewBitmap(R.id.imvWeatherIcon2, ((BitmapDrawable)((ImageView)rootLayout.findViewById(R.id.imvWeatherIcon2)).getDrawable()).getBitmap());
        views.setImageViewBitmap(R.id.imvWeatherIcon3, ((BitmapDrawable)((ImageView)rootLayout.findViewById(R.id.imvWeatherIcon3)).getDrawable()).getBitmap());

        views.setTextViewText(R.id.tvLocationName, ((TextView)rootLayout.findViewById(R.id.tvLocationName)).getText());
        views.setTextColor(R.id.tvLocationName, ((TextView)rootLayout.findViewById(R.id.tvLocationName)).getCurrentTextColor());

        // Button visibility mirrors the updating state computed in buildFactForecastView.
        views.setViewVisibility(R.id.imvUpdateWidget, rootLayout.findViewById(R.id.imvUpdateWidget).getVisibility());
        views.setViewVisibility(R.id.pbProgressLoad, rootLayout.findViewById(R.id.pbProgressLoad).getVisibility());

        views.setImageViewBitmap(R.id.imvSettingsIcon, ( (BitmapDrawable) ((ImageView)rootLayout.findViewById(R.id.imvSettingsIcon)).getDrawable()).getBitmap());
        views.setImageViewBitmap(R.id.imvUpdateWidget, ( (BitmapDrawable) ((ImageView)rootLayout.findViewById(R.id.imvUpdateWidget)).getDrawable()).getBitmap() );

        // In this layout the main tap target is llMainContent, while the settings and update
        // targets match the other widgets.
        views.setOnClickPendingIntent(R.id.llMainContent, createMainIntent());
        views.setOnClickPendingIntent(R.id.flShowSettings, createSettingsIntent());
        views.setOnClickPendingIntent(R.id.vUpdateWidget, createUpdateIntent());

        return views;
    }

    /**
     * Builds the 2x1 widget as RemoteViews by copying texts, colours, the icon and visibility from
     * build2x1View's tree into the matching daily or hourly layout.
     */
    public final RemoteViews createRemote2x1Views(boolean dailyForecast) {

        View rootLayout = build2x1View(dailyForecast);

        if(rootLayout == null) return null;
        TextView tvLocationName = (TextView)rootLayout.findViewById(R.id.tvLocationName);
        TextView tvWindDescription = (TextView)rootLayout.findViewById(R.id.tvWindDescription);
        ImageView imvWeatherIcon = (ImageView)rootLayout.findViewById(R.id.imvWeatherIcon);

        // The RemoteViews layout must be the same daily or hourly resource that build2x1View
        // inflated, since the ids copied below differ between the two.
        RemoteViews views = new RemoteViews(context.getPackageName(), dailyForecast ? R.layout.widget_fact_2x1_daily : R.layout.widget_fact_2x1_hourly);


        // Daily copies the min/max pair, and hourly copies the single current temperature.
        if ( dailyForecast ) {
            TextView tvTempMax = (TextView)rootLayout.findViewById(R.id.tvTempMax);
            TextView tvTempMin = (TextView)rootLayout.findViewById(R.id.tvTempMin);
            views.setTextViewText(R.id.tvTempMin, tvTempMin.getText());
            views.setTextColor(R.id.tvTempMin, tvTempMin.getCurrentTextColor());
            views.setTextViewText(R.id.tvTempMax, tvTempMax.getText());
            views.setTextColor(R.id.tvTempMax, tvTempMax.getCurrentTextColor());
        } else {
            TextView tvTemperature = (TextView)rootLayout.findViewById(R.id.tvTemperature);
            views.setTextViewText(R.id.tvTemperature, tvTemperature.getText());
            views.setTextColor(R.id.tvTemperature, tvTemperature.getCurrentTextColor());
        }

        views.setTextViewText(R.id.tvLocationName, tvLocationName.getText());
        views.setTextViewText(R.id.tvWindDescription, tvWindDescription.getText());

        views.setTextColor(R.id.tvLocationName, tvLocationName.getCurrentTextColor());
        views.setTextColor(R.id.tvWindDescription, tvWindDescription.getCurrentTextColor());

        views.setImageViewBitmap(R.id.imvWeatherIcon, ((BitmapDrawable)imvWeatherIcon.getDrawable()).getBitmap());

        // Hourly copies the mist overlay when one was drawn; daily copies the date label instead.
        if(!dailyForecast) {
            ImageView imvMistDrawable = (ImageView) rootLayout.findViewById(R.id.imvMistIcon);
            Drawable mist = imvMistDrawable.getDrawable();
            if(mist != null) {
                views.setImageViewBitmap(R.id.imvMistIcon, ( (BitmapDrawable)imvMistDrawable.getDrawable()).getBitmap());
                views.setViewVisibility(R.id.imvMistIcon, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.imvMistIcon, View.INVISIBLE);
            }
        } else {
            TextView tvTime = (TextView)rootLayout.findViewById(R.id.tvTime);
            views.setTextViewText(R.id.tvTime, tvTime.getText());
            views.setTextColor(R.id.tvTime, tvTime.getCurrentTextColor());
        }

        // Visibility is copied from the built views, so the updating state shows the progress bar
        // in place of the refresh button.
        views.setViewVisibility(R.id.imvUpdateWidget, rootLayout.findViewById(R.id.imvUpdateWidget).getVisibility());
        views.setViewVisibility(R.id.pbProgressLoad, rootLayout.findViewById(R.id.pbProgressLoad).getVisibility());

        applyBackgroundToViews(views);

        views.setImageViewBitmap(R.id.imvSettingsIcon, ( (BitmapDrawable) ((ImageView)rootLayout.findViewById(R.id.imvSettingsIcon)).getDrawable()).getBitmap());
        views.setImageViewBitmap(R.id.imvUpdateWidget, ( (BitmapDrawable) ((ImageView)rootLayout.findViewById(R.id.imvUpdateWidget)).getDrawable()).getBitmap() );

        views.setOnClickPendingIntent(R.id.rlMainContent, createMainIntent());

        views.setOnClickPendingIntent(R.id.flShowSettings, createSettingsIntent());

        views.setOnClickPendingIntent(R.id.vUpdateWidget, createUpdateIntent());

        return views;
    }
}
