/*
 * Pins every translation to the locale given at construction, overriding whatever locale Vaadin or
 * callers pass. Lookup and formatting come from SimpleI18NProvider.
 */
package be.tallenex.vaadincommon.i18n;

import java.util.Locale;

public class FixedLocaleI18NProvider extends SimpleI18NProvider {

    private final Locale locale;


    public FixedLocaleI18NProvider(Locale locale, String prefix) {
        super(prefix);
        this.locale = locale;
    }

    public static FixedLocaleI18NProvider create(Locale locale, String prefix) {
        return new FixedLocaleI18NProvider(locale, prefix);
    }

    /**
     * this.locale is needed here because the parameter shadows the field.
     */
    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        return super.getTranslation(key, this.locale, params);
    }

    public String get(String key, Object... params) {
        return get(locale, key, params);
    }

}
