package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.function.ValueProvider;

/**
 * Interface representing a value provider that is responsive.
 * Responsive in this case means that it also supplies the header text used in the mobile layout.
 */
public interface ResponsiveValueProvider<SOURCE, TARGET> extends ValueProvider<SOURCE, TARGET>, ResponsiveCellProvider<SOURCE> {

}
