/*
 * Contract for a view that pairs a ResponsiveGrid with an editor view: implementers create the
 * editor, set up the grid, and handle route entry and the origin.
 */
package be.tallenex.vaadincommon.ui.components;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.router.BeforeEnterEvent;

public interface GridAndEditorView<T, V> {

    /**
     * Creates an editor view
     */
    V createEditorView();

    default Component getMobileTemplate(T t) {
        return null;
    }

    void initializeGrid(ResponsiveGrid<T> grid);

    void beforeEnter(BeforeEnterEvent event);

    /**
     * The default throws, so any implementation whose navigation relies on origins must override
     * it.
     */
    default void navigateToOrigin(String origin) {
        throw new RuntimeException("No implementation for navigateToOrigin '" + origin + "' exists.");
    }
    String getOrigin();
}
