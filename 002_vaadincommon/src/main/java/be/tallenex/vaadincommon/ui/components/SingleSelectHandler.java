package be.tallenex.vaadincommon.ui.components;

/**
 * Handler that is called when the user has made a selection in a single select grid (where only one item can be
 * selected)
 */
public interface SingleSelectHandler<T> {

    /**
     * Indication that the user made a single selection
     */
    void onSingleSelect(T selected);
}
