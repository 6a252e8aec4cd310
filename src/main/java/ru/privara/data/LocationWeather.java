/*
 * Holds one location's identity, coordinates and weather data (a current observation plus hourly
 * and daily forecast lists) and converts it to and from JSON, an Android Parcel and a text dump.
 * toJson and fromJson form the JSON pair, and copy makes a deep copy by round-tripping through
 * them; writeToParcel and the Parcel constructor must read and write fields in the same order.
 * getWeatherAt uses getLocalCalendar to get the target moment, picks the current observation or an
 * hourly entry, and copies sun data into it from the matching daily entry; isDayAt builds on that
 * result. normalizeForecasts sorts both lists by time and removes entries with duplicate times,
 * and getWeatherAt takes the first qualifying hourly entry in list order.
 */
package ru.privara.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.net.json.JsonUtils;

public class LocationWeather implements Parcelable
{
	/**
	 * The 'Fact' observation; getWeatherAt returns it directly while the target time is less than
	 * 4 hours past its validDate.
	 */
	public CurrentWeather currentWeather;
	/**
	 * Null until something fills it: fromJson creates it only for a non-empty array, and
	 * addDailyForecast creates it lazily. The synchronized accessors lock and copy, but direct
	 * field access takes no lock.
	 */
	public ArrayList<DailyForecast> dailyForecast;
	public ArrayList<CurrentWeather> hourlyForecast;
	public int locationId;
	public String locationName;
	public String locationNameR;
	/**
	 * Minutes added to the current GMT time by getLocalCalendar.
	 */
	public int timeOffset;
	public double latitude;
	public double longitude;
	public float distance;
	public int countryId;
	public String countryName;
	public int districtId;
	public String districtName;
	public String locationKind;
	/**
	 * Kept as epoch milliseconds in both JSON and the parcel, so it must be non-null when either
	 * is written.
	 */
	public Date loadDate;
	public String locationCustomName;
	public boolean toDelete;

	private final String dataTypeName = "GMWeatherData";
	/**
	 * Keys of the JSON object written by toJson and read by fromJson; changing one means JSON
	 * saved under the old key no longer fills that field.
	 */
	private final String locationIdKey = "location_id";
	private final String locationNameKey = "location_name";
	private final String locationNameRKey = "location_name_r";
	private final String timeOffsetKey = "time_offset";
	private final String latitudeKey = "latitude";
	private final String longitudeKey = "longitude";
	private final String distanceKey = "distance";
	private final String countryIdKey = "country_id";
	private final String countryNameKey = "country_name";
	private final String districtIdKey = "district_id";
	private final String districtNameKey = "district_name";
	private final String locationKindKey = "location_kind";
	private final String locationCustomNameKey = "location_custom_name";
	private final String currentWeatherKey = "current_weather";
	private final String dailyForecastKey = "daily_forecast";
	private final String hourlyForecastKey = "hourly_forecast";
	private final String loadDateKey = "load_date";
	private final String toDeleteKey = "to_delete";

	/**
	 * Returns 0, so no special objects such as file descriptors are flagged in the parcel.
	 */
	public int describeContents()
	{
		return 0;
	}

	/**
	 * loadDate starts at the creation time; the lists stay null so the add methods and fromJson
	 * create them only when needed.
	 */
	public LocationWeather()
	{
		loadDate = new Date();
		dailyForecast = null;
		hourlyForecast = null;
		toDelete = false;
	}

	/**
	 * Matches on DAY_OF_YEAR only and ignores the year, so 1 January of two different years counts
	 * as a match. Forecast dates are read in GMT and selectedDay in its own zone. Returns the
	 * first match, or null when there is no list or no match.
	 */
	public final DailyForecast findDailyForecast(Calendar selectedDay)
	{
		if( dailyForecast == null )
			return null;

		Calendar forecastDay = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		for( DailyForecast forecast : dailyForecast )
		{
			forecastDay.setTime(forecast.date);
			if( selectedDay.get(Calendar.DAY_OF_YEAR) == forecastDay.get(Calendar.DAY_OF_YEAR) )
			{
				return forecast;
			}
		}
		return null;
	}

