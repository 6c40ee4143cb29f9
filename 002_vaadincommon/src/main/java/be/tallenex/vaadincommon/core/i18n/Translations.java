/*
 * Turns message keys, roles, permissions and application list items into text for the current
 * effective locale, through one lazily created shared instance. The static helpers all go through
 * getInstance, whose private constructor fetches the locale provider, the i18n provider and the
 * list item translation cache from the Spring context. Those beans are fetched once, on the first
 * call, so the application context must be ready before any text is translated. Keys go to the
 * i18n provider, and list items are looked up by id and language code in the cache.
 */
package be.tallenex.vaadincommon.core.i18n;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.services.ApplicationListItemTranslationCache;

import com.vaadin.flow.i18n.I18NProvider;

public class Translations {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so that other threads
     * never see a partly built instance.
     */
    private static volatile Translations instance;

    private final LocaleProvider localeProvider;
    private final SimpleI18NProvider i18nProvider;
    private final ApplicationListItemTranslationCache applicationListItemTranslationCache;

    private Translations() {
        this.localeProvider = ApplicationContextProvider.getBean(LocaleProvider.class);
        // The cast throws ClassCastException if the registered I18NProvider bean is not a
        // SimpleI18NProvider.
        this.i18nProvider = (SimpleI18NProvider) ApplicationContextProvider.getBean(I18NProvider.class);
        this.applicationListItemTranslationCache = ApplicationContextProvider.getBean(ApplicationListItemTranslationCache.class);
    }

    public static Translations getInstance() {
        if (instance == null) {
            synchronized (Translations.class) {
                // The second null check, inside the lock, stops two threads that both saw null
                // from each building an instance.
                if (instance == null) {
                    instance = new Translations();
                }
            }
        }
        return instance;
    }

    public static String translate(String key, Object... params) {
        return getInstance().get(key, params);
    }

    public static String translatePermission(String permission) {
        if (permission == null) {
            return "";
        }
        String key = "permission." + permission;
        String translation = translate(key);
        // If the provider hands back the key unchanged, the text counts as missing and the bare
        // permission is returned. For example, "EDIT" with no "permission.EDIT" entry gives
        // "EDIT".
        return translation.equals(key) ? permission : translation;
    }

    public static String translate(Role role) {
        return getInstance().get(role);
    }

    public static String translate(ApplicationListItem applicationListItem) {
        return getInstance().get(applicationListItem);
    }

    public static String translateApplicationListItemById(Long applicationListItemId) {
        return getInstance().getApplicationListItemTranslationById(applicationListItemId);
    }

    private String get(ApplicationListItem applicationListItem) {
        if (applicationListItem == null) {
            // A null item yields null, not the empty string that translatePermission returns for
            // null.
            return null;
        }
        return getApplicationListItemTranslationById(applicationListItem.getId());
    }

    private String getApplicationListItemTranslationById(Long applicationListItemId) {
        // The cache is queried with the language code only, such as "nl", so region variants of
        // one language share a label.
        return applicationListItemTranslationCache.getLabelById(
            applicationListItemId, localeProvider.getEffectiveLocale().getLanguage());
    }

    public String get(Role role) {
        // A constant named ADMIN becomes the key "role.ADMIN". A null role throws
        // NullPointerException here.
        return get("role." + role.name());
    }

    public String get(String key, Object... params) {
        // The locale is read again on every call, so a locale change takes effect on the next
        // lookup.
        return i18nProvider.get(localeProvider.getEffectiveLocale(), key, params);
    }

    /**
     * @deprecated Use {@link #getInstance()} or static methods like {@link #translate(String, Object...)} instead.
     */
    @Deprecated(since = "1.0", forRemoval = true)
    public static Translations createCommonTranslations() {
        // Returns the same shared instance as getInstance.
        return getInstance();
    }
}
