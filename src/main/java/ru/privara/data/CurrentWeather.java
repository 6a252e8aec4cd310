/*
 * Holds one current-weather record and moves it through three forms: filled from a JSON object by
 * fillFromJson, written back by toJson, and passed between Android components as a Parcel. Each
 * field has a private key constant that both JSON methods use, so changing a key changes the read
 * and the written form together. getIcon and getDayNightIcon derive the displayed icon name from
 * icon and noSky, hasPrecipitation classifies the phenomenon code, and the sunrise and sunset
 * getters turn second counts into GMT calendars.
 */
package ru.privara.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.net.json.JsonUtils;

public class CurrentWeather implements Parcelable {
    
    private final String validKey = "valid";

    /**
     * Defaults to the moment the object is built; fillFromJson and the Parcel constructor replace
     * it with a stored millisecond value.
     */
    public Date validDate = new Date();

    private final String todKey = "tod";
    
    public int tod;

    private final String iconKey = "icon";
    
    public String icon = "";

    private final String tempKey = "temp";
    
    public int temp;

    private final String pressureKey = "pressure";
    
    public int pressure;

    private final String windSpeedKey = "wind_speed";
    
    public int windSpeed;
    
    private final String windDirectionKey = "wind_direction";
    
    public int windDirection;

    private final String humidityKey = "humidity";
    
    public int humidity;

    private final String feelsLikeKey = "feelslike";
    
    public String feelsLike = "";

    private final String cloudinessLevelKey = "cloudiness_level";
    
    public int cloudinessLevel;

    private final String precipTypeKey = "prectype";
    
    public int precipType;

    private final String precipRateKey = "precrate";
    
    public int precipRate;

    private final String thunderstormKey = "thunderstorm";
    
    public int thunderstorm;

    private final String weatherDescKey = "weather_desc";
    
    public String weatherDescription = "";

    private final String gradeKey = "grade";
    
    public int grade;

    private final String phenomenonKey = "phenomenon";
    
    public int phenomenon;

    private final String riseMinutesKey = "riseminutes";
    
    public int riseMinutes;
    
    private final String setMinutesKey = "setminutes";
    
    public int setMinutes;
    
    private final String sunriseKey = "sunrise";
    
    /**
     * Seconds since the epoch, since the calendar getters multiply it by 1000 to get milliseconds.
     */
    public long sunrise;
    
    private final String sunsetKey = "sunset";
    
    public long sunset;
    
    private final String dayDurationKey = "daydurattion";

    public int dayDuration;
    
    private final String noSkyKey = "no_sky";
    
    /**
     * Only the value 1 counts as set; see isNoSky.
     */
    public int noSky;

    private final String precipitationKey = "prflt";
    
    public double precipitation;

