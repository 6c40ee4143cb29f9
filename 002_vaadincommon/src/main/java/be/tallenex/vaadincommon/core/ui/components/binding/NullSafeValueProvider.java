/*
 * Binder value provider that returns null for a null source and otherwise asks the subclass's
 * getValue, so subclasses never see null.
 */
package be.tallenex.vaadincommon.core.ui.components.binding;

import com.vaadin.flow.function.ValueProvider;

public abstract class NullSafeValueProvider<SOURCE, TARGET> implements ValueProvider<SOURCE, TARGET> {

    @Override
    public TARGET apply(SOURCE source) {
        if (source == null) {
            return null;
        }
        return getValue(source);
    }

    public abstract TARGET getValue(SOURCE source);
}
