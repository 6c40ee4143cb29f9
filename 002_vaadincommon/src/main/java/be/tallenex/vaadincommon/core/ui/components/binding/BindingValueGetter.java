/*
 * Reads a value of type V from a bean for a form binding.
 */
package be.tallenex.vaadincommon.core.ui.components.binding;

public interface BindingValueGetter<T, V> {

    V getValue(T bean);

}
