/*
 * Browser-locale provider preset to the single bundle vaadin-i18n.translations.
 */
package be.tallenex.vaadincommon.core.i18n;

import java.util.Collections;

public class DefaultBrowserLocaleI18NProvider extends BrowserLocaleI18NProvider {

    public DefaultBrowserLocaleI18NProvider() {
        super(Collections.singletonList("vaadin-i18n.translations"));
    }

}
