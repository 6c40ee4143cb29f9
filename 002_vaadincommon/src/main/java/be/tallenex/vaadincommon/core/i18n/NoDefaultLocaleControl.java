package be.tallenex.vaadincommon.core.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Ensures that resource bundles are not looked up for the default system locale
 * when no bundle matches the requested locale.
 * For example, if requesting German (de-DE) translations, messages_en_US.properties
 * (the default system locale) will not be used as a fallback.
 */
public class NoDefaultLocaleControl extends ResourceBundle.Control {
    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        // Returning null stops the lookup from falling back to Locale.getDefault(). It ends at the
        // base bundle, or with a MissingResourceException if there is none.
        return null;
    }
}
