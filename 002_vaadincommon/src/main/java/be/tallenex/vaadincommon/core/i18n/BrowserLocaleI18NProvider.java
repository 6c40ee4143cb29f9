/*
 * Translates with the locale that BrowserLocaleFormat.getLocaleFromBrowser returns on each call,
 * ignoring any locale the caller passes.
 */
package be.tallenex.vaadincommon.core.i18n;

import be.tallenex.vaadincommon.core.session.BrowserLocaleFormat;

import java.util.List;
import java.util.Locale;

public class BrowserLocaleI18NProvider extends SimpleI18NProvider {

    public BrowserLocaleI18NProvider(List<String> bundleNames) {
        super(bundleNames);
    }

    public BrowserLocaleI18NProvider(List<String> bundleNames, List<Locale> providedLocales) {
        super(bundleNames, providedLocales);
    }

    public BrowserLocaleI18NProvider(List<String> bundleNames, List<Locale> providedLocales, ClassLoader classLoader) {
        super(bundleNames, providedLocales, classLoader);
    }

    public static BrowserLocaleI18NProvider create(List<String> bundleNames) {
        return new BrowserLocaleI18NProvider(bundleNames);
    }


    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        // The locale parameter is dropped, so every entry point in SimpleI18NProvider that lands
        // here uses the browser locale.
        return super.getTranslation(key, BrowserLocaleFormat.getLocaleFromBrowser(), params);
    }

    public String get(String key, Object... params) {
        // SimpleI18NProvider.get calls getTranslation, which reads the browser locale again.
        return get(BrowserLocaleFormat.getLocaleFromBrowser(), key, params);
    }

}
