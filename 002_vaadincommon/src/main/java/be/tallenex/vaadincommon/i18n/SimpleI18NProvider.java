/*
 * Serves Vaadin translation requests from ResourceBundles named by a base-name prefix and formats
 * them with MessageFormat. getTranslation loads the bundle for the requested locale through
 * getBundle, reads the key and substitutes parameters. A null key, a missing bundle or a missing
 * key each produce a plain return value instead of an exception.
 */
package be.tallenex.vaadincommon.i18n;

import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.i18n.I18NUtil;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple I18N Provider
 */
public class SimpleI18NProvider implements I18NProvider {

    final List<Locale> providedLocales;
    private final ClassLoader classLoader;
    private final String prefix;

    public SimpleI18NProvider(String prefix) {
        this(prefix, I18NUtil.getDefaultTranslationLocales(SimpleI18NProvider.class.getClassLoader()), SimpleI18NProvider.class.getClassLoader());
    }

    public SimpleI18NProvider(String prefix, List<Locale> providedLocales) {
        this(prefix, providedLocales, SimpleI18NProvider.class.getClassLoader());
    }

    public SimpleI18NProvider(String prefix, List<Locale> providedLocales, ClassLoader classLoader) {
        // This is a read-only view of the passed list, so later changes the caller makes to that
        // list still show through.
        this.providedLocales = Collections.unmodifiableList(providedLocales);
        this.classLoader = classLoader;
        this.prefix = prefix;
    }

    public static SimpleI18NProvider create(String prefix) {
        return new SimpleI18NProvider(prefix);
    }

    @Override
    public List<Locale> getProvidedLocales() {
        return providedLocales;
    }

    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        if (key == null) {
            getLogger().warn("Got lang request for key with null value!");
            return "";
        }

        final ResourceBundle bundle = getBundle(locale);

        // When no bundle exists for this prefix and locale, the raw key itself is returned, e.g.
        // "save".
        if (bundle == null) {
            return key;
        }

        final String value;
        try {
            value = bundle.getString(key);
        } catch (final MissingResourceException e) {
            getLogger().debug("Missing resource for key " + key, e);
            // A key missing from an existing bundle is marked with the language, e.g. key save in
            // Dutch gives "!nl: save".
            String language = locale.getLanguage();
            return "!" + language + ": " + key;
        }

        // Without params the stored text is returned untouched, so MessageFormat quoting such as
        // doubled apostrophes is only interpreted when params are given, e.g. "Hi {0}" with "Ann"
        // gives "Hi Ann".
        if (params.length > 0) {
            return new MessageFormat(value, locale).format(params);
        }
        return value;
    }

    public String get(Locale locale, String key, Object... params) {
        return getTranslation(key, locale, params);
    }

    private ResourceBundle getBundle(Locale locale) {
        try {
            return getBundle(locale, (ResourceBundle.Control) null);
        } catch (final MissingResourceException e) {
            getLogger().warn("Missing resource bundle for " + prefix + " and locale " + locale.getDisplayName(), e);
            return null;
        }
    }

    /**
     * A null control means NoDefaultLocaleControl, so a locale without its own bundle never falls
     * back to the JVM's default locale.
     */
    ResourceBundle getBundle(Locale locale, ResourceBundle.Control control) {
        return control == null ? ResourceBundle.getBundle(prefix, locale, classLoader, new NoDefaultLocaleControl()) : ResourceBundle.getBundle(prefix, locale, classLoader, control);
    }

    static Logger getLogger() {
        return LoggerFactory.getLogger(SimpleI18NProvider.class);
    }
}
