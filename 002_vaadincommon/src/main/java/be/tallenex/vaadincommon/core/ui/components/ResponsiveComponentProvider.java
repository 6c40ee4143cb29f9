package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.Component;

/**
 * A component-producing cell provider that inherits the mobile header text default.
 */
public interface ResponsiveComponentProvider<T> extends ResponsiveCellProvider<T> {

    /**
     * Generate the component needed to render the given value
     *
     * @param providedItem the item to render
     * @return a component object
     */
    Component get(T providedItem);
}
