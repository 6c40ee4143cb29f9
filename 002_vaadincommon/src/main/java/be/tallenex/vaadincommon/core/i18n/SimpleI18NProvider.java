package be.tallenex.vaadincommon.core.i18n;

import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.i18n.I18NUtil;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link I18NProvider} based on {@link ResourceBundle}.
 *
 * <p>
 * Related messages are put into resource bundles that can be referred by
 * <code>${prefix}_${language}</code> or
 * <code>${prefix}_${language}_${country}</code> where:
 * <ul>
 * <li>the <code>${prefix}</code> is a qualified package name string
 * <li><code>${language}</code> is a valid language code
 * <li><code>${country}</code> is a valid country id
 * </ul>
 *
 * <p>
 * If a resource bundle couldn't be found for the requested locale, the
 * provider tries to find one with the same language and without country
 * suffix, like <code>myapp_fr.properties</code>.
 *
 * <p>
 * By default, the translation provider looks for the stock resource bundle of
 * the ClassLoader being used (i.e. other jars on the class path).
 */
public class SimpleI18NProvider implements I18NProvider {

    static Logger getLogger() {
        return LoggerFactory.getLogger(SimpleI18NProvider.class);
    }

    final List<Locale> providedLocales;
    private final ClassLoader classLoader;
    private final List<String> bundleNames;
    /** Resolves the active terminology profile. See {@link #setTerminologyProfileResolver(TerminologyProfileResolver)}. */
    private volatile TerminologyProfileResolver terminologyProfileResolver = TerminologyProfileResolver.NONE;
    /** Memoized misses of profile bundles, keyed by bundle name and locale. */
    private final Set<String> missingProfileBundles = ConcurrentHashMap.newKeySet();

    public SimpleI18NProvider(List<String> bundleNames) {
        this(bundleNames, I18NUtil.getDefaultTranslationLocales(SimpleI18NProvider.class.getClassLoader()), SimpleI18NProvider.class.getClassLoader());
    }

    public SimpleI18NProvider(List<String> bundleNames, List<Locale> providedLocales) {
        this(bundleNames, providedLocales, SimpleI18NProvider.class.getClassLoader());
    }

    public SimpleI18NProvider(List<String> bundleNames, List<Locale> providedLocales, ClassLoader classLoader) {
        // The locale list is wrapped as unmodifiable; bundleNames is stored as given.
        this.providedLocales = Collections.unmodifiableList(providedLocales);
        this.classLoader = classLoader;
        this.bundleNames = bundleNames;
    }

    public static SimpleI18NProvider create(List<String> bundleNames) {
        return new SimpleI18NProvider(bundleNames);
    }

