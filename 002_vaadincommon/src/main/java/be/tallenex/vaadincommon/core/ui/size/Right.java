package be.tallenex.vaadincommon.core.ui.size;

/**
 * Sizes applied on the right side only: right margin, right padding, and spacing between items
 * laid out in a row.
 */
public enum Right implements Size {

    M("var(--lumo-space-m)", "spacing-r-m"),
    L("var(--lumo-space-l)", "spacing-r-l");

    private final String variable;
    private final String spacingClassName;

    Right(String variable, String spacingClassName) {
        this.variable = variable;
        this.spacingClassName = spacingClassName;
    }

    @Override
    public String[] getMarginAttributes() {
        return new String[] {"margin-right"};
    }

    @Override
    public String[] getPaddingAttributes() {
        return new String[] {"padding-right"};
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
