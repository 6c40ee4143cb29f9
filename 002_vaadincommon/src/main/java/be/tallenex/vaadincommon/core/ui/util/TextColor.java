package be.tallenex.vaadincommon.core.ui.util;

/**
 * Text colours of the theme, as CSS values for the color property.
 */
public enum TextColor {

    BODY("var(--lumo-body-text-color)");

    private final String value;

    TextColor(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
