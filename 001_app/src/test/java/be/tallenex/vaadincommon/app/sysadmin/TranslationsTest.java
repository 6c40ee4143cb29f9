/*
 * Tests locale and terminology resolution through the static Translations helper inside a
 * browserless session. browserLanguage rewrites the locale of the mock request beneath the current
 * Vaadin request, so LocaleProvider sees a different browser language. The first test checks which
 * locale is effective and how an application-list item is labelled. The second test switches
 * terminology profiles, both per call with TerminologyContext and globally through the shared
 * I18NProvider's resolver, which the test puts back in a finally block.
 */
package be.tallenex.vaadincommon.app.sysadmin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.i18n.LocaleProvider;
import be.tallenex.vaadincommon.core.i18n.SimpleI18NProvider;
import be.tallenex.vaadincommon.core.i18n.TerminologyContext;
import be.tallenex.vaadincommon.core.i18n.TerminologyProfileResolver;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListService;

import com.vaadin.browserless.mocks.MockRequest;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletRequest;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestWrapper;

import java.util.Locale;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Translations — the locale taken from the browser within the configured locales,
 * terminology profiles, and the labels of application-list items.
 */
class TranslationsTest extends SysAdminBrowserlessBase {

    @Autowired
    LocaleProvider localeProvider;
    @Autowired
    I18NProvider i18nProvider;
    @Autowired
    ApplicationListService applicationListService;

    /**
     * The current request may be wrapped several times. The loop unwraps every
     * ServletRequestWrapper until it reaches the browserless MockRequest, whose locale is then
     * set.
     */
    private static void browserLanguage(Locale locale) {
        ServletRequest request = (VaadinServletRequest) VaadinService.getCurrentRequest();
        while (request instanceof ServletRequestWrapper wrapper) {
            request = wrapper.getRequest();
        }
        ((MockRequest) request).setLocaleInt(locale);
    }

    @Test
    void aListItemIsLabelledInTheBrowsersLanguageWhenConfiguredAndInTheFirstConfiguredOneOtherwise() {
        ApplicationList list = applicationListService.createList(-1L, "colours-" + unique(), "Colours", null);
        ApplicationListItem red = applicationListService.createApplicationListItem(list.getId(), "red", "Red", 0, true);
        // Only a Dutch translation exists at first, so any other locale falls back to the item's
        // own label "Red".
        applicationListService.addOrUpdateTranslation(red, "nl", "Rood", null);

        // nl-BE is one of the configured locales, so it becomes the effective locale as it is. Its
        // language "nl" picks the Dutch translation.
        browserLanguage(Locale.forLanguageTag("nl-BE"));
        assertThat(localeProvider.getEffectiveLocale()).isEqualTo(Locale.forLanguageTag("nl-BE"));
        assertThat(Translations.translate(red)).isEqualTo("Rood");

        // German is not configured, so the effective locale falls back to the first configured
        // locale.
        browserLanguage(Locale.GERMAN);
        assertThat(localeProvider.getEffectiveLocale()).isEqualTo(localeProvider.getLocales().getFirst());
        assertThat(Translations.translate(red)).isEqualTo("Red");

        // Once a translation exists for the fallback locale's language, it replaces the item's own
        // label, which shows that the fallback locale is English.
        applicationListService.addOrUpdateTranslation(red, "en", "Scarlet", null);
        assertThat(Translations.translate(red)).isEqualTo("Scarlet");
    }

    @Test
    void aTerminologyProfileOverridesTheKeysItHasPushedOrResolvedAndFallsBackForTheOthers() {
        browserLanguage(Locale.ENGLISH);
        assertThat(Translations.translate("account.country")).isEqualTo("Country");
        // The "tadmin" profile overrides account.country. For account.vat-number it has no
        // override, and an unknown profile changes nothing, so both give the default text.
        assertThat(TerminologyContext.callFor("tadmin", () -> Translations.translate("account.country"))).isEqualTo("Domicile");
        assertThat(TerminologyContext.callFor("tadmin", () -> Translations.translate("account.vat-number"))).isEqualTo("VAT Number");
        assertThat(TerminologyContext.callFor("unknown", () -> Translations.translate("account.country"))).isEqualTo("Country");

        SimpleI18NProvider provider = (SimpleI18NProvider) i18nProvider;
        TerminologyProfileResolver before = provider.getTerminologyProfileResolver();
        // The resolver is replaced on the shared provider bean, so the finally block must restore
        // it. Otherwise every later test in the shared Spring context would translate with the
        // "tadmin" profile.
        provider.setTerminologyProfileResolver(() -> Optional.of("tadmin"));
        try {
            assertThat(Translations.translate("account.country")).isEqualTo("Domicile");
            // An explicit null context overrides the resolver and gives the default text.
            assertThat(TerminologyContext.callFor(null, () -> Translations.translate("account.country"))).isEqualTo("Country");
        } finally {
            provider.setTerminologyProfileResolver(before);
        }
    }
}
