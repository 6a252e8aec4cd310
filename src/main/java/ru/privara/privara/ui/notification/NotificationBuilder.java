/*
 * Builds the RemoteViews for a weather notification: a current-conditions block with temperature,
 * wind text, location name and icon, plus three hourly forecast slots. buildRemoteViews reads the
 * public forecast and colour fields, and takes units and time format from Settings2.instance at
 * call time. Icons come from SvgBitmapCache at a quarter of the smaller screen side. With no
 * forecast the views get empty texts and the nodata icon. getWindDescription builds the same kind
 * of wind text from the detail-fragment templates.
 */
package ru.privara.privara.ui.notification;

import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

import gis.meteo.aze.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.data.CurrentWeather;
import ru.privara.data.LocationWeather;
import ru.privara.privara.Settings2;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.util.UnitConverter;
import ru.privara.privara.util.WindUnitFormatter;
import ru.privara.gmgraphics.SvgBitmapCache;

public final class NotificationBuilder {

    private final String logTag = "NotificationBuilder";

    public final Context context;
    public final float density;
    /**
     * Copied from Settings2 at construction, so later changes to that setting are not seen by this
     * builder.
     */
    public final long ntpOffset;
    /**
     * Must be set before buildRemoteViews for any weather data to appear; null leaves the
     * placeholders.
     */
    public LocationWeather forecast;

    private final int maxForecastCount = 64;
    public boolean showWind = false;
    public int layoutMode = 0;
    private final int flags = 0;

    public int iconColor = Color.BLACK;
    public int speedUnit = -1;
    /**
     * backgroundColor fills llMainContent. textColor colours every text, and the separator and
     * location name use it with alpha 0.25 and 0.5.
     */
    public int backgroundColor = Color.BLACK;
    public int textColor = Color.WHITE;
    public boolean bigLayoutEnabled = true;

    public NotificationBuilder(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;

        ntpOffset = Settings2.instance.ntpOffset;
    }