	/**
	 * offsetMillis is a millisecond offset from now, passed to getLocalCalendar. The result is the hourly
	 * list element itself, so the day fields copied into it below change the stored forecast.
	 */
	public final CurrentWeather getWeatherAt(long offsetMillis)
	{
		// The current time shifted by timeOffset and offsetMillis, held in a GMT calendar.
		Calendar calendar = getLocalCalendar(offsetMillis);
		CurrentWeather result = currentWeather;

		// Without a current observation or its validDate the result is null, even if hourly data
		// exists.
		if( result == null || result.validDate == null )
		{
			return null;
		}

		// If we are in 4 hours range of 'Fact' weather we return it
		if( calendar.getTime().getTime() - result.validDate.getTime() < 60L * 60L * 4L * 1000L )
		{
			return result;
		}

		// Try to find appropriate forecast in 90 minutes range
		result = null;
		// Takes the first entry whose validDate is no earlier than 90 minutes before the target.
		// Example: target 18:00 gives threshold 16:30; with entries 15:00, 17:00 and 18:00, the
		// 17:00 entry is chosen. If every entry is earlier, the result is null.
		if( hourlyForecast != null )
		{
			for( CurrentWeather forecast : hourlyForecast )
			{
				if( forecast.validDate.getTime() >= calendar.getTime().getTime() - 90L * 60L * 1000L )
				{
					result = forecast;
					break;
				}
			}
		}

		if( result == null )
		{
			return null;
		}

		// Fill result with day data from dailyForecast
		if( dailyForecast != null )
		{
			// If daily forecast exists
			Calendar forecastDay = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// The loop does not break, so if several daily entries share the day of year, the last
			// one's values win. The year is ignored here as well.
			for( DailyForecast forecast : dailyForecast )
			{
				forecastDay.setTimeInMillis(forecast.date.getTime());
				if( forecastDay.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) )
				{
					// If we found day forecast for given date
					result.riseMinutes = forecast.riseMinutes;
					result.setMinutes = forecast.setMinutes;
					result.sunrise = forecast.sunrise;
					result.sunset = forecast.sunset;
					result.dayDuration = forecast.dayDuration;
				}
			}
		}

