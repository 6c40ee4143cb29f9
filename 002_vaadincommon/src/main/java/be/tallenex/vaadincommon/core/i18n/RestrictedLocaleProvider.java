package be.tallenex.vaadincommon.core.i18n;

import be.tallenex.vaadincommon.core.config.I18NProviderConfig;
import be.tallenex.vaadincommon.core.session.BrowserLocaleFormat;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RestrictedLocaleProvider implements LocaleProvider {
    
    private static final Logger log = LoggerFactory.getLogger(RestrictedLocaleProvider.class);
    
    private final List<Locale> locales;
    /**
     * Stays null when no locales are configured, and getEffectiveLocale then returns null for an
     * unsupported browser locale.
     */
    private Locale defaultLocale = null;
    
    public RestrictedLocaleProvider(I18NProviderConfig config) {
        List<String> localeStrings = config.getLocales();
        
        // forLanguageTag expects hyphenated BCP 47 tags such as "nl-BE".
        locales = localeStrings.stream().map(Locale::forLanguageTag).collect(Collectors.toList());
        
        if (!locales.isEmpty()) {
            // The first configured locale is the fallback, so the order of the configured list
            // matters.
            defaultLocale = locales.get(0);
        }
        
        log.info("Configured supported locales: {}", localeStrings);
    }
    
    @Override
    public List<Locale> getLocales() {
        return locales;
    }
    
    @Override
    public Locale getEffectiveLocale() {
        Locale browserLocale = BrowserLocaleFormat.getLocaleFromBrowser();
        // The browser locale itself is returned, not the matching configured entry; with only "de"
        // configured, "de-AT" stays "de-AT".
        return isSupportedLocale(browserLocale) ? browserLocale : defaultLocale;
    }

    private boolean isSupportedLocale(Locale locale) {
        if (locale == null) {
            return false;
        }
        if (getLocales().contains(locale)) {
            return true;
        }
        // Browsers commonly send a region variant (e.g. "nl-BE", "de-AT") that is not listed as a
        // supported locale but is still translatable. Treat it as supported when the language matches;
        // otherwise it would fall back to the default locale and show the wrong language.
        String language = locale.getLanguage();
        return getLocales().stream().anyMatch(supported -> supported.getLanguage().equals(language));
    }
}
