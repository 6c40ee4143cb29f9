/*
 * Concrete BeanActionEvent with no additions, carrying one value.
 */
package be.tallenex.vaadincommon.core.ui.components;

public class CancelEvent<T> extends BeanActionEvent<T> {

    public CancelEvent(T value) {
        super(value);
    }
}
