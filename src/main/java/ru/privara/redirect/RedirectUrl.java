/*
 * Passes the redirect package's language codes through PrivaraApi.normalizeLanguage, so the
 * redirect address uses the same language form as the forecast requests.
 */
package ru.privara.redirect;

import ru.privara.data.PrivaraApi;

/**
 * Parameters of the web site's redirect address.
 */
public final class RedirectUrl {

    private RedirectUrl() {
    }

    /**
     * The site's language code, normalised as the forecast service takes it ("uk" is "ua").
     */
    public static String normalizeLanguage(String language) {
        return PrivaraApi.normalizeLanguage(language);
    }
}
