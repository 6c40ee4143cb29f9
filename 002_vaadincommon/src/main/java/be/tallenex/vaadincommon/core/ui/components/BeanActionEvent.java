/*
 * Action event that carries one value of type T, given at construction and never replaced.
 */
package be.tallenex.vaadincommon.core.ui.components;

public abstract class BeanActionEvent<T> extends ActionEvent {

    private T value;

    public BeanActionEvent(T value) {
        super();
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
