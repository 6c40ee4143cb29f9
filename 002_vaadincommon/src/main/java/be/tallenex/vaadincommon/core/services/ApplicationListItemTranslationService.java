/*
 * Gives callers a locale-aware front over the translation cache: the overloads without a locale
 * resolve the current language through the LocaleProvider on each call and pass it in, while the
 * overloads taking a locale pass it through unchanged. Fallback to default texts, loading on a
 * miss and null handling all happen in the cache.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.i18n.LocaleProvider;

import org.springframework.stereotype.Service;

@Service
public class ApplicationListItemTranslationService {

    private final ApplicationListItemTranslationCache cache;
    private final LocaleProvider localeProvider;

    public ApplicationListItemTranslationService(ApplicationListItemTranslationCache cache,
                                                 LocaleProvider localeProvider) {
        this.cache = cache;
        this.localeProvider = localeProvider;
    }

    /**
     * Read anew on each call, so a locale change applies to the next lookup without any state held
     * here.
     */
    public String getCurrentLocale() {
        return localeProvider.getEffectiveLocale().getLanguage();
    }

    public ApplicationListItemTranslationCache.CachedTranslation getTranslation(Long itemId) {
        return cache.getTranslationById(itemId, getCurrentLocale());
    }

    public ApplicationListItemTranslationCache.CachedTranslation getTranslation(String listCode, String itemValue) {
        return cache.getTranslationByCode(listCode, itemValue, getCurrentLocale());
    }

    /**
     * Returns null only when the item is neither cached nor found by the cache's repository
     * lookup.
     */
    public String getLabel(Long itemId) {
        return cache.getLabelById(itemId, getCurrentLocale());
    }

    public String getLabel(String listCode, String itemValue) {
        return cache.getLabelByCode(listCode, itemValue, getCurrentLocale());
    }

    public String getDescription(Long itemId) {
        return cache.getDescriptionById(itemId, getCurrentLocale());
    }

    public String getDescription(String listCode, String itemValue) {
        return cache.getDescriptionByCode(listCode, itemValue, getCurrentLocale());
    }

    public ApplicationListItemTranslationCache.CachedTranslation getTranslation(Long itemId, String locale) {
        return cache.getTranslationById(itemId, locale);
    }

    public ApplicationListItemTranslationCache.CachedTranslation getTranslation(String listCode, String itemValue, String locale) {
        return cache.getTranslationByCode(listCode, itemValue, locale);
    }

    public String getLabel(Long itemId, String locale) {
        return cache.getLabelById(itemId, locale);
    }

    public String getLabel(String listCode, String itemValue, String locale) {
        return cache.getLabelByCode(listCode, itemValue, locale);
    }

    public String getDescription(Long itemId, String locale) {
        return cache.getDescriptionById(itemId, locale);
    }

    public String getDescription(String listCode, String itemValue, String locale) {
        return cache.getDescriptionByCode(listCode, itemValue, locale);
    }

    /**
     * Hands out the shared cache bean itself, so callers can also reach its write, invalidate and
     * reload methods.
     */
    public ApplicationListItemTranslationCache getCache() {
        return cache;
    }
}
