package be.tallenex.vaadincommon.core.config;

import be.tallenex.vaadincommon.core.i18n.LocaleProvider;
import be.tallenex.vaadincommon.core.i18n.RestrictedBrowserLocaleI18NProvider;
import be.tallenex.vaadincommon.core.i18n.SimpleI18NProvider;
import be.tallenex.vaadincommon.core.i18n.TerminologyProfileResolver;

import com.vaadin.flow.i18n.I18NProvider;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The supported locales ({@code i18n.locales}, BCP 47 tags; the first is the fallback) and the
 * I18NProvider that Vaadin and Translations use: translations from the
 * {@code vaadin-i18n/translations*.properties} bundles in the locale the LocaleProvider picks.
 */
@Configuration
@ConfigurationProperties(prefix = "i18n")
@Data
public class I18NProviderConfig {
    private List<String> locales = new ArrayList<>(List.of("en", "nl"));

    /**
     * A TerminologyProfileResolver bean of the application, when there is one, selects the
     * terminology profile bundles.
     */
    @Bean
    public I18NProvider i18NProvider(LocaleProvider localeProvider,
                                     ObjectProvider<TerminologyProfileResolver> terminologyProfileResolver) {
        SimpleI18NProvider provider = new RestrictedBrowserLocaleI18NProvider(localeProvider);
        terminologyProfileResolver.ifAvailable(provider::setTerminologyProfileResolver);
        return provider;
    }
}
