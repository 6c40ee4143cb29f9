/*
 * Binder setter that ignores writes when the bean is null and otherwise passes the bean and value
 * to the subclass's setValue.
 */
package be.tallenex.vaadincommon.core.ui.components.binding;

import com.vaadin.flow.data.binder.Setter;

public abstract class NullSafeSetter<BEAN, FIELDVALUE> implements Setter<BEAN, FIELDVALUE> {

    @Override
    public void accept(BEAN bean, FIELDVALUE fieldvalue) {
        if (bean == null) {
            return;
        }
        setValue(bean, fieldvalue);
    }

    protected abstract void setValue(BEAN bean, FIELDVALUE value);
}
