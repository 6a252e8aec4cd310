/*
 * Performs the GET requests to the forecast service: buildUrl assembles the address from the base
 * URL, a method name and a parameter map, and request opens the connection, reports the server
 * timestamp header to an optional listener, and returns the body of a 200 response as a string.
 * Every failure is turned into a ServiceException carrying a code. searchCities prepares its own
 * parameter map and hands it to request.
 */
package ru.privara.data;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import ru.privara.data.error.ServiceException;

public final class HttpClient {
    private final TimestampListener timestampListener;
    /**
     * Package-visible so callers in this package can pass it back into request, which uses it for
     * both the connect and the read timeout.
     */
    final int timeoutMillis;

    /**
     * Called after each response whose status was read, including non-200 ones, with milliseconds,
     * or 0 when the header is missing.
     */
    public interface TimestampListener {
        void onTimestamp(long timestamp);
    }

    public HttpClient(int timeout, TimestampListener timestampListener) {
        timeoutMillis = timeout;
        this.timestampListener = timestampListener;
    }

    /**
     * The service's address, scheme included. The system property privara.forecast.url, read at
     * each call, points it elsewhere (the stand-in on 127.0.0.1 in runs and tests).
     */
    private static final String BASE_SITE_URL = "https://api.forecast-provider.example";

    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * The address and the method fill the two %s. The mask ends in "?", so buildUrl appends parameters directly.
     */
    private static final String URL_MASK = "%s/inform-service/" + API_KEY + "/%s/?";

    /**
     * With params city=123 and lang=en and method "forecast", the result is the base address,
     * "/inform-service/", the key, then "/forecast/?city=123&lang=en" once the trailing '&' is
     * trimmed. Parameter order follows HashMap iteration and is not fixed. Values are appended as
     * given, so callers must encode them; an empty map leaves the URL ending in "?".
     */
    public static String buildUrl(HashMap<String, String> params, String method) {
        String url = String.format(URL_MASK, System.getProperty("privara.forecast.url", BASE_SITE_URL), method);
        for (Map.Entry<String, String> p : params.entrySet()) {
            url += p.getKey() + "=" + p.getValue() + "&";
        }
        if (url.charAt(url.length() - 1) == '&') {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public final String searchCities(String q, String language) throws ServiceException {
        HashMap<String, String> params = new HashMap<>();
        try {
            // URLEncoder.encode declares a checked UnsupportedEncodingException; on any exception
            // the raw query is used. For example "New York" is sent as "New+York".
            params.put("startsWith", URLEncoder.encode(q, "UTF-8"));
        } catch (Exception e) {
            params.put("startsWith", q);
        }
        params.put("search_all", "1");
        params.put("lang", language);
        params.put("with_facts", "1");
        params.put("lat_lng", "1");
        params.put("with_tzone", "1");
        params.put("count", "10");
        return request(params, "cities", timeoutMillis);
    }

    final String request(HashMap<String, String> params, String method, int timeout) throws ServiceException {
        String url = buildUrl(params, method);
        String result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            connection.setRequestMethod("GET");
            String androidVersion = android.os.Build.VERSION.RELEASE;
            String productModel = Build.MANUFACTURER + " " + android.os.Build.DEVICE;
            connection.setRequestProperty("User-Agent", "Forecast Android v2, " + productModel + ", " + androidVersion);
            connection.setUseCaches(false);
            // getResponseCode sends the request; the timestamp is read before the status check so
            // the listener also hears about error responses.
            int responseCode = connection.getResponseCode();
            // The server time arrives in seconds
            if (timestampListener != null) {
                // A header value of 1500 gives 1500000.
                timestampListener.onTimestamp(connection.getHeaderFieldInt("X-Privara-Timestamp", 0) * 1000L);
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                int oneByte;
                while ((oneByte = is.read()) != -1) {
                    outputStream.write(oneByte);
                }

                // The bytes are decoded with the platform's default charset.
                result = new String(outputStream.toByteArray());

                outputStream.close();
                is.close();
                connection.disconnect();
            } else {
                throw new ServiceException(5);
            }
        } catch (MalformedURLException e) {
            throw new ServiceException(9);
        } catch (SocketTimeoutException e) {
            throw new ServiceException(10);
        } catch (UnknownHostException e) {
            throw new ServiceException(8);
        } catch (IOException e) {
            throw new ServiceException(9);
        } finally {
            // Also releases the stream and connection on a status other than 200 or a failed read.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
