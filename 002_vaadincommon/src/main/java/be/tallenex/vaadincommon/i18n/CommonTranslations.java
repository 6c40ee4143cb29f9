/*
 * Browser-locale provider preset to the vaadin-i18n.vaadin-common.translations bundle base name.
 */
package be.tallenex.vaadincommon.i18n;

public class CommonTranslations extends BrowserLocaleI18NProvider {
    public CommonTranslations() {
        super("vaadin-i18n.vaadin-common.translations");
    }

    public static CommonTranslations createCommonTranslations() {
        return new CommonTranslations();
    }
}
