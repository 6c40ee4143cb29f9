package be.tallenex.vaadincommon.core.ui.util.css;

/**
 * Values of the CSS pointer-events property.
 */
public enum PointerEvents {

    NONE("none");

    private final String value;

    PointerEvents(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
