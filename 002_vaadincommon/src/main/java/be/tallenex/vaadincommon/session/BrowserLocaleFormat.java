/*
 * LocaleFormat bound to the locale of the current Vaadin request, falling back to English when no
 * request is bound to the running thread.
 */
package be.tallenex.vaadincommon.session;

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
		return VaadinService.getCurrentRequest() != null ? VaadinService.getCurrentRequest().getLocale() : Locale.ENGLISH;
	}
}
