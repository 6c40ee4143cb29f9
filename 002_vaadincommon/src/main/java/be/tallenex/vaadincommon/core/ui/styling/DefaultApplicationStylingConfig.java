package be.tallenex.vaadincommon.core.ui.styling;

import com.vaadin.flow.component.grid.GridVariant;

/**
 * Default application styling configuration.
 * This is the base implementation that can be extended by implementation-specific styling modules.
 */
public class DefaultApplicationStylingConfig implements ApplicationStylingConfig {

    /**
     * These defaults apply when no implementation-specific module supplies its own, and subclasses
     * can override each method separately.
     */
    @Override
    public GridVariant getResponsiveGridSmallDeviceThemeVariant() {
        // Default to a grid without row borders
        return GridVariant.NO_ROW_BORDERS;
    }

    @Override
    public String getResponsiveGridClassName() {
        return "responsive-grid";
    }
    
    @Override
    public String getPrimaryColor() {
        // Default to a standard blue color
        return "#1a56db";
    }
}
