/*
 * Writes a field value of type V into a bean for a form binding.
 */
package be.tallenex.vaadincommon.core.ui.components.binding;

public interface BindingValueSetter<T, V> {

    void setValue(T bean, V value);

}