    public final RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notif_fact_and_forecast_4x1_hourly);

        views.setInt(R.id.llMainContent, "setBackgroundColor", backgroundColor);

        views.setInt(R.id.flSeparator, "setBackgroundColor", AppUtils.colorWithAlpha(textColor, 0.25f));

        // Icon size in pixels: when the smaller screen side is 1080, each image is 270 px square.
        int smallerScreenSide = AppUtils.getSmallerScreenSide(context),
                imageSize = smallerScreenSide / 4;

        int locationNameColor = AppUtils.colorWithAlpha(textColor, 0.5f);

        String locationName = "";
        String temperatureString = "";
        String weatherDescriptionString = "";
        String weatherIconString = "nodata";

        // This one value serves as the time for the current-weather lookup, the day/night icon
        // choice and the hourly cutoff below.
        long currentTime = Settings2.instance.ntpOffset;
        if (forecast != null) {
            locationName = forecast.locationName;
            CurrentWeather currentWeather = forecast.getWeatherAt(currentTime);
            if (currentWeather != null) {
                int tempUnit = Settings2.instance.temperatureUnit;
                temperatureString = UnitConverter.formatSigned(UnitConverter.toFahrenheit(currentWeather.temp, tempUnit), tempUnit);

                // Ветер
                String windStr = "";
                int windSpeed = currentWeather.windSpeed,
                        windDir = currentWeather.windDirection;
                // Описание ветра
                if (windSpeed == 0)
                    windStr = context.getResources().getStringArray(R.array.wind_direction)[0];
                else {
                    // A non-zero speed fills the @speed@, @speedunit@ and @direction@
                    // placeholders, and windDir 0 picks the calm template. windDir also indexes
                    // wind_direction, so it must lie within that array.
                    windStr = (windDir == 0) ? context.getResources().getString(R.string.format_widget_wind_descr_calm)
                            : context.getResources().getString(R.string.format_widget_wind_descr);
                    int unit = Settings2.instance.windSpeedUnit;
                    windStr = windStr.replace("@speed@", String.valueOf(UnitConverter.scaleSpeed(windSpeed, unit)))
                            .replace("@speedunit@", WindUnitFormatter.getWindUnit(context, windSpeed, unit))
                            .replace("@direction@", context.getResources().getStringArray(R.array.wind_direction)[windDir]);
                }
                weatherDescriptionString = windStr;

                weatherIconString = currentWeather.getDayNightIcon(true, forecast.isDayAt(currentTime));

                // The mist overlay is added when there is precipitation and the icon is not
                // already mist; otherwise imvMistImage keeps what the layout gives it.
                if (currentWeather.hasPrecipitation() && !currentWeather.getIcon(true).equals("mist"))
                    views.setImageViewBitmap(R.id.imvMistImage, SvgBitmapCache.getInstance(context).getWeatherBitmap("mist", imageSize));
            }
        }

        // These are set even without data, so the layout then shows empty strings and the nodata
        // icon.
        views.setTextViewText(R.id.tvFactTemperature, temperatureString);
        views.setTextColor(R.id.tvFactTemperature, textColor);
        views.setTextViewText(R.id.tvFactWindDescription, weatherDescriptionString);
        views.setTextColor(R.id.tvFactWindDescription, textColor);
        views.setTextViewText(R.id.tvLocationName, locationName);
        views.setTextColor(R.id.tvLocationName, locationNameColor);
        views.setImageViewBitmap(R.id.imvFactImage, SvgBitmapCache.getInstance(context).getSquareBitmap(weatherIconString, imageSize, 0));
        // Hourly forecast
        String[] temps = new String[3];
        String[] timeText = new String[3];
        String[] ampm = new String[3];
        int[] timeColors = new int[3];
        String[] icons = new String[3];
        // Slots left unfilled keep null texts, the nodata icon and textColor.
        for (int i = 0; i < 3; i++) {
            timeColors[i] = textColor;
            icons[i] = "nodata";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(
                Settings2.instance.hourFormat ? context.getString(R.string.format_24_hour) : "h:mm", Locale.getDefault());
        // Both formatters use GMT and the symbols of Locale("us"), so times are rendered in GMT
        // whatever the device's zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        sdf.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));
        // In 24-hour mode the pattern is empty, so every slot's AM/PM text is an empty string.
        SimpleDateFormat amPmFormat = new SimpleDateFormat(Settings2.instance.hourFormat ? "" : "a", Locale.getDefault());
        amPmFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        amPmFormat.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));
        if (forecast != null) {
            Calendar currentTimeCal = forecast.getLocalCalendar(currentTime);
            int tempUnit = Settings2.instance.temperatureUnit;
            int i = 0;
            if (forecast.getHourlyForecast() != null) {
                // Entries up to 90 minutes older than the current time are still shown
                currentTimeCal.add(Calendar.MINUTE, -90);
                for (CurrentWeather currentWeather: forecast.getHourlyForecast()) {
                    // Entries are taken in list order, and the comparison is strict, so an entry
                    // exactly at the cutoff is skipped.
                    if (currentWeather.validDate.getTime() > currentTimeCal.getTime().getTime()) {
                        temps[i] = UnitConverter.formatSigned(UnitConverter.toFahrenheit(currentWeather.temp, tempUnit), tempUnit);
                        // In 12-hour mode whole hours lose their minutes: 15:00 formats as 3:00
                        // and is shown as 3, while 3:30 stays as it is.
                        if (!Settings2.instance.hourFormat)
                            timeText[i] = sdf.format(currentWeather.validDate).replace(":00", "");
                        else
                            timeText[i] = sdf.format(currentWeather.validDate);
                        ampm[i] = amPmFormat.format(currentWeather.validDate);
                        icons[i] = currentWeather.getIcon();
                        timeColors[i] = textColor;
                        i++;
                        // Stops after three matches, so later entries are ignored and i never
                        // exceeds the arrays' size.
                        if (i == 3)
                            break;
                    }
                }
            }
        }

        int temperature = 0,
                time = 0,
                imv = 0,
                meridiem = 0;
        for (int i = 0; i < 3; i++) {
            // Maps the slot index to its four view ids, which receive the texts and icon collected
            // above.
            switch (i) {
                case 0: {
                    temperature = R.id.tvTemperature1;
                    time = R.id.tvTime1;
                    meridiem = R.id.tvTimeAmPm1;
                    imv = R.id.imvWeatherIcon1;
                    break;
                }
                case 1: {
                    temperature = R.id.tvTemperature2;
                    time = R.id.tvTime2;
                    meridiem = R.id.tvTimeAmPm2;
                    imv = R.id.imvWeatherIcon2;
                    break;
                }
                case 2: {
                    temperature = R.id.tvTemperature3;
                    time = R.id.tvTime3;
                    meridiem = R.id.tvTimeAmPm3;
                    imv = R.id.imvWeatherIcon3;
                    break;
                }
            }
            views.setTextViewText(temperature, temps[i]);
            views.setTextViewText(meridiem, ampm[i]);
            views.setTextViewText(time, timeText[i]);
            views.setImageViewBitmap(imv, SvgBitmapCache.getInstance(context).getSquareBitmap(icons[i], imageSize, 0));
            views.setTextColor(temperature, textColor);
            views.setTextColor(meridiem, textColor);
            views.setTextColor(time, timeColors[i]);
        }

        return views;
    }

    /**
     * Returns the wind text for a speed and a direction index, using the detail-fragment templates
     * and the wind speed unit from Settings2.
     */
    public final String getWindDescription(int windSpeed, int windDir) {
        // Ветер
        String windStr = "";
        // Описание ветра
        if (windSpeed == 0)
            windStr = context.getResources().getStringArray(R.array.wind_direction)[0];
        else {
            windStr = (windDir == 0) ? context.getResources().getString(R.string.format_wind_descr_detail_fragment_calm)
                    : context.getResources().getString(R.string.format_wind_descr_detail_fragment);
            // The template is lowercased before the placeholders are filled, so the inserted
            // speed, unit and direction keep their own case. The placeholders are already
            // lowercase and still match.
            windStr = windStr.toLowerCase();
            int unit = Settings2.instance.windSpeedUnit;
            windStr = windStr.replace("@speed@", String.valueOf(UnitConverter.scaleSpeed(windSpeed, unit)))
                    .replace("@speedunit@", WindUnitFormatter.getWindUnit(context, windSpeed, unit))
                    .replace("@direction@", context.getResources().getStringArray(R.array.wind_direction)[windDir]);
        }
        return windStr;
    }
}
