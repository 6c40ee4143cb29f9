/*
 * Fixed-locale provider preset to the vaadin-i18n.translations bundle, so every lookup uses the
 * locale passed at construction.
 */
package be.tallenex.vaadincommon.i18n;

import java.util.Locale;

public class DefaultFixedLocaleI18NProvider extends FixedLocaleI18NProvider {
    public DefaultFixedLocaleI18NProvider(Locale locale) {
        super(locale, "vaadin-i18n.translations");
    }

    public static DefaultFixedLocaleI18NProvider create(Locale locale) {
        return new DefaultFixedLocaleI18NProvider(locale);
    }
}
