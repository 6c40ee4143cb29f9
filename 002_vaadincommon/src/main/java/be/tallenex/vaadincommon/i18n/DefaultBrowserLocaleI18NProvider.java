/*
 * Browser-locale provider preset to the vaadin-i18n.translations bundle base name.
 */
package be.tallenex.vaadincommon.i18n;

public class DefaultBrowserLocaleI18NProvider extends BrowserLocaleI18NProvider {

    public DefaultBrowserLocaleI18NProvider() {
        super("vaadin-i18n.translations");
    }
}
