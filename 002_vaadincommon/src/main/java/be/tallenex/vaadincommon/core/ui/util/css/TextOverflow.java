package be.tallenex.vaadincommon.core.ui.util.css;

/**
 * Values of the CSS text-overflow property.
 */
public enum TextOverflow {

    ELLIPSIS("ellipsis");

    private final String value;

    TextOverflow(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
