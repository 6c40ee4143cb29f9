/*
 * Callback that receives one selected value of type T.
 */
package be.tallenex.vaadincommon.core.ui.components;

public interface SingleSelectHandler<T> {

    void onSingleSelect(T component);

}
