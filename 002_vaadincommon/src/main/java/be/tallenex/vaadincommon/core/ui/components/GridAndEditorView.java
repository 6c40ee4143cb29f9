/*
 * Contract for a view that lists O rows in a ResponsiveGrid and edits them in a V, converting a
 * row to a T through mapToEditDto.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.router.BeforeEnterEvent;

public interface GridAndEditorView<O,T,V> {

    V createEditorView();

    default Component getMobileTemplate(O t) {
        return null;
    }

    void initializeGrid(ResponsiveGrid<O> grid);

    void beforeEnter(BeforeEnterEvent event);

    /**
     * Throws a RuntimeException naming the origin unless an implementation overrides it.
     */
    default void navigateToOrigin(String origin) {
        throw new RuntimeException("No implementation for navigateToOrigin '" + origin + "' exists.");
    }

    T mapToEditDto(O bean);
    String getOrigin();
}