		return result;
	}

	/**
	 * Deep copy through a JSON round trip. A JSONException from toJson returns null rather than a
	 * partial copy; parse problems inside fromJson are swallowed there instead.
	 */
	public static LocationWeather copy(LocationWeather location)
	{
		if( location == null )
		{
			return null;
		}

		LocationWeather result = new LocationWeather();
		try
		{
			result.fromJson(location.toJson());
		}
		catch( JSONException e )
		{
			return null;
		}

		return result;
	}

	/**
	 * Scalar fields are always overwritten. Each of the three weather sections sits in its own
	 * try, and nothing is cleared first, so a missing or malformed section keeps the object's
	 * previous value. An error partway through an array leaves the items read so far in the list.
	 */
	public final void fromJson(JSONObject json)
	{
		// Read location data
		locationId = JsonUtils.optInt(json, locationIdKey);
		locationName = JsonUtils.optString(json, locationNameKey);
		locationNameR = JsonUtils.optString(json, locationNameRKey);
		timeOffset = JsonUtils.optInt(json, timeOffsetKey);
		latitude = JsonUtils.optDouble(json, latitudeKey);
		longitude = JsonUtils.optDouble(json, longitudeKey);
		distance = (float)JsonUtils.optDouble(json, distanceKey);
		countryId = JsonUtils.optInt(json, countryIdKey);
		countryName = JsonUtils.optString(json, countryNameKey);
		districtId = JsonUtils.optInt(json, districtIdKey);
		districtName = JsonUtils.optString(json, districtNameKey);
		locationKind = JsonUtils.optString(json, locationKindKey);
		locationCustomName = JsonUtils.optString(json, locationCustomNameKey);
		// A missing date becomes whatever epoch value JsonUtils.optLong returns for an absent key.
		loadDate = new Date(JsonUtils.optLong(json, loadDateKey));
		toDelete = JsonUtils.optBoolean(json, toDeleteKey);

		// Read 'Fact'
		try
		{
			JSONObject factJson = json.getJSONObject(currentWeatherKey);
			// getJSONObject throws for a missing key instead of returning null, so an absent
			// observation goes to the catch and leaves currentWeather unchanged.
			if( factJson != null )
			{
				currentWeather = new CurrentWeather();
				currentWeather.fillFromJson(factJson);
			}
		}
		catch( Exception e )
		{
		}

		// Read hourly forecast
		try
		{
			JSONArray hourJsons = json.getJSONArray(hourlyForecastKey);
			// An empty array leaves the list as it was, which is null on a new object.
			if( hourJsons.length() > 0 )
			{
				hourlyForecast = new ArrayList<CurrentWeather>();
				for( int i = 0; i < hourJsons.length(); i++ )
				{
					CurrentWeather hour = new CurrentWeather();
					hour.fillFromJson(hourJsons.getJSONObject(i));
					hourlyForecast.add(hour);
				}
			}
		}
		catch( Exception e )
		{
		}

		// Read daily forecast
		try
		{
			JSONArray dayJsons = json.getJSONArray(dailyForecastKey);
			if( dayJsons.length() > 0 )
			{
				dailyForecast = new ArrayList<DailyForecast>();
				for( int i = 0; i < dayJsons.length(); i++ )
				{
					DailyForecast day = new DailyForecast();
					JSONObject o = dayJsons.getJSONObject(i);
	
					// These literal keys must match the ones toJson writes for each daily entry;
					// "prflt" carries precipitation as a double.
					day.icon = JsonUtils.optString(o, "icon");
					day.date = new Date(JsonUtils.optLong(o, "date"));
					day.riseMinutes = JsonUtils.optInt(o, "riseminutes");
					day.setMinutes = JsonUtils.optInt(o, "setminutes");
					day.dayDuration = JsonUtils.optInt(o, "dayduration");
					day.tempMin = JsonUtils.optInt(o, "tempmin");
					day.tempMax = JsonUtils.optInt(o, "tempmax");
					day.pressureMin = JsonUtils.optInt(o, "pressuremin");
					day.pressureMax = JsonUtils.optInt(o, "pressuremax");
					day.windSpeedMin = JsonUtils.optInt(o, "windspeedmin");
					day.windSpeedMax = JsonUtils.optInt(o, "windspeedmax");
					day.humidityMin = JsonUtils.optInt(o, "humiditymin");
					day.humidityMax = JsonUtils.optInt(o, "humiditymax");
					day.cloudiness = JsonUtils.optInt(o, "cloudiness");
					day.precipType = JsonUtils.optInt(o, "preciptype");
					day.precipRate = JsonUtils.optInt(o, "preciprate");
					day.thunderstorm = JsonUtils.optInt(o, "thunderstorm");
					day.weatherDescription = JsonUtils.optString(o, "weatherdescription");
					day.pressure = JsonUtils.optInt(o, "pressure");
					day.windSpeed = JsonUtils.optInt(o, "windspeed");
					day.windDirection = JsonUtils.optInt(o, "winddirection");
					day.humidity = JsonUtils.optInt(o, "humidity");
					day.gradeMax = JsonUtils.optInt(o, "grademax");
					day.precipitation = JsonUtils.optDouble(o, "prflt");
					day.sunrise = JsonUtils.optLong(o, "sunrise");
					day.sunset = JsonUtils.optLong(o, "sunset");

					dailyForecast.add(day);
				}
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * org.json's put with a null value removes the key, so null name fields are simply absent. A
	 * NaN or infinite latitude, longitude or distance makes put throw JSONException. Both lists
	 * are written only when they contain at least one non-null entry.
	 */
	public final JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put(locationIdKey, locationId);
		json.put(locationNameKey, locationName);
		json.put(locationNameRKey, locationNameR);
		json.put(timeOffsetKey, timeOffset);
		json.put(latitudeKey, latitude);
		json.put(longitudeKey, longitude);
		json.put(distanceKey, distance);
		json.put(countryIdKey, countryId);
		json.put(countryNameKey, countryName);
		json.put(districtIdKey, districtId);
		json.put(districtNameKey, districtName);
		json.put(locationKindKey, locationKind);
		json.put(locationCustomNameKey, locationCustomName);
		json.put(loadDateKey, loadDate.getTime());
		json.put(toDeleteKey, toDelete);

		if( currentWeather != null )
		{
			json.put(currentWeatherKey, currentWeather.toJson());
		}

		if( dailyForecast != null )
		{
			JSONArray dailyForecastArray = new JSONArray();
	
			for( DailyForecast forecast : dailyForecast )
			{
				if( forecast == null )
				{
					continue;
				}
				JSONObject forecastJson = new JSONObject();
				forecastJson.put("icon", forecast.icon);
				// Each non-null entry must have a non-null date, or getTime throws.
				forecastJson.put("date", forecast.date.getTime());
				forecastJson.put("riseminutes", forecast.riseMinutes);
				forecastJson.put("setminutes", forecast.setMinutes);
				forecastJson.put("dayduration", forecast.dayDuration);
				forecastJson.put("tempmin", forecast.tempMin);
				forecastJson.put("tempmax", forecast.tempMax);
				forecastJson.put("pressuremin", forecast.pressureMin);
				forecastJson.put("pressuremax", forecast.pressureMax);
				forecastJson.put("windspeedmax", forecast.windSpeedMax);
				forecastJson.put("windspeedmin", forecast.windSpeedMin);
				forecastJson.put("humiditymin", forecast.humidityMin);
				forecastJson.put("humiditymax", forecast.humidityMax);
				forecastJson.put("cloudiness", forecast.cloudiness);
				forecastJson.put("preciptype", forecast.precipType);
				forecastJson.put("preciprate", forecast.precipRate);
				forecastJson.put("thunderstorm", forecast.thunderstorm);
				forecastJson.put("weatherdescription", forecast.weatherDescription);
				forecastJson.put("pressure", forecast.pressure);
				forecastJson.put("windspeed", forecast.windSpeed);
				forecastJson.put("winddirection", forecast.windDirection);
				forecastJson.put("humidity", forecast.humidity);
				forecastJson.put("grademax", forecast.gradeMax);
				forecastJson.put("prflt", forecast.precipitation);
				forecastJson.put("sunrise", forecast.sunrise);
				forecastJson.put("sunset", forecast.sunset);
	
				dailyForecastArray.put(forecastJson);
			}
	
			// An empty array is omitted, and fromJson then leaves the reader's list untouched.
			if( dailyForecastArray.length() > 0 )
			{
				json.put(dailyForecastKey, dailyForecastArray);
			}
		}

		if( hourlyForecast != null )
		{
			JSONArray hourlyForecastArray = new JSONArray();

			for( CurrentWeather forecast : hourlyForecast )
			{
				if( forecast == null )
				{
					continue;
				}
				hourlyForecastArray.put(forecast.toJson());
			}

			if( hourlyForecastArray.length() > 0 )
			{
				json.put(hourlyForecastKey, hourlyForecastArray);
			}
		}

		return json;
	}

	/**
	 * Shallow copy under the lock: the caller can change the returned list freely, but the
	 * forecast objects in it are shared.
	 */
	public final synchronized ArrayList<DailyForecast> getDailyForecast()
	{
		if( dailyForecast != null )
		{
			return new ArrayList<DailyForecast>(dailyForecast);
		}
		return null;
	}

	/**
	 * Appends without sorting or removing duplicates; normalizeForecasts does that.
	 */
	public final synchronized void addDailyForecast(DailyForecast forecast)
	{
		if( dailyForecast == null )
		{
			dailyForecast = new ArrayList<DailyForecast>();
		}
		dailyForecast.add(forecast);
	}

	public final synchronized ArrayList<CurrentWeather> getHourlyForecast()
	{
		if( hourlyForecast != null )
		{
			return new ArrayList<CurrentWeather>(hourlyForecast);
		}
		return null;
	}

	/**
	 * Same lazy creation as addDailyForecast, for the hourly list.
	 */
	public final synchronized void addHourlyForecast(CurrentWeather forecast)
	{
		if( hourlyForecast == null )
		{
			hourlyForecast = new ArrayList<CurrentWeather>();
		}
		hourlyForecast.add(forecast);
	}

	// Current GMT time shifted by the location's offset and the given milliseconds
	public final Calendar getLocalCalendar(long offsetMillis)
	{
		// Example: timeOffset 180 and offsetMillis 3,600,000 give GMT now plus 4 hours.
		// offsetMillis is narrowed to int, so only offsets within int range (about ±24.8 days)
		// shift correctly.
		Calendar result = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		result.add(Calendar.MINUTE, timeOffset);
		result.add(Calendar.MILLISECOND, (int)offsetMillis);
		return result;
	}

	/**
	 * Debug dump with one labelled line per field, followed by each list's entries numbered from
	 * 0.
	 */
	@Override
	public String toString()
	{
		String result = "";

		result += "LocationID = " + String.valueOf(locationId) + "\n";
		result += "LocationName = " + locationName + "\n";
		result += "LocationName_R = " + locationNameR + "\n";
		result += "TimeOffset = " + String.valueOf(timeOffset) + "\n";
		result += "Latitude = " + String.valueOf(latitude) + "\n";
		result += "Longitude = " + String.valueOf(longitude) + "\n";
		result += "Distance = " + String.valueOf(distance) + "\n";
		result += "CountryID = " + String.valueOf(countryId) + "\n";
		result += "CountryName = " + countryName + "\n";
		result += "DistricyID = " + String.valueOf(districtId) + "\n";
		result += "DistrictName = " + districtName + "\n";
		result += "LocationKind = " + locationKind + "\n";
		result += "LoadDate = " + loadDate + "\n";
		result += "LocationCustomName = " + locationCustomName + "\n";

		result += "-----Fact----\n";
		if( currentWeather != null )
		{
			result += currentWeather.toString() + "\n";
		}

		result += "\n-----HourlyForecast-----\n";
		if( hourlyForecast != null )
		{
			for( int i = 0; i < hourlyForecast.size(); i++ )
			{
				result += String.valueOf(i) + ".\n" + hourlyForecast.get(i).toString() + "\n";
			}
		}

		result += "\n-----DailyForecast-----\n";
		if( dailyForecast != null )
		{
			for( int i = 0; i < dailyForecast.size(); i++ )
			{
				result += String.valueOf(i) + ".\n" + dailyForecast.get(i).toString() + "\n";
			}
		}

		return result;
	}

	/**
	 * Defaults are set first, so if reading the lists fails, both end up null while the scalar
	 * fields keep what was read. Reads must follow writeToParcel's order exactly.
	 */
	private LocationWeather(Parcel parcel)
	{
		loadDate = new Date();
		dailyForecast = null;
		hourlyForecast = null;
		toDelete = false;

		locationId = parcel.readInt();
		locationName = parcel.readString();
		locationNameR = parcel.readString();
		timeOffset = parcel.readInt();
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		distance = parcel.readFloat();
		countryId = parcel.readInt();
		countryName = parcel.readString();
		districtId = parcel.readInt();
		districtName = parcel.readString();
		locationKind = parcel.readString();
		locationCustomName = parcel.readString();
		loadDate = new Date(parcel.readLong());
		// Written as 1 or 0 by writeToParcel; any value other than 1 reads as false.
		toDelete = parcel.readInt() == 1 ? true : false;

		// readValue is paired with writeValue, which also carries a null observation through.
		currentWeather = (CurrentWeather)parcel.readValue(CurrentWeather.class.getClassLoader());

		try
		{
			dailyForecast = parcel.readArrayList(DailyForecast.class.getClassLoader());
			hourlyForecast = parcel.readArrayList(CurrentWeather.class.getClassLoader());
		}
		catch( Exception e )
		{
			dailyForecast = null;
			hourlyForecast = null;
		}
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The field order here is the contract with the Parcel constructor; adding a field means
		// inserting it at the same position in both.
		parcel.writeInt(locationId);
		parcel.writeString(locationName);
		parcel.writeString(locationNameR);
		parcel.writeInt(timeOffset);
		parcel.writeDouble(latitude);
		parcel.writeDouble(longitude);
		parcel.writeFloat(distance);
		parcel.writeInt(countryId);
		parcel.writeString(countryName);
		parcel.writeInt(districtId);
		parcel.writeString(districtName);
		parcel.writeString(locationKind);
		parcel.writeString(locationCustomName);
		parcel.writeLong(loadDate.getTime());
		parcel.writeInt(toDelete == true ? 1 : 0);
		parcel.writeValue(currentWeather);

		// Both lists are always written, daily before hourly; a null list is written as null. The
		// Parcel constructor reads them in that order and falls back to null for both if reading
		// fails.
		parcel.writeList(dailyForecast);
		parcel.writeList(hourlyForecast);
	}

	/**
	 * Android uses this to rebuild instances from a parcel and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<LocationWeather> CREATOR = new Creator()
	{
		@Override
		public Object[] newArray(int size)
		{
			return new LocationWeather[size];
		}

		@Override
		public Object createFromParcel(Parcel source)
		{
			return new LocationWeather(source);
		}
	};

	/**
	 * Day means the local time falls in [sunrise, sunset), or dayDuration is 1440 minutes, i.e. a
	 * full 24 hours. The sun data comes from getWeatherAt, so it is filled from the daily list
	 * only when a matching day was found. With no weather result, the answer is false.
	 */
	public final boolean isDayAt(long offsetMillis)
	{
		CurrentWeather weather = getWeatherAt(offsetMillis);
		if( weather == null )
		{
			return false;
		}

		// A fresh calendar, so it is a few milliseconds later than the one used inside
		// getWeatherAt.
		Calendar calendar = getLocalCalendar(offsetMillis);
		if( calendar.getTimeInMillis() >= weather.getSunriseCalendar().getTimeInMillis() && calendar.getTimeInMillis() < weather.getSunsetCalendar().getTimeInMillis() || weather.dayDuration == 1440 )
		{
			return true;
		}

		return false;
	}

	/**
	 * First sorts each list ascending by time, using an O(n²) pairwise swap sort, then drops
	 * adjacent entries with equal times, keeping the last of each run. Example: hourly times 10,
	 * 12, 10 sort to 10, 10, 12, and removing index 0 leaves 10, 12. A null entry or null date
	 * throws.
	 */
	public final void normalizeForecasts()
	{
		// Hourly
		if( hourlyForecast != null )
		{
			for( int i = 0; i < hourlyForecast.size(); i++ )
			{
				for( int j = i; j < hourlyForecast.size(); j++ )
				{
					if( hourlyForecast.get(i).validDate.getTime() > hourlyForecast.get(j).validDate.getTime() )
					{
						CurrentWeather tmp = hourlyForecast.get(i);
						hourlyForecast.set(i, hourlyForecast.get(j));
						hourlyForecast.set(j, tmp);
					}
				}
			}
		}

		// Daily
		if( dailyForecast != null )
		{
			for( int i = 0; i < dailyForecast.size(); i++ )
			{
				for( int j = i; j < dailyForecast.size(); j++ )
				{
					if( dailyForecast.get(i).date.getTime() > dailyForecast.get(j).date.getTime() )
					{
						DailyForecast tmp = dailyForecast.get(i);
						dailyForecast.set(i, dailyForecast.get(j));
						dailyForecast.set(j, tmp);
					}
				}
			}
		}

		// Hourly
		if( hourlyForecast != null )
		{
			// For an empty list the bound is -1, so the loop does not run. After a removal i does
			// not advance, so three equal entries collapse to one.
			for( int i = 0; i < hourlyForecast.size() - 1; )
			{
				if( hourlyForecast.get(i).validDate.getTime() == hourlyForecast.get(i + 1).validDate.getTime() )
				{
					hourlyForecast.remove(i);
					continue;
				}
				i++;
			}
		}

		// Daily 
		if( dailyForecast != null )
		{
			// Same adjacent-duplicate removal as the hourly pass, keyed on date; it relies on the
			// sort above having grouped equal dates together.
			for( int i = 0; i < dailyForecast. size() - 1; )
			{
				if( dailyForecast.get(i).date.getTime() == dailyForecast.get(i + 1).date.getTime() )
				{
					dailyForecast.remove(i);
					continue;
				}
				i++;
			}
		}
	}
}
