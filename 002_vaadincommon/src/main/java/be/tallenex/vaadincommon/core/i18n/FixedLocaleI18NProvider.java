/*
 * Translates every key with the locale given at construction, whatever locale the caller passes.
 */
package be.tallenex.vaadincommon.core.i18n;

import java.util.List;
import java.util.Locale;

public class FixedLocaleI18NProvider extends SimpleI18NProvider {

    private final Locale locale;

    public FixedLocaleI18NProvider(Locale locale, List<String> bundleNames) {
        super(bundleNames);
        this.locale = locale;
    }

    public static FixedLocaleI18NProvider create(Locale locale, List<String> bundleNames) {
        return new FixedLocaleI18NProvider(locale, bundleNames);
    }

    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        // this.locale is needed because the parameter shadows the field; a null locale falls back
        // to Locale.getDefault() in SimpleI18NProvider.
        return super.getTranslation(key, this.locale, params);
    }

    public String get(String key, Object... params) {
        return get(locale, key, params);
    }

}
