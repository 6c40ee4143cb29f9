/*
 * Holds a locale provider, a SimpleI18NProvider and an ApplicationListItemTranslationCache, all
 * set once through the constructor and never reassigned.
 */
package be.tallenex.vaadincommon.core.i18n;

import be.tallenex.vaadincommon.core.services.ApplicationListItemTranslationCache;

public class Localizer {
    private final LocaleProvider localeProvider;
    private final SimpleI18NProvider i18nProvider;
    private final ApplicationListItemTranslationCache applicationListItemTranslationCache;

    public Localizer(LocaleProvider localeProvider, SimpleI18NProvider i18nProvider, ApplicationListItemTranslationCache applicationListItemTranslationCache) {
        this.localeProvider = localeProvider;
        this.i18nProvider = i18nProvider;
        this.applicationListItemTranslationCache = applicationListItemTranslationCache;
    }

}
