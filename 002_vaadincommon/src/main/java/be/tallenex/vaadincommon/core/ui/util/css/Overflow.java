package be.tallenex.vaadincommon.core.ui.util.css;

/**
 * Values of the CSS overflow property.
 */
public enum Overflow {

    HIDDEN("hidden");

    private final String value;

    Overflow(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
