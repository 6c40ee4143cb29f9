package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationList;

import com.vaadin.flow.component.Component;

/**
 * One attribute edit section in the application list item editor, created by an
 * {@link ApplicationListItemEditorExtension}.
 */
public interface ApplicationListItemEditorSection {

    /**
     * The section's component, added below the basic item fields.
     *
     * @return the component
     */
    Component getComponent();

    /**
     * Loads the section's values for an item.
     *
     * @param list   the item's list
     * @param itemId the item's id, or {@code null} for a new item
     */
    void read(ApplicationList list, Long itemId);

    /**
     * Checks the entered values before the item is saved.
     *
     * @return the error message, or {@code null} when the values are valid
     */
    String validate();

    /**
     * Stores the section's values for a saved item.
     *
     * @param itemId the id of the saved item
     */
    void write(Long itemId);
}
