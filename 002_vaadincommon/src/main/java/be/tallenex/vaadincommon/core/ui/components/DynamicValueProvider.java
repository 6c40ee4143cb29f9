/*
 * Wraps one of four ways of producing a column's content for an item: a plain ValueProvider, a
 * ComponentProvider, or their responsive variants. Each constructor sets only its own field, so at
 * most one is non-null. Callers check the has methods to find which kind was given, then call the
 * matching getter, since the other getters return null.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.function.ValueProvider;

public class DynamicValueProvider<T> {

    /**
     * Stays null unless the matching constructor received it, and there are no setters to change
     * it later. The same holds for the three fields below.
     */
    private ValueProvider<T, ?> valueProvider;
    private ComponentProvider<T> componentProvider;
    private ResponsiveValueProvider<T, ?> responsiveValueProvider;
    private ResponsiveComponentProvider<T> responsiveComponentProvider;

    public DynamicValueProvider(ValueProvider<T, ?> valueProvider) {
        this.valueProvider = valueProvider;
    }

    public DynamicValueProvider(ComponentProvider<T> componentProvider) {
        this.componentProvider = componentProvider;
    }

    public DynamicValueProvider(ResponsiveValueProvider<T, ?> responsiveValueProvider) {
        this.responsiveValueProvider = responsiveValueProvider;
    }

    public DynamicValueProvider(ResponsiveComponentProvider<T> responsiveComponentProvider) {
        this.responsiveComponentProvider = responsiveComponentProvider;
    }

    public ValueProvider<T, ?> getValueProvider() {
        return valueProvider;
    }

    public ComponentProvider<T> getComponentProvider() {
        return componentProvider;
    }

    public ResponsiveValueProvider<T, ?> getResponsiveValueProvider() {
        return responsiveValueProvider;
    }

    public ResponsiveComponentProvider<T> getResponsiveComponentProvider() {
        return responsiveComponentProvider;
    }

    /**
     * True only when the instance was built with a non-null ValueProvider, in which case the three
     * checks below return false.
     */
    public boolean hasValueProvider() {
        return valueProvider != null;
    }

    public boolean hasComponentProvider() {
        return componentProvider != null;
    }

    public boolean hasResponsiveValueProvider() {
        return responsiveValueProvider != null;
    }

    public boolean hasResponsiveComponentProvider() {
        return responsiveComponentProvider != null;
    }
}
