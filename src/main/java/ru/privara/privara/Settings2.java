/*
 * Holds user settings and cached weather state in one process-wide instance backed by the default
 * SharedPreferences. init builds the instance, which reads unit and display settings (seeding
 * locale-based defaults on a first run with no stored language), and then applies the stored
 * language to the context's resources. Favorite ids, widget ids, per-location weather, found
 * locations and the current point are loaded lazily from preference strings (comma or space
 * separated ids, JSON arrays or objects) on first access and written back by the methods that
 * change them. Access to the weather map goes through synchronized methods, and readers also poll
 * the loadingWeather flag. isLocationInUse links the caches, deciding whether weather for a
 * location may be dropped.
 */
package ru.privara.privara;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.preference.PreferenceManager;

import gis.meteo.aze.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.data.CurrentWeather;
import ru.privara.data.DailyForecast;
import ru.privara.data.LocationWeather;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;

public final class Settings2 {
	
	/**
	 * Assigned only by init; every call through it needs init to have run first.
	 */
	public static Settings2 instance;
	
	/**
	 * Unit settings are stored as strings and parsed to int in the constructor; first-run defaults
	 * are 0 for ru, uk and pl device languages and 1 or 2 otherwise.
	 */
	public int distanceUnit = 0;
	public int temperatureUnit = 0;
	public int windSpeedUnit = 0;
	public boolean onlyStrongWind = false;
	public int pressureUnit = 0;
	public int precipitationUnit = 0;
	public boolean hourFormat = false;
	public boolean enableGps = true;
	public boolean enableCurrentLocation = true;
	public int updatePeriod = 0;
	public String language;
	
	/**
	 * Read from preferences in the constructor; this class never writes it.
	 */
	public long ntpOffset;
	public final SharedPreferences preferences;
    private final Resources resources;
	/**
	 * True while loadWeatherData rebuilds weatherData; waitForLoad polls it, and volatile makes a
	 * write from another thread visible to that poll.
	 */
	private volatile boolean loadingWeather = false;
	
	/**
	 * Null until loadFavorites runs; each accessor loads on null first, and the copy-on-write list
	 * lets other threads iterate while it is changed.
	 */
	public CopyOnWriteArrayList<Integer> favoriteIds;
	/**
	 * Keyed by location id; loadWeatherData replaces the whole map, it does not clear the old one.
	 */
	public ConcurrentHashMap<Integer, LocationWeather> weatherData;
	public CopyOnWriteArrayList<Integer> widgetIds;
	private CopyOnWriteArrayList<LocationWeather> foundLocations;
	public boolean newVersionAvailable = false;
	/**
	 * In-memory form of the last_current_point preference, filled lazily by getCurrentPoint and
	 * refreshed by setCurrentPoint.
	 */
	private LocationWeather currentPoint;
    public boolean versionChecked = false;
	public String newVersionName = "";
	public final Context context;
	
