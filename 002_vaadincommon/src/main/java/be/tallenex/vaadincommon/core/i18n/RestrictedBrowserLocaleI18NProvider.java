package be.tallenex.vaadincommon.core.i18n;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A simple I18N provider that restricts translations to an allowed set of locales.
 * The locale to translate with is determined by the {@link LocaleProvider}.
 */
public class RestrictedBrowserLocaleI18NProvider extends SimpleI18NProvider {

    private final LocaleProvider localeProvider;

    public RestrictedBrowserLocaleI18NProvider(List<String> bundleNames, LocaleProvider localeProvider) {
        // The empty check can only follow super(...). The locales read here become the fixed
        // provided-locales list.
        super(bundleNames, localeProvider.getLocales());
        if (localeProvider.getLocales().isEmpty()) {
            throw new IllegalArgumentException("At least one locale must be specified");
        }
        this.localeProvider = localeProvider;
    }

    public RestrictedBrowserLocaleI18NProvider(LocaleProvider localeProvider) {
        this(Collections.singletonList("vaadin-i18n.translations"), localeProvider);
    }

    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        // The locale argument is ignored; the provider decides, including region variants that are
        // not listed themselves.
        return super.getTranslation(key, localeProvider.getEffectiveLocale(), params);
    }

    public String get(String key, Object... params) {
        return get(localeProvider.getEffectiveLocale(), key, params);
    }

    /**
     * Gets the list of supported locales
     * @return unmodifiable list of available locales
     */
    public List<Locale> getSupportedLocales() {
        // An unmodifiable view, so later changes to the provider's list still show through.
        return Collections.unmodifiableList(localeProvider.getLocales());
    }
}