    @Override
    public List<Locale> getProvidedLocales() {
        return providedLocales;
    }

    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        // Resolved once per call, so every bundle in the loop sees the same profile.
        Optional<String> profile = TerminologyContext.activeProfile(terminologyProfileResolver);
        // Bundles are tried in list order; for each one the profile bundle wins over the regular
        // bundle, and the first hit is returned.
        for (String bundleName : bundleNames) {
            if (profile.isPresent()) {
                String profileTranslation =
                    getProfileTranslation(key, locale, profileBundleName(bundleName, profile.get()), params);
                if (profileTranslation != null) {
                    return profileTranslation;
                }
            }
            String translation = getTranslation(key, locale, bundleName, params);
            // The "!" prefix is the miss marker from the private lookup; a stored value that
            // itself starts with "!" is skipped the same way.
            if (!translation.startsWith("!")) {
                return translation;
            }
        }
        // When no bundle has the key, the bare key is returned, not the "!" marker.
        return key;
    }

    /** Looks {@code key} up in the given profile bundle; {@code null} when the bundle or the key is missing. */
    private String getProfileTranslation(String key, Locale locale, String profileBundleName, Object... params) {
        if (key == null) {
            return null;
        }
        Locale effectiveLocale = locale == null ? Locale.getDefault() : locale;
        // For example "vaadin-i18n.terminology.tallenex.translations|nl_BE".
        String memoKey = profileBundleName + "|" + effectiveLocale;
        if (missingProfileBundles.contains(memoKey)) {
            return null;
        }
        ResourceBundle bundle;
        try {
            // A null control selects NoDefaultLocaleControl, the same lookup rules as the regular
            // bundles.
            bundle = getBundle(profileBundleName, effectiveLocale, null);
        } catch (MissingResourceException e) {
            // Profile bundles are optional, so a miss is remembered without the warning that
            // regular bundles log.
            missingProfileBundles.add(memoKey);
            return null;
        }
        if (!bundle.containsKey(key)) {
            return null;
        }
        String value = bundle.getString(key);
        // Without params the value is returned raw, so quotes and braces are not processed by
        // MessageFormat.
        return params.length > 0 ? new MessageFormat(value, effectiveLocale).format(params) : value;
    }

    /**
     * Insert the profile segment right before the base name:
     * {@code vaadin-i18n.translations} with {@code tallenex} becomes
     * {@code vaadin-i18n.terminology.tallenex.translations}.
     */
    static String profileBundleName(String bundleName, String profile) {
        // Without a dot, "translations" with profile "x" becomes "terminology.x.translations",
        // because substring(0) keeps the whole name.
        int lastDot = bundleName.lastIndexOf('.');
        String prefix = lastDot < 0 ? "" : bundleName.substring(0, lastDot + 1);
        return prefix + "terminology." + profile + "." + bundleName.substring(lastDot + 1);
    }

    /**
     * Wires a resolver used to read terminology profile specific bundles, see
     * {@link TerminologyContext}. Without one - or while the resolver returns no profile - only the regular
     * bundles are used.
     *
     * @param resolver resolver of the active terminology profile
     */
    public void setTerminologyProfileResolver(TerminologyProfileResolver resolver) {
        // null resets to NONE, so activeProfile is never handed a null resolver.
        terminologyProfileResolver = resolver == null ? TerminologyProfileResolver.NONE : resolver;
    }

    /**
     * The wired terminology profile resolver, see {@link #setTerminologyProfileResolver(TerminologyProfileResolver)}.
     *
     * @return the resolver (never {@code null})
     */
    public TerminologyProfileResolver getTerminologyProfileResolver() {
        return terminologyProfileResolver;
    }

    private String getTranslation(String key, Locale locale, String bundleName, Object... params) {

        if (locale == null) {
            locale = Locale.getDefault();
        }

        if (key == null) {
            getLogger().warn("Got lang request for key with null value!");
            // "" has no "!" prefix, so the public getTranslation returns it from the first bundle.
            return "";
        }

        ResourceBundle bundle = getBundle(bundleName, locale);
        if (bundle == null) {
            // The missing bundle was already logged as a warning in getBundle.
            return "!" + locale.getLanguage() + ": " + key;
        }

        String value;
        try {
            value = bundle.getString(key);
        } catch (MissingResourceException mre) {
            // Do not flood the log with error messages about missing resources.
            // This method is also called to find out if something could be found or not.
            String language = locale.getLanguage();
            // For example "!nl: some.key"; callers only test the leading "!".
            return "!" + language + ": " + key;
        }

        if (params.length > 0) {
            // If the format data is left as null,
            // any numeric parameters (e.g. {0,number}) will not be formatted
            // correctly.
            value = new MessageFormat(value, locale).format(params);
        }
        return value;
    }

    public String get(Locale locale, String key, Object... params) {
        return getTranslation(key, locale, params);
    }

    private ResourceBundle getBundle(String bundleName, Locale locale) {
        try {
            return getBundle(bundleName, locale, (ResourceBundle.Control) null);
        } catch (MissingResourceException mre) {
            getLogger().warn("Missing resource bundle for " + bundleName + " and locale " + locale.getDisplayName(), mre);
            return null;
        }
    }

    ResourceBundle getBundle(String bundleName, Locale locale, ResourceBundle.Control control) {
        // The package-private overload lets another Control replace NoDefaultLocaleControl.
        return control == null
                ? ResourceBundle.getBundle(bundleName, locale, classLoader, new NoDefaultLocaleControl())
                : ResourceBundle.getBundle(bundleName, locale, classLoader, control);
    }

}