    private Settings2(Context pContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(pContext);
        resources = pContext.getResources();
        context = pContext;

        if (preferences != null) {
            // A stored value that is not numeric makes parseInt throw NumberFormatException out of
            // the constructor and so out of init.
            distanceUnit = Integer.parseInt(preferences.getString(resources.getString(R.string.pref_key_distance), "0"));
            temperatureUnit = Integer.parseInt(preferences.getString(resources.getString(R.string.pref_key_temperature), "0"));
            windSpeedUnit = Integer.parseInt(preferences.getString(resources.getString(R.string.pref_key_wind_speed), "0"));
            pressureUnit = Integer.parseInt(preferences.getString(resources.getString(R.string.pref_key_pressure), "0"));
            onlyStrongWind = preferences.getBoolean(resources.getString(R.string.pref_key_only_strong_wind), false);
            // When the key is missing this yields true, not the field's initial false.
            hourFormat = preferences.getBoolean(resources.getString(R.string.pref_key_hourformat), true);
            ntpOffset = preferences.getLong("ru.privara.privara.ntp_offset", 0);
            enableGps = preferences.getBoolean(resources.getString(R.string.pref_key_enable_gps), true);
            precipitationUnit = Integer.parseInt(preferences.getString(resources.getString(R.string.pref_key_precipitation), "0"));
            enableCurrentLocation = preferences.getBoolean(resources.getString(R.string.pref_key_enable_current_location), true);
            updatePeriod = Integer.parseInt(preferences.getString(resources.getString(R.string.pref_key_update_period), "0"));
            language = preferences.getString(resources.getString(R.string.pref_key_language), null);

            // No stored language means a first run, so defaults are derived from the device
            // language and then all persisted, and the next start skips this block.
            if (language == null) {

                String langCode = Locale.getDefault().getLanguage();

                // Example: device language "de" gives language "en", temperatureUnit 1,
                // windSpeedUnit 2 and pressureUnit 2; device language "uk" keeps "uk" with all
                // units 0.
                if (!langCode.equals("ru") &&
                        !langCode.equals("uk") &&
                            !langCode.equals("pl")) {

                    language = "en";
                    distanceUnit = 1;
                    temperatureUnit = 1;
                    windSpeedUnit = 2;
                    pressureUnit = 2;
                    onlyStrongWind = true;
                    hourFormat = false;
                    precipitationUnit = 1;

                } else {

                    language = langCode;
                    distanceUnit = 0;
                    temperatureUnit = 0;
                    windSpeedUnit = 0;
                    pressureUnit = 0;
                    onlyStrongWind = true;
                    hourFormat = true;
                    precipitationUnit = 0;
                }

                // These three get the same values in both branches.
                enableGps = true;
                enableCurrentLocation = true;
                updatePeriod = 0;

                // Numeric units are written as strings because the constructor reads them back
                // with getString and parseInt; each line commits its own editor asynchronously
                // through apply.
                preferences.edit().putString(resources.getString(R.string.pref_key_language), this.language).apply();
                preferences.edit().putString(resources.getString(R.string.pref_key_distance), String.valueOf(distanceUnit)).apply();
                preferences.edit().putString(resources.getString(R.string.pref_key_temperature), String.valueOf(temperatureUnit)).apply();
                preferences.edit().putString(resources.getString(R.string.pref_key_wind_speed), String.valueOf(windSpeedUnit)).apply();
                preferences.edit().putString(resources.getString(R.string.pref_key_pressure), String.valueOf(pressureUnit)).apply();
                preferences.edit().putBoolean(resources.getString(R.string.pref_key_only_strong_wind), onlyStrongWind).apply();
                preferences.edit().putBoolean(resources.getString(R.string.pref_key_hourformat), hourFormat).apply();
                preferences.edit().putBoolean(resources.getString(R.string.pref_key_enable_gps), enableGps).apply();
                preferences.edit().putString(resources.getString(R.string.pref_key_precipitation), String.valueOf(precipitationUnit)).apply();
                preferences.edit().putBoolean(resources.getString(R.string.pref_key_enable_current_location), enableCurrentLocation).apply();
                preferences.edit().putString(resources.getString(R.string.pref_key_update_period), String.valueOf(updatePeriod)).apply();
            }

        }
    }
    
    /**
     * Produces the comma form that parseIdList reads; null or empty input gives "". Example: [3,
     * 7] builds "3,7," and the trailing comma is then deleted, giving "3,7".
     */
    public static String join(List<Integer> listOfInts) {
        if (listOfInts == null) {
            return "";
        }

        StringBuilder out = new StringBuilder();

        for (int i = 0; i < listOfInts.size(); i++) {
            out.append(listOfInts.get(i)).append(",");
        }
        if (out.length() > 0) {
            out.deleteCharAt(out.length() - 1);
        }
        return out.toString();
    }

    public static void init(Context pContext) {
        // A new instance drops every lazily loaded cache of the previous one, so all of them are
        // reloaded from preferences on next access.
        instance = new Settings2(pContext);
        setLocale(pContext, instance.language);
    }

    /**
     * Sets the JVM default locale and copies it into the context's resource configuration, so
     * later resource lookups through that context use the chosen language.
     */
    public static void setLocale(final Context pContext, final String pLocale) {

        Locale.setDefault(new Locale(pLocale));

        Locale locale = Locale.getDefault();

        final Configuration configuration = pContext.getResources().getConfiguration();

        configuration.locale = locale;

        pContext.getResources().updateConfiguration(configuration, pContext.getResources().getDisplayMetrics());


    }
    
	//	Список ID - Out: ArrayList<Integer>
    public static List<Integer> parseIdList(String pIdList) {
        // Returns null, not an empty list, for an empty string; getUsedWidgets takes null as
        // "nothing stored". Non-numeric pieces are skipped, so "1,x,3" gives [1, 3].
        List<Integer> result = null;
        if (!pIdList.isEmpty()) {
            String[] ids = pIdList.split(",");
            if (ids.length > 0) {
                result = new ArrayList<>();
                for (String id : ids) {
                    try {
                        result.add(Integer.parseInt(id));
                    } catch (NumberFormatException e) {
                        // Нечисловой ID пропускается
                    }
                }
            }
        }
        return result;
    }
    
