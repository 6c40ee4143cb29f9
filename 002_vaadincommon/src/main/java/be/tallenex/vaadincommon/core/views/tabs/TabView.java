/*
 * Describes a tab by label and id; by default it reports no unsaved changes, and saving them does
 * nothing.
 */
package be.tallenex.vaadincommon.core.views.tabs;

import com.vaadin.flow.data.binder.ValidationException;

public interface TabView {

    default boolean hasChanged() throws ValidationException {
        return false;
    }

    default void saveUnsavedChanges() throws ValidationException {

    }

    String getLabel();

    String getTabId();

}
