/*
 * Wraps the service calls that find cities and fetch forecasts. Each static method creates an
 * HttpClient with the caller's timeout and timestamp listener, turns its arguments into a
 * parameter map, sends it to the "cities" or "forecast" method through request, and returns the
 * list that PrivaraXmlParser builds from the response body. A ServiceException from the request
 * reaches the caller unchanged.
 */
package ru.privara.data;

import java.util.ArrayList;
import java.util.HashMap;

import ru.privara.data.error.ServiceException;
import ru.privara.data.parse.PrivaraXmlParser;

public final class PrivaraApi {

    private static PrivaraApi _instance = null;

    private PrivaraApi() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PrivaraApi getInstance() {
        if (_instance == null) {
            _instance = new PrivaraApi();
        }
        return _instance;
    }

    /**
     * Maps "uk" in any letter case to "ua"; every other code, such as "en" or "ru", passes through
     * unchanged, and a null argument throws NullPointerException.
     */
    public static String normalizeLanguage(String localeLanguage) {
        if (localeLanguage.equalsIgnoreCase("uk")) {
            return "ua";
        } else {
            return localeLanguage;
        }
    }

    public static ArrayList<LocationWeather> getCitiesByLocation(
            double lat, double lon,
            int count,
            String locale,
            boolean withFacts,
            int timeout,
            boolean requestRealDistance,
            HttpClient.TimestampListener timestampListener) throws ServiceException {
        HttpClient http = new HttpClient(timeout, timestampListener);
        String language = normalizeLanguage(locale);

        HashMap<String, String> params = new HashMap<>();
        // Coordinates are sent in Double.toString form, so 55.75 becomes "55.75".
        params.put("lat", String.valueOf(lat));
        params.put("lng", String.valueOf(lon));
        params.put("lat_lng", "1");
        params.put("count", String.valueOf(count));
        params.put("lang", language);
        params.put("with_facts", withFacts ? "1" : "0");
        // real_distance is sent only when requested; otherwise the key is left out rather than
        // sent as "0".
        if (requestRealDistance) {
            params.put("real_distance", "1");
        }

        // Passes back the timeout the client was built with, which is the value given to this
        // method.
        String doc = http.request(params, "cities", http.timeoutMillis);

        return new PrivaraXmlParser().parse(doc);
    }

    public static ArrayList<LocationWeather> getCitiesByCellTower(
            int mnc, int mcc, int lac, int cellid,
            int count,
            String locale,
            boolean withFacts,
            int timeout,
            boolean requestRealDistance,
            HttpClient.TimestampListener timestampListener) throws ServiceException {
        HttpClient http = new HttpClient(timeout, timestampListener);
        String language = normalizeLanguage(locale);

        HashMap<String, String> params = new HashMap<>();
        // Cell tower identifiers replace the coordinates in this request, and lat_lng is not sent.
        params.put("mnc", String.valueOf(mnc));
        params.put("mcc", String.valueOf(mcc));
        params.put("lac", String.valueOf(lac));
        params.put("cellid", String.valueOf(cellid));
        params.put("count", String.valueOf(count));
        params.put("lang", language);
        params.put("with_facts", withFacts ? "1" : "0");
        if (requestRealDistance) {
            params.put("real_distance", "1");
        }

        String doc = http.request(params, "cities", http.timeoutMillis);

        return new PrivaraXmlParser().parse(doc);
    }

    public static ArrayList<LocationWeather> getForecast(
            int city, String locale, int timeout,
            HttpClient.TimestampListener timestampListener) throws ServiceException {
        HttpClient http = new HttpClient(timeout, timestampListener);
        String language = normalizeLanguage(locale);

        HashMap<String, String> params = new HashMap<>();
        // A forecast request carries only the city id and the normalized language.
        params.put("city", String.valueOf(city));
        params.put("lang", language);

        String doc = http.request(params, "forecast", http.timeoutMillis);

        return new PrivaraXmlParser().parse(doc);
    }

}
