/*
 * Fixed-locale provider preset to the single bundle vaadin-i18n.translations; create is a static
 * shorthand for the constructor.
 */
package be.tallenex.vaadincommon.core.i18n;

import java.util.Collections;
import java.util.Locale;

public class DefaultFixedLocaleI18NProvider extends FixedLocaleI18NProvider {

    public DefaultFixedLocaleI18NProvider(Locale locale) {
        super(locale, Collections.singletonList("vaadin-i18n.translations"));
    }

    public static DefaultFixedLocaleI18NProvider create(Locale locale) {
        return new DefaultFixedLocaleI18NProvider(locale);
    }
}
