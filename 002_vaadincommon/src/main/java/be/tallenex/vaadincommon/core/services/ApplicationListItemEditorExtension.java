package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationList;

/**
 * Adds an attribute edit section to the application list item editor for the lists it applies to.
 * Every bean of this type is hosted by the item editor, in bean order.
 */
public interface ApplicationListItemEditorExtension {

    /**
     * Whether this extension's section is shown for items of the given list.
     *
     * @param list the list whose items are edited
     * @return true when the section applies
     */
    boolean appliesTo(ApplicationList list);

    /**
     * Creates a new section for one editor.
     *
     * @return the section
     */
    ApplicationListItemEditorSection createSection();
}
