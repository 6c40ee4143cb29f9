package be.tallenex.vaadincommon.core.ui.util;

/**
 * Line heights of the theme, as CSS values for the line-height property.
 */
public enum LineHeight {

    M("var(--lumo-line-height-m)");

    private final String value;

    LineHeight(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
