/*
 * Resolves translations only in the locale returned by BrowserLocaleFormat.getLocaleFromBrowser(),
 * whatever locale a caller passes. Bundle lookup, formatting and fallbacks stay in
 * SimpleI18NProvider.
 */
package be.tallenex.vaadincommon.i18n;

import be.tallenex.vaadincommon.session.BrowserLocaleFormat;

import java.util.List;
import java.util.Locale;

public class BrowserLocaleI18NProvider extends SimpleI18NProvider {

    public BrowserLocaleI18NProvider(String prefix) {
        super(prefix);
    }

    public BrowserLocaleI18NProvider(String prefix, List<Locale> providedLocales) {
        super(prefix, providedLocales);
    }

    public BrowserLocaleI18NProvider(String prefix, List<Locale> providedLocales, ClassLoader classLoader) {
        super(prefix, providedLocales, classLoader);
    }

    public static BrowserLocaleI18NProvider create(String prefix) {
        return new BrowserLocaleI18NProvider(prefix);
    }

    /**
     * The locale argument is discarded, so Vaadin's own getTranslation calls and inherited
     * get(Locale, ...) calls both end up in the browser locale.
     */
    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        return super.getTranslation(key, BrowserLocaleFormat.getLocaleFromBrowser(), params);
    }

    public String get(String key, Object... params) {
        return get(BrowserLocaleFormat.getLocaleFromBrowser(), key, params);
    }

}
