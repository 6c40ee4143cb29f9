/*
 * Routed Div that owns one layout and forwards the router's enter and leave events to it.
 */
package be.tallenex.vaadincommon.views.crud;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.BeforeLeaveObserver;

public abstract class View<L extends AbstractLayout<?>> extends Div implements BeforeEnterObserver, BeforeLeaveObserver {

    /**
     * Appended to a route: an optional detailObjectUUID segment, then an optional action segment
     * that only matches the literal edit.
     */
    public static final String CRUD_VIEW_ROUTE_POSTFIX = "/:detailObjectUUID?/:action?(edit)";

    private L layout;

    public View() {
        setSizeFull();
    }

    protected void setLayout(L layout) {
        this.layout = layout;
        add(layout);
    }

    public L getLayout() {
        return layout;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // layout is used without a null check, so setLayout must run before the first navigation
        // event reaches this view.
        layout.beforeEnter(event);
    }

    @Override
    public void beforeLeave(BeforeLeaveEvent event) {
        layout.beforeLeave(event);
    }
}
