package be.tallenex.vaadincommon.core.ui.styling;

import com.vaadin.flow.component.grid.GridVariant;

/**
 * Interface defining the styling configuration for the application.
 * This can be implemented by different implementation-specific styling modules
 * to provide their own default styling values.
 */
public interface ApplicationStylingConfig {

    /**
     * Gets the grid variant to use on small devices for responsive grids.
     */
    GridVariant getResponsiveGridSmallDeviceThemeVariant();

    /**
     * Gets the CSS class name to use for responsive grids.
     */
    String getResponsiveGridClassName();
    
    /**
     * Gets the primary color defined in the styling configuration.
     * This can be used to set the primary color of the application for 
     * programmatically generated colors.
     * @return The primary color value as a string (e.g., "#124cfc" or "blue")
     */
    String getPrimaryColor();
}
