/*
 * Carries one day of forecast values, with minimum and maximum pairs for temperature, pressure,
 * wind speed and humidity next to single values, so that the record can be handed between Android
 * components as a Parcel. The Parcel constructor and writeToParcel form a pair that must list the
 * fields in the same order and with the same types. toString prints every field for inspection,
 * and each field sits beside a private string constant holding its key name.
 */
package ru.privara.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DailyForecast implements Parcelable {
    
    private final String rootKey = "GMDailyForecast";

    /**
     * A record made with the no-argument constructor keeps "nodata" until something assigns an
     * icon.
     */
    public String icon = "nodata";
    
    private final String iconKey = "icon";
    
    /**
     * Defaults to the moment the object is built; the Parcel constructor replaces it with the
     * stored millisecond value.
     */
    public Date date = new Date();
    
    private final String dateKey = "date";
    
    public int riseMinutes;
    
    private final String riseMinutesKey = "riseminutes";
    
    public int setMinutes;
    
    private final String setMinutesKey = "setminutes";
    
    /**
     * Held as a long and carried with writeLong and readLong; changing its type means changing
     * both Parcel methods together.
     */
    public long sunrise;
    
    private final String sunriseKey = "sunrise";
    
    public long sunset;
    
    private final String sunsetKey = "sunset";
    
    public int dayDuration;
    
    private final String dayDurationKey = "dayduration";
    
    public int tempMin;
    
    private final String tempMinKey = "tempmin";
    
    public int tempMax;
    
    private final String tempMaxKey = "tempmax";
    
    public int pressureMin;
    
    private final String pressureMinKey = "pressuremin";
    
    public int pressureMax;
    
    private final String pressureMaxKey = "pressuremax";
    
    public int windSpeedMin;
    
    private final String windSpeedMinKey = "windspeedmin";
    
    public int windSpeedMax;
    
    private final String windSpeedMaxKey = "windspeedmax";
    
    public int humidityMin;
    
    private final String humidityMinKey = "humiditymin";
    
    public int humidityMax;
    
    private final String humidityMaxKey = "humiditymax";
    
    public int cloudiness;
    
    private final String cloudinessKey = "cloudiness";
    
    public int precipType;
    
    private final String precipTypeKey = "preciptype";
    
    public int precipRate;
    
    private final String precipRateKey = "preciprate";
    
    public int thunderstorm;
    
    private final String thunderstormKey = "thunderstorm";
    
    public String weatherDescription = "";
    
    private final String weatherDescriptionKey = "weatherdescription";
    
    public int pressure;
    
    private final String pressureKey = "pressure";

    public int windSpeed;
    
    private final String windSpeedKey = "windspeed";
    
    public int windDirection;
    
    private final String windDirectionKey = "winddirection";
    
    public int humidity;
    
    private final String humidityKey = "humidity";
    
    public int gradeMax;
    
    private final String gradeMaxKey = "grademax";
    
    /**
     * The only double field; it travels through the Parcel between gradeMax and sunrise.
     */
    public double precipitation;
    
    private final String prfltKey = "prflt";

    public DailyForecast() {
        
    }
    
    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, from icon to sunset. A
     * skipped or reordered read shifts every later value: without the tempMin read, tempMax would
     * receive the written tempMin value.
     */
    public DailyForecast(Parcel source) {
        icon = source.readString();
        // Restores the date from the milliseconds written by date.getTime(); a string written as
        // null by writeString comes back null.
        date = new Date(source.readLong());
        riseMinutes = source.readInt();
        setMinutes = source.readInt();
        dayDuration = source.readInt();
        tempMin = source.readInt();
        tempMax = source.readInt();
        pressureMin = source.readInt();
        pressureMax = source.readInt();
        windSpeedMin = source.readInt();
        windSpeedMax = source.readInt();
        humidityMin = source.readInt();
        humidityMax = source.readInt();
        cloudiness = source.readInt();
        precipType = source.readInt();
        precipRate = source.readInt();
        thunderstorm = source.readInt();
        weatherDescription = source.readString();
        pressure = source.readInt();
        windSpeed = source.readInt();
        windDirection = source.readInt();
        humidity = source.readInt();
        gradeMax = source.readInt();
        precipitation = source.readDouble();
        sunrise = source.readLong();
        sunset = source.readLong();
    }
    
    /**
     * The date is formatted with the default locale and time zone, so the printed time depends on
     * the device settings; every other field is printed raw.
     */
    public String toString() {
        return "Icon = " + icon + 
                "\nDate = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date) + 
                "\nRiseMinutes = " + String.valueOf(riseMinutes) + 
                "\nSetMinutes = " + String.valueOf(setMinutes) + 
                "\nSunrise = " + String.valueOf(sunrise) +
                "\nSunset = " + String.valueOf(sunset) +
                "\nDayDuration = " + String.valueOf(dayDuration) + 
                "\nTempMin = " + String.valueOf(tempMin) +
                "\nTempMax = " + String.valueOf(tempMax) +
                "\nPressureMin = " + String.valueOf(pressureMin) +
                "\nPressureMax = " + String.valueOf(pressureMax) +
                "\nWindSpeedMin = " + String.valueOf(windSpeedMin) +
                "\nWindSpeedMax = " + String.valueOf(windSpeedMax) +
                "\nHumidityMin = " + String.valueOf(humidityMin) +
                "\nHumidityMax = " + String.valueOf(humidityMax) +
                "\nCloudiness = " + String.valueOf(cloudiness) +
                "\nPrecipitationType = " + String.valueOf(precipType) +
                "\nPrecipitationRate = " + String.valueOf(precipRate) +
                "\nThunderstorm = " + String.valueOf(thunderstorm) +
                "\nWeatherDescription = " + weatherDescription +
                "\nPressure = " + String.valueOf(pressure) +
                "\nWindSpeed = " + String.valueOf(windSpeed) +
                "\nWindDirection = " + String.valueOf(windDirection) +
                "\nHumidity = " + String.valueOf(humidity) +
                "\nGradeMax = " + String.valueOf(gradeMax) +
                "\nPrecipitation = " + String.valueOf(precipitation);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Defines the Parcel layout; a new field has to be written here and read at the same
        // position in the Parcel constructor.
        dest.writeString(icon);
        dest.writeLong(date.getTime());
        dest.writeInt(riseMinutes);
        dest.writeInt(setMinutes);
        dest.writeInt(dayDuration);
        dest.writeInt(tempMin);
        dest.writeInt(tempMax);
        dest.writeInt(pressureMin);
        dest.writeInt(pressureMax);
        dest.writeInt(windSpeedMin);
        dest.writeInt(windSpeedMax);
        dest.writeInt(humidityMin);
        dest.writeInt(humidityMax);
        dest.writeInt(cloudiness);
        dest.writeInt(precipType);
        dest.writeInt(precipRate);
        dest.writeInt(thunderstorm);
        dest.writeString(weatherDescription);
        dest.writeInt(pressure);
        dest.writeInt(windSpeed);
        dest.writeInt(windDirection);
        dest.writeInt(humidity);
        dest.writeInt(gradeMax);
        dest.writeDouble(precipitation);
        dest.writeLong(sunrise);
        dest.writeLong(sunset);
    }

    /**
     * Android looks up this field by name when rebuilding a DailyForecast from a Parcel, so its
     * name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<DailyForecast> CREATOR = new Parcelable.Creator<DailyForecast>() {
        public DailyForecast createFromParcel(Parcel source) {
            return new DailyForecast(source);
        }
        public DailyForecast[] newArray(int size) {
            return new DailyForecast[size];
        }
    };
    
}
