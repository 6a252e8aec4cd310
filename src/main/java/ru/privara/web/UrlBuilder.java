/*
 * Builds the browser redirect address from the app language and the system locale. Both are passed
 * through PrivaraApi.normalizeLanguage, so a locale is mapped by the same rule as a language code.
 */
package ru.privara.web;

import ru.privara.data.PrivaraApi;

/**
 * Builds the addresses of the web site that the app opens in a browser.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /**
     * The site's redirect address for the app language and the system locale, both normalised as
     * the forecast service expects them.
     */
    public static String buildRedirectUrl(String language, String systemLocale) {
        // The two values are joined into the query as normalizeLanguage returns them, with no
        // further encoding, followed by a fixed from=android marker.
        return "https://services.weather.example/inform-service/redirect/?lang=" + PrivaraApi.normalizeLanguage(language)
                + "&locale=" + PrivaraApi.normalizeLanguage(systemLocale) + "&from=android";
    }
}