    // ----------------------------------------------------------------------------------
    private void waitForLoad() {
    	// Polls every 10 ms and gives up after 200 counted sleeps, about two seconds, returning
    	// even if loading is still on; an interrupted sleep is logged and not counted.
    	int count = 0;
    	while (loadingWeather && count < 200) {
    		try {
				Thread.sleep(10);
				count++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    // ----------------------------------------------------------------------------------
	private void loadFoundLocations() {
		// The list is replaced before parsing, so a parse failure leaves it holding only the
		// entries read so far; a missing key gives "", which JSONArray rejects, leaving it empty.
		foundLocations = new CopyOnWriteArrayList<>();
		try {
			String items = preferences.getString("ru.privara.privara.last_found_locations", "");
			JSONArray arr = new JSONArray(items);
			for (int i = 0; i < arr.length(); ++i) {
				LocationWeather point = new LocationWeather();
				point.fromJson(arr.getJSONObject(i));
				foundLocations.add(point);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ----------------------------------------------------------------------------------
	/**
	 * Удаление данных текущей погоды для локаций, которые более не используются
	 */
    public final void removeUnusedWeatherData() {
    	boolean mustSave = false;
    	// Iterates over a copy of the keys so entries can be removed from the map during the loop;
    	// the map is saved only if at least one entry went.
    	ArrayList<Integer> keyCopy = new ArrayList<>(getWeatherIds());
    	
    	for (int locationId : keyCopy) {
    		if (!isLocationInUse(locationId)) {
    			weatherData.remove(locationId);
    			mustSave = true;
    		}
    	}
    	
    	if (mustSave) {
    		saveWeatherData();
    	}
    }
    

    // ----------------------------------------------------------------------------------
    public final void setCurrentLocation(Location pLocation) {
    	// Stored as "latitude longitude provider" separated by spaces, e.g. "55.75 37.61 gps",
    	// which getCurrentLocation splits back; a null location stores "".
    	String value = "";
    	if (pLocation != null) {
    		value = String.valueOf(pLocation.getLatitude()) + " " + 
    	                String.valueOf(pLocation.getLongitude()) + " " +
    	                pLocation.getProvider();
    	}
    	preferences.edit().putString("ru.privara.privara.current_location", value).apply();
    }

    // ----------------------------------------------------------------------------------
    /**
     * Удаляет локацию из избранного
     * 
     * @param pLocationId   - ID локации
     * @param pRemoveCache  - признак удаления кэша данных текущей погоды
     */
    public final void removeFavorite(int pLocationId, boolean pRemoveCache) {
    	if (favoriteIds == null) {
    		loadFavorites();
    	}
    	// The Integer cast selects remove(Object); an int argument would select remove(int) and
    	// remove by index.
    	favoriteIds.remove((Integer) pLocationId);
    	saveFavorites();
    	
    	// Cached weather goes only when the caller asks for it and isLocationInUse finds no other
    	// use, such as a widget or the notification.
    	if (pRemoveCache && !isLocationInUse(pLocationId)) {
    		removeWeatherData(pLocationId);
    	}
    }
    
    public final void setLastScreen(String pScreenName) {
    	preferences.edit().putString("ru.privara.privara.last_screen", pScreenName).apply();
    }
    
    public final String getLastScreen() {
    	return preferences.getString("ru.privara.privara.last_screen", "");
    }
    
    public final void addFavorites(ArrayList<Integer> pLocationsIds) {
    	if (favoriteIds == null) {
    		loadFavorites();
    	}
    	
    	// Appends the ids as given, without the duplicate check that addFavorite makes.
    	favoriteIds.addAll(pLocationsIds);
    	saveFavorites();
    }
    
    public final void setLastNearbyLoadTime(Calendar pDate) {
    	preferences.edit().putLong("ru.privara.privara.last_load_nearby_location", pDate.getTime().getTime()).apply();
    }
    
    public final Calendar getLastNearbyLoadTime() {
    	Calendar result = Calendar.getInstance();
    	// A missing key yields 0, so the result is the epoch and any age check sees it as long
    	// past.
    	long millis = preferences.getLong("ru.privara.privara.last_load_nearby_location", 0);
    	result.setTimeInMillis(millis);
    	return result;
    }
    
    public final Date getLastUpdateDate() {
    	// A missing key gives Date(0), the epoch.
    	return new Date(preferences.getLong("ru.privara.privara.last_request_update_date", 0l));
    }
    
    public final void setLastUpdateDate(Date pDate) {
    	preferences.edit().putLong("ru.privara.privara.last_request_update_date", pDate.getTime()).apply();
    }
    
    // ----------------------------------------------------------------------------------
    /**
     * Обновление данных погоды для локации
     * @param pLocationWeather данные погоды локации
     */
    public final synchronized void updateWeatherData(LocationWeather pLocationWeather) {
    	// Loads the map lazily, then waits for any load in progress before changing it.
    	if (weatherData == null) {
    		loadWeatherData();
    	}
    	
    	// Дождаться окончания загрузки данных перед их изменением
    	waitForLoad();

    	// An existing entry is updated in place, so that stored object keeps its identity; fields
    	// not assigned below keep their old values.
    	if (weatherData.containsKey(pLocationWeather.locationId)) {

            LocationWeather item = weatherData.get(pLocationWeather.locationId);

            item.currentWeather = pLocationWeather.currentWeather;
            item.loadDate = pLocationWeather.loadDate;

            // Both forecast lists are cleared and refilled from the incoming ones; a null incoming
            // list leaves an empty list, not null.
            ArrayList<DailyForecast> dailyForecast = pLocationWeather.getDailyForecast();
            if (item.dailyForecast == null) {
                item.dailyForecast = new ArrayList<>();
            }
            item.dailyForecast.clear();
            if (dailyForecast != null) {
                item.dailyForecast.addAll(dailyForecast);
            }

            ArrayList<CurrentWeather> hourlyForecast = pLocationWeather.getHourlyForecast();
            if (item.hourlyForecast == null) {
                item.hourlyForecast = new ArrayList<>();
            }
            item.hourlyForecast.clear();
            if (hourlyForecast != null) {
                item.hourlyForecast.addAll(hourlyForecast);
            }
            item.timeOffset = pLocationWeather.timeOffset;
            item.locationName = pLocationWeather.locationName;
            item.locationNameR = pLocationWeather.locationNameR;
    		
    	} else {
            // New locations are stored as the result of LocationWeather.copy; a null result skips
            // the put.
            LocationWeather item = LocationWeather.copy(pLocationWeather);
            if (item != null) {
                weatherData.put(pLocationWeather.locationId, item);
            }
    	}
    	
    	// The whole map is serialized on every update, not only the changed entry.
    	saveWeatherData();
    }

    // ----------------------------------------------------------------------------------
    /**
     * Добавление локации в избранное
     * @param pLocationId ID добавляемой локации
     * @return  true - локация отсутствует в списке избранного
     *          false - локация уже в списке избранного, повторно добавлена не будет 
     */
    public final boolean addFavorite(int pLocationId) {
    	boolean result = false;
    	
    	if (favoriteIds == null) {
    		loadFavorites();
    	}
    	// The int is autoboxed, so contains compares Integer values.
    	if (favoriteIds.contains(pLocationId)) {
            result = false; 
    	} else {
    		favoriteIds.add(pLocationId);
    		saveFavorites();
    		result = true;
    	}
    	return result;
    }
    
    public final void loadFavorites() {
        // StringTokenizer skips empty tokens, so the trailing comma written by saveFavorites is
        // harmless: "5,9," gives [5, 9]. A non-numeric token throws NumberFormatException, leaving
        // favoriteIds partly filled.
        String favorites = preferences.getString("ru.privara.privara.favorites_locations", "");
        
        StringTokenizer tokens = new StringTokenizer(favorites, ",");
        
        favoriteIds = new CopyOnWriteArrayList<Integer>();
    
        while (tokens.countTokens() > 0) {
            int location = Integer.parseInt(tokens.nextToken());
            favoriteIds.add(location);
        }
    }

    public final void saveFavorites() {
        // Writes each id followed by a comma, e.g. [5, 9] becomes "5,9,"; favoriteIds must be
        // loaded first, which every caller here ensures.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < favoriteIds.size(); i++) {
            items.append(favoriteIds.get(i)).append(",");
        }
        preferences.edit().putString("ru.privara.privara.favorites_locations", items.toString()).apply();
    }

    public final ArrayList<Integer> getFavoriteIds() {
    	if (favoriteIds == null) {
    		loadFavorites();
    	}
    	// Returns a new list, so changes by the caller do not reach the stored favorites.
    	return new ArrayList<Integer>(favoriteIds);
    }
    public final synchronized LocationWeather getLocationData(int pLocationId) {
    	LocationWeather result = null;
    	// Id -1 stands for the current point, which comes from getCurrentPoint as the shared
    	// object itself; other ids pass through LocationWeather.copy.
    	if (pLocationId == -1) {
    		result = getCurrentPoint();
    	} else {
        	if (weatherData == null) {
        		loadWeatherData();
        	}
        	
        	// Дождаться окончания загрузки данных перед их чтением
        	waitForLoad();    		
        	result = LocationWeather.copy(weatherData.get(pLocationId));
    	}
    	return result;
    }
    
    // ----------------------------------------------------------------------------------    
    public final void removeFavoriteAndWeather(int pLocationId) {
        removeFavorite(pLocationId, true);
    }
    
    @SuppressLint("UseSparseArrays")
    public final synchronized void loadWeatherData() {
    	// The flag is raised before the new empty map is published, so callers of waitForLoad wait
    	// while entries are added.
    	loadingWeather = true;
    	weatherData = new ConcurrentHashMap<Integer, LocationWeather>();
    	try {
            String items = preferences.getString("ru.privara.privara.base_weather_data", "");
            // An empty or malformed string throws here and the empty catch keeps whatever entries
            // were parsed, with no logging.
            JSONArray arr = new JSONArray(items);
            
            for (int i = 0; i < arr.length(); ++i) {
            	LocationWeather point = new LocationWeather();
                point.fromJson(arr.getJSONObject(i));
                weatherData.put(point.locationId, point);
            }
    	} catch (Exception e) {
    	}
    	loadingWeather = false;
    }

    // ----------------------------------------------------------------------------------
    /**
     *  Локация используется ?
     * @param pLocationId ID локации
     * @return true - локация используется или находится в списке избранных
     *         false - локация не используется
     */
    public final boolean isLocationInUse(int pLocationId) {
    	// Checks run from cheapest to costliest: the last shown favorite, each widget's configured
    	// location (one WidgetPreferences per widget), the gear and notification ids, then
    	// favorites. With the last-favorite key unset it returns 0, so id 0 always counts as in
    	// use.
    	if (getLastFavoriteLocation() == pLocationId) {
    		return true;
    	}
    	for (int id : getWidgetIds()) {
    		WidgetPreferences opt = new WidgetPreferences(context, id);
    		if (opt.getLocation() == pLocationId) {
    			return true;
    		}    		
    	}
    	if (pLocationId == this.getGearLocationId()) {
    		return true;
    	}
        if (pLocationId == this.getNotificationLocationId()) {
            return true;
        }
    	return getFavoriteIds().contains(pLocationId);
    }
    
    // ----------------------------------------------------------------------------------    
    /**
     * Сохранение таблицы погоды в SharedPreferences
     */
    public final void saveWeatherData() {
    	// Needs weatherData loaded; if any entry fails to serialize, the method returns without
    	// writing, so the stored data stays as it was.
    	JSONArray arr = new JSONArray();
    	
    	for (LocationWeather item : weatherData.values()) {
    		if (item == null) {
    			continue;
    		}
    		try {
				arr.put(item.toJson());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
    	}
 	   preferences.edit().putString("ru.privara.privara.base_weather_data", arr.toString()).apply();
    }
    
    // ----------------------------------------------------------------------------------
    /**
     * Сохранение списока виджетов в SharedPrefrences
     */   
    public final void saveWidgetIds() {
    	if (widgetIds == null) {
    		loadWidgetIds();
    	}
    	
    	// Space separated with no trailing separator: [12, 40] becomes "12 40".
    	StringBuilder items = new StringBuilder();
    	for (Integer item : widgetIds) {
    		if (items.length() > 0) {
    			items.append(" ");
    		}
    		items.append(item.intValue());
    	}
 	   preferences.edit().putString("ru.privara.privara.widget_ids", items.toString()).apply();
    }

    public final void loadWidgetIds() {
    	widgetIds = new CopyOnWriteArrayList<Integer>();
    	String ids = preferences.getString("ru.privara.privara.widget_ids", "");
    	// Splitting "" or doubled spaces yields blank pieces, which are skipped; a non-numeric
    	// piece throws NumberFormatException.
    	String[] items = ids.split(" ");
    	if (items.length > 0) {
    		for (String item: items) {
    			if (!item.trim().isEmpty()) {
    				widgetIds.add(Integer.parseInt(item.trim()));
    			}
    		}
    	}
    }
    
    public final ArrayList<Integer> getWidgetIds() {
    	if (widgetIds == null) {
    		loadWidgetIds();
    	}
    	ArrayList<Integer> result = new ArrayList<Integer>();
    	// A copy of the list, so the caller cannot change the stored widget ids.
    	result.addAll(widgetIds);
    	return result;
    }

    public final void addWidget(int pWidgetId) {
    	if (widgetIds == null) {
    		loadWidgetIds();
    	}
    	
    	boolean canSave = false;
    	// Adds only an id not yet present, and saves only in that case.
    	if (!widgetIds.contains(pWidgetId)) {
    		widgetIds.add(pWidgetId);
    		canSave = true;
    	}
    	
    	if (canSave) {
    		saveWidgetIds();
    	}
    }
    
	public final synchronized ArrayList<LocationWeather> getWeatherList() {
		
        if (weatherData == null) {
			loadWeatherData();
		}

        waitForLoad();

        // The list is new but holds the stored objects, so changing them changes the cache without
        // saving it.
        return new ArrayList<>(weatherData.values());
    }

    public final synchronized ArrayList<Integer> getWeatherIds() {

    	if (weatherData == null) {
			loadWeatherData();
		}

        waitForLoad();

        return new ArrayList<>(weatherData.keySet());
    }

    public final int getLastFavoriteLocation() {
        // Returns 0 when unset; setLastFavoriteTab writes this same key.
        return preferences.getInt("ru.privara.privara.last_show_favorite_lcation", 0);
    }
    
    public final void setLastFavoriteTab(int pLocationId) {
        preferences.edit().putInt("ru.privara.privara.last_show_favorite_lcation", pLocationId).apply();
    }    

    public final synchronized void removeWeatherData(int pLocationId) {
    	if (weatherData == null) {
    		loadWeatherData();
    	}
    	
    	// Removes even when the location is still in use, unlike removeUnusedWeatherData.
    	weatherData.remove(pLocationId);
    	saveWeatherData();
    }

    public final void setLastMainTab(int pTabId) {
        preferences.edit().putInt("ru.privara.privara.last_main_tab", pTabId).apply();
    }

    public final void setLastDetailsTab(int pTabId) {
        preferences.edit().putInt("ru.privara.privara.last_details_tab", pTabId).apply();
    }

    public final void setLastChildScroll(int pValue) {
    	preferences.edit().putInt("ru.privara.privara.last_child_scroll", pValue).apply();
    }

    public final ArrayList<LocationWeather> getNearbyLocations() {
    	ArrayList<LocationWeather> result = new ArrayList<LocationWeather>();
    	// Returns null, not an empty list, on a parse failure, including when nothing is stored
    	// yet, since "" is not a valid JSON array.
    	try {
			String list = preferences.getString("ru.privara.privara.last_nearby_locations", "");
		    JSONArray arr = new JSONArray(list);
		    for (int i = 0; i < arr.length(); ++i) {
		    	LocationWeather point = new LocationWeather();
		    	point.fromJson(arr.getJSONObject(i));
		    	result.add(point);
		    }
    	} catch (Exception e) {
    		e.printStackTrace();
    		result = null;
    	}
    	return result;
    }

    public final void saveNearbyLocations(ArrayList<LocationWeather> pLocations) {
    	// A null list stores "[]"; if any entry fails to serialize, nothing is written and the
    	// load time is not updated.
    	JSONArray arr = new JSONArray();
    	if (pLocations != null) {
    		for (LocationWeather it: pLocations) {
    			try {
					arr.put(it.toJson());
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
    		}
    	}
    	preferences.edit().putString("ru.privara.privara.last_nearby_locations", arr.toString()).apply();
    	// The load time is stamped only after a successful write.
    	setLastNearbyLoadTime(Calendar.getInstance());
    }
    
    public final ArrayList<LocationWeather> getFoundLocations() {
    	if (foundLocations == null) {
    		loadFoundLocations();
    	}
    	ArrayList<LocationWeather> result = new ArrayList<LocationWeather>();
    	result.addAll(foundLocations);
    	return result;    	
    }
    
    public final void saveFoundLocations(ArrayList<LocationWeather> pLocations) {
    	JSONArray arr = new JSONArray();
    	if (pLocations != null) {
    		for (LocationWeather item: pLocations) {
    			try {
					arr.put(item.toJson());
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
    		}
    	}
    	preferences.edit().putString("ru.privara.privara.last_found_locations", arr.toString()).apply();
    	// Reloads the cache from preferences, which apply has already updated in memory, so
    	// getFoundLocations returns what was just stored.
    	loadFoundLocations();
    }
    
    public final List<Integer> getUsedWidgets() {
    	List<Integer> result = parseIdList(preferences.getString("ru.privara.privara.used_detail_widgets", ""));
    	// Nothing stored gives null and the default widgets 0 to 6; a stored string with only
    	// non-numeric ids gives an empty list instead.
    	if (result == null) {
    		result = new ArrayList<Integer>();

    		result.add(0);
    		result.add(1);
    		result.add(2);
    		result.add(3);
    		result.add(4);
    		result.add(5);
    		result.add(6);
    	}
    	return result;
    }
    
    public final void setUsedWidgets(List<Integer> pValues) {
    	// A null list is stored as "", which getUsedWidgets later reads back as the default set.
    	preferences.edit().putString("ru.privara.privara.used_detail_widgets", join(pValues)).apply();
    }
    
    public final void setSortedWidgets(List<Integer> pValues) {
    	preferences.edit().putString("ru.privara.privara.sorted_detail_widgets", join(pValues)).apply();
    }
    
    public final int getGearLocationId() {
    	return preferences.getInt("ru.privara.privara.watch_samsung_gear_location_id", -1);
    }

    public final boolean isNotificationEnabled() {
        return preferences.getBoolean("ru.privara.privara.sb_notification_enabled", false);
    }

    public final int getNotificationLocationId() {
        return preferences.getInt("ru.privara.privara.sb_notification_location_id", -1);
    }

    public final void setNotificationLocationId(int pValue) {
        preferences.edit().putInt("ru.privara.privara.sb_notification_location_id", pValue).apply();
    }

    public final int getNotificationBackgroundColor() {
        return preferences.getInt("ru.privara.privara.sb_notification_background_color", android.support.v4.content.ContextCompat.getColor(context, R.color.background_dark));
    }

    public final Location getCurrentLocation() {
    	Location result = null;
    	String prefValue = preferences.getString("ru.privara.privara.current_location", "");
        // "" splits into one piece, so with nothing stored the result is null. Example: "55.75
        // 37.61 gps" gives latitude 55.75, longitude 37.61 and provider gps, parsed as float
        // before being widened to double.
        String[] parts = prefValue.split(" ");
        if (parts.length >= 2) {
           result = new Location("");
           result.setLatitude(Float.parseFloat(parts[0]));
           result.setLongitude(Float.parseFloat(parts[1]));
           if (parts.length == 3) {
               result.setProvider(parts[2]);
           }
        }
        return result;
    }
    
    public final void setCurrentPoint(LocationWeather pLocation) {
        String value = "";
    	if (pLocation != null) {
    		try {
				// The location is serialized once for preferences and again to refresh
				// currentPoint through fromJson, so currentPoint is a separate object from the
				// caller's. If toJson throws first, value stays "" and the stored point is cleared
				// while currentPoint is left unchanged.
				value = pLocation.toJson().toString();
				if (currentPoint == null) {
					currentPoint = new LocationWeather();
				}
				currentPoint.fromJson(pLocation.toJson());
			} catch (Exception e) {
				e.printStackTrace();
			}
    	} else {
    		currentPoint = null;
    	}
        preferences.edit().putString("ru.privara.privara.last_current_point", value).apply();
    }
    
    
    public final LocationWeather getCurrentPoint() {
    	// Parsed lazily on first access; a blank stored value leaves null, and a parse failure
    	// resets it to null so the next call tries again.
    	if (currentPoint == null) {
    		String value = preferences.getString("ru.privara.privara.last_current_point", "");
    		if (!value.trim().isEmpty()) {
    			currentPoint = new LocationWeather();
    			try {
					JSONObject obj = new JSONObject(value);
					currentPoint.fromJson(obj);
				} catch (Exception e) {
					e.printStackTrace();
					currentPoint = null;
				}
    		}
    	}
    	return currentPoint;
    }
}
