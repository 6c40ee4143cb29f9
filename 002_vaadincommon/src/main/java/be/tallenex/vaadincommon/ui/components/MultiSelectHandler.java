package be.tallenex.vaadincommon.ui.components;

import java.util.Set;

/**
 * Handler that is called when the user has made a selection in a multi select grid (where multiple items - or no item
 * - may be selected)
 */
public interface MultiSelectHandler<T> {

    /**
     * Indication that the user made a multi selection
     */
    void onMultiSelect(Set<T> selected);
}
