package be.tallenex.vaadincommon.core.ui.util;

/**
 * Font sizes of the theme, as CSS values for the font-size property.
 */
public enum FontSize {

    M("var(--lumo-font-size-m)");

    private final String value;

    FontSize(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
