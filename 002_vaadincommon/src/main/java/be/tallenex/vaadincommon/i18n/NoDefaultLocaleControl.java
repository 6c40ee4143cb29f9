package be.tallenex.vaadincommon.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A {@link ResourceBundle.Control} that prevents to return the system's default locale.
 */
public class NoDefaultLocaleControl extends ResourceBundle.Control {
    /**
     * Null skips the JVM default locale, but the base bundle still applies.
     */
    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        return null;
    }
}