    public CurrentWeather() {
        
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; noSky and precipitation come
     * right after phenomenon here, unlike in the JSON methods. A field added to one method has to
     * go into the same slot in the other, or every later value is read from the wrong position.
     */
    public CurrentWeather(Parcel source) {
        validDate = new Date(source.readLong());
        tod = source.readInt();
        icon = source.readString();
        temp = source.readInt();
        pressure = source.readInt();
        windSpeed = source.readInt();
        windDirection = source.readInt();
        humidity = source.readInt();
        feelsLike = source.readString();
        cloudinessLevel = source.readInt();
        precipType = source.readInt();
        precipRate = source.readInt();
        thunderstorm = source.readInt();
        weatherDescription = source.readString();
        grade = source.readInt();
        phenomenon = source.readInt();
        noSky = source.readInt();
        precipitation = source.readDouble();
        riseMinutes = source.readInt();
        setMinutes = source.readInt();
        dayDuration = source.readInt();
        sunrise = source.readLong();
        sunset = source.readLong();
    }

    public final String getIcon() {
        return getIcon(false);
    }

    /**
     * With notches true and noSky set, builds a mist variant from the first entry of icons found
     * inside icon; otherwise icon comes back unchanged. Example: "d.c3.rs2.st" matches none of
     * "r1" to "r3", then matches "s2", gets ".st" because "st" occurs, then ".mist", giving
     * "s2.st.mist". A name with no match gives plain "mist". Because "s1" to "s3" precede "rs1" to
     * "rs3" in the array, a name containing "rs2" is matched by "s2" first.
     */
    public final String getIcon(boolean notches) {
        String baseOfIcon = "";
        String[] icons = { "r1", "r2", "r3", "s1", "s2", "s3", "rs1", "rs2", "rs3" };
        if (isNoSky() && notches) {
            for (String iconSource : icons) {
                if (icon.contains(iconSource)) {
                    baseOfIcon = iconSource;
                    if (iconSource.contains("rs")) {
                        baseOfIcon = iconSource.replace("rs", "s");
                    }
                    // "st" is tested anywhere in the name, not only as a suffix.
                    if (icon.contains("st")) {
                        baseOfIcon += ".st";
                    }
                    baseOfIcon += ".mist";
                    return baseOfIcon;
                }
            }
            return "mist";
        }

        return icon;
    }

    /**
     * Takes getIcon(notches) and swaps every 'n' for 'd' (day) or every 'd' for 'n' (night) across
     * the whole name, so "n.c1" becomes "d.c1" for day; a name with neither letter, such as
     * "mist", is returned as is.
     */
    public final String getDayNightIcon(boolean notches, boolean day) {
        String icon = getIcon(notches);
        if (day) {
            icon = icon.replace("n", "d");
        } else {
            icon = icon.replace("d", "n");
        }
        return icon;
    }

    public final void fillFromJson(JSONObject item) {
        // How a missing key is filled is left to JsonUtils; the valid value is in milliseconds,
        // matching what toJson writes with validDate.getTime().
        validDate = new Date(JsonUtils.optLong(item, validKey));
        tod = JsonUtils.optInt(item, todKey);
        icon = JsonUtils.optString(item, iconKey);
        temp = JsonUtils.optInt(item, tempKey);
        pressure = JsonUtils.optInt(item, pressureKey);
        windSpeed = JsonUtils.optInt(item, windSpeedKey);
        windDirection = JsonUtils.optInt(item, windDirectionKey);
        humidity = JsonUtils.optInt(item, humidityKey);
        feelsLike = JsonUtils.optString(item, feelsLikeKey);
        cloudinessLevel = JsonUtils.optInt(item, cloudinessLevelKey);
        precipType = JsonUtils.optInt(item, precipTypeKey);
        precipRate = JsonUtils.optInt(item, precipRateKey);
        thunderstorm = JsonUtils.optInt(item, thunderstormKey);
        weatherDescription = JsonUtils.optString(item, weatherDescKey);
        grade = JsonUtils.optInt(item, gradeKey);
        phenomenon = JsonUtils.optInt(item, phenomenonKey);
        riseMinutes = JsonUtils.optInt(item, riseMinutesKey);
        setMinutes = JsonUtils.optInt(item, setMinutesKey);
        dayDuration = JsonUtils.optInt(item, dayDurationKey);
        noSky = JsonUtils.optInt(item, noSkyKey);
        precipitation = JsonUtils.optDouble(item, precipitationKey);
        sunrise = JsonUtils.optLong(item, sunriseKey);
        sunset = JsonUtils.optLong(item, sunsetKey);
    }

    /**
     * True only for the listed codes: 5, 10 to 12, 28, 40 to 49, 104, 105, 110, 120 and 130 to
     * 135. For example 42 and 133 give true, while 13 and 100 give false.
     */
    public final boolean hasPrecipitation() {
        return phenomenon == 5
                || (phenomenon >= 10 && phenomenon <= 12)
                || phenomenon == 28
                || (phenomenon >= 40 && phenomenon <= 49)
                || (phenomenon >= 104 && phenomenon <= 105)
                || phenomenon == 110
                || phenomenon == 120
                || (phenomenon >= 130 && phenomenon <= 135);
    }

    public final Calendar getSunriseCalendar() {
        // The multiplication is done in long arithmetic, so second counts past the int range still
        // convert; a sunrise of 3600 gives hour 1 in the returned GMT calendar.
        Calendar sunriseCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        sunriseCalendar.setTimeInMillis(sunrise * 1000);
        return sunriseCalendar;
    }

    /**
     * Same conversion as getSunriseCalendar, applied to sunset.
     */
    public final Calendar getSunsetCalendar() {
        Calendar sunsetCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        sunsetCalendar.setTimeInMillis(sunset * 1000);
        return sunsetCalendar;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no special objects such as file descriptors.
        return 0;
    }

    public final boolean isNoSky() {
        // Any value other than 1, including 0 and 2, counts as false.
        return noSky == 1;
    }

    /**
     * Writes every field under the key fillFromJson reads, so a record written here and read back
     * keeps its values; JSONObject.put throws JSONException for a non-finite double such as a NaN
     * precipitation.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject item = new JSONObject();

        item.put(validKey, validDate.getTime());
        item.put(todKey, tod);
        item.put(iconKey, icon);
        item.put(tempKey, temp);
        item.put(pressureKey, pressure);
        item.put(windSpeedKey, windSpeed);
        item.put(windDirectionKey, windDirection);
        item.put(humidityKey, humidity);
        item.put(feelsLikeKey, feelsLike);
        item.put(cloudinessLevelKey, cloudinessLevel);
        item.put(precipTypeKey, precipType);
        item.put(precipRateKey, precipRate);
        item.put(thunderstormKey, thunderstorm);
        item.put(weatherDescKey, weatherDescription);
        item.put(gradeKey, grade);
        item.put(phenomenonKey, phenomenon);
        item.put(riseMinutesKey, riseMinutes);
        item.put(setMinutesKey, setMinutes);
        item.put(dayDurationKey, dayDuration);
        item.put(noSkyKey, noSky);
        item.put(precipitationKey, precipitation);
        item.put(sunriseKey, sunrise);
        item.put(sunsetKey, sunset);

        return item;
    }

    @Override
    public String toString() {
        // Formats validDate in the device's default time zone and locale, and prints the icon
        // through getIcon(), which returns the raw icon value.
        return "Valid = " +
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(validDate)
                + "\nTod = " + String.valueOf(tod)
                + "\nIcon = " + getIcon()
                + "\nTemp = " + String.valueOf(temp)
                + "\nPressure = " + String.valueOf(pressure)
                + "\nWindSpeed = " + String.valueOf(windSpeed)
                + "\nWindDirection = " + String.valueOf(windDirection)
                + "\nHumidity = " + String.valueOf(humidity)
                + "\nFeelsLike = " + feelsLike
                + "\nCloudinessLevel = " + String.valueOf(cloudinessLevel)
                + "\nPrecipitationType = " + String.valueOf(precipType)
                + "\nPrecipitationRate = " + String.valueOf(precipRate)
                + "\nThunderstorm = " + String.valueOf(thunderstorm)
                + "\nWeatherDescriprion = " + weatherDescription
                + "\nGrade = " + String.valueOf(grade)
                + "\nPhenomenon = " + String.valueOf(phenomenon)
                + "\nRiseMinutes = " + String.valueOf(riseMinutes)
                + "\nSetMinutes = " + String.valueOf(setMinutes)
                + "\nSunrise = " + String.valueOf(sunrise)
                + "\nSunset = " + String.valueOf(sunset)
                + "\nDayDuration = " + String.valueOf(dayDuration)
                + "\nNoSky = " + String.valueOf(noSky)
                + "\nPrecipitation = " + String.valueOf(precipitation);
    }

    /**
     * The write order here is the Parcel layout that the Parcel constructor reads back; validDate
     * is flattened to milliseconds and restored with new Date.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(validDate.getTime());
        dest.writeInt(tod);
        dest.writeString(icon);
        dest.writeInt(temp);
        dest.writeInt(pressure);
        dest.writeInt(windSpeed);
        dest.writeInt(windDirection);
        dest.writeInt(humidity);
        dest.writeString(feelsLike);
        dest.writeInt(cloudinessLevel);
        dest.writeInt(precipType);
        dest.writeInt(precipRate);
        dest.writeInt(thunderstorm);
        dest.writeString(weatherDescription);
        dest.writeInt(grade);
        dest.writeInt(phenomenon);

        dest.writeInt(noSky);
        dest.writeDouble(precipitation);

        dest.writeInt(riseMinutes);
        dest.writeInt(setMinutes);
        dest.writeInt(dayDuration);

        dest.writeLong(sunrise);
        dest.writeLong(sunset);
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel, so it has to
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<CurrentWeather> CREATOR = new Parcelable.Creator<CurrentWeather>() {

        public CurrentWeather createFromParcel(Parcel source) {
            return new CurrentWeather(source);
        }

        public CurrentWeather[] newArray(int size) {
            return new CurrentWeather[size];
        }
    };

}
