package be.tallenex.vaadincommon.core.i18n;

import java.util.List;
import java.util.Locale;

/**
 * Provides information about supported locales
 */
public interface LocaleProvider {
    /**
     * Gets the list of supported locales
     * @return list of available locales
     */
    List<Locale> getLocales();
    
    /**
     * Determines the effective locale to use
     * @return the locale to use for translations
     */
    Locale getEffectiveLocale();
}
