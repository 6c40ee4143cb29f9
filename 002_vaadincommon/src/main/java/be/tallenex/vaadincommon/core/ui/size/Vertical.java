package be.tallenex.vaadincommon.core.ui.size;

/**
 * Sizes applied on the top and bottom together: vertical margin, vertical padding, and spacing
 * between items laid out in a column.
 */
public enum Vertical implements Size {

    S("var(--lumo-space-s)", "spacing-v-s");

    private final String variable;
    private final String spacingClassName;

    Vertical(String variable, String spacingClassName) {
        this.variable = variable;
        this.spacingClassName = spacingClassName;
    }

    @Override
    public String[] getMarginAttributes() {
        return new String[] {"margin-top", "margin-bottom"};
    }

    @Override
    public String[] getPaddingAttributes() {
        return new String[] {"padding-top", "padding-bottom"};
    }

    @Override
    public String getSpacingClassName() {
        return spacingClassName;
    }

    @Override
    public String getVariable() {
        return variable;
    }
}
