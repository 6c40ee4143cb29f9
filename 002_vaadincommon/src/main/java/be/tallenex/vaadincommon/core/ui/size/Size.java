package be.tallenex.vaadincommon.core.ui.size;

/**
 * Interface for size definitions with CSS class and attribute support.
 * Used to define spacing, padding, and margin sizes that work across
 * both Vaadin components and implementation-specific themes
 */
public interface Size {

    /**
     * Gets the margin attributes for this size
     * @return Array of margin attribute names (e.g., ["margin"], ["margin-top"], etc.)
     */
    String[] getMarginAttributes();

    /**
     * Gets the padding attributes for this size
     * @return Array of padding attribute names (e.g., ["padding"], ["padding-left"], etc.)
     */
    String[] getPaddingAttributes();

    /**
     * Gets the spacing CSS class name for this size
     * @return CSS class name for spacing (e.g., "spacing-xs", "spacing-s")
     */
    String getSpacingClassName();

    /**
     * Gets the CSS variable name for this size
     * Used for dynamic styling approaches
     * @return CSS variable name (e.g., "var(--space-s)", "var(--lumo-space-l)")
     */
    String getVariable();
}
