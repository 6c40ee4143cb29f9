/*
 * Callback interface that receives a set of selected items of type T.
 */
package be.tallenex.vaadincommon.core.ui.components;

import java.util.Set;

public interface MultiSelectHandler<T> {
    void onMultiSelect(Set<T> selected);
}
