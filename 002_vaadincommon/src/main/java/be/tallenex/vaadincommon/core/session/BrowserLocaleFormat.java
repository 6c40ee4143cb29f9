/*
 * Builds a LocaleFormat from the locale that the current Vaadin request reports.
 */
package be.tallenex.vaadincommon.core.session;

import com.vaadin.flow.server.VaadinService;

import java.util.Locale;

public class BrowserLocaleFormat extends LocaleFormat {

    public BrowserLocaleFormat() {
        super(getLocaleFromBrowser());
    }

    public static LocaleFormat browserLocaleFormat() {
        return new BrowserLocaleFormat();
    }

    public static Locale getLocaleFromBrowser() {
        // With no request bound to the current thread, such as on a background thread, the request
        // is null and English is used.
        return VaadinService.getCurrentRequest() != null ? VaadinService.getCurrentRequest().getLocale() : Locale.ENGLISH;
    }

}
