/*
 * Route-level view that hosts one layout and forwards navigation events to it. setLayout stores
 * the layout and adds it as a child. Before-enter and before-leave go straight to the layout, so
 * setLayout must have been called before navigation reaches the view. After navigation, the app
 * layout, if one is present, updates its title from the route parameters.
 */
package be.tallenex.vaadincommon.core.views.crud;

import be.tallenex.vaadincommon.core.CommonAppLayout;
import be.tallenex.vaadincommon.core.UIContext;
import be.tallenex.vaadincommon.core.views.AbstractView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.BeforeLeaveObserver;

public abstract class View<L extends AbstractLayout<?>> extends AbstractView<Div> implements BeforeEnterObserver, BeforeLeaveObserver, AfterNavigationObserver {

    /**
     * A Vaadin route template suffix with an optional detailObjectUUID segment and an optional
     * action segment that only accepts "edit"; appended to "orders", it matches orders, orders/abc
     * and orders/abc/edit.
     */
    public static final String CRUD_VIEW_ROUTE_POSTFIX = "/:detailObjectUUID?/:action?(edit)";

    /**
     * Stays null until setLayout is called.
     */
    private L layout;

    public View() {
        // Uses the default view configuration.
        this(ViewConfig.viewConfig());
    }

    public View(ViewConfig viewConfig) {
        super(viewConfig);

        setSizeFull();
    }

    protected void setLayout(L layout) {
        this.layout = layout;
        add(new Component[]{layout});
    }

    public L getLayout() {
        return layout;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        layout.beforeEnter(event);
    }

    @Override
    public void beforeLeave(BeforeLeaveEvent event) {
        layout.beforeLeave(event);
    }

    @Override
    public void afterNavigation(AfterNavigationEvent afterNavigationEvent) {
        CommonAppLayout appLayout = UIContext.uiContext().getAppLayout();
        // Without an app layout the title is left unchanged.
        if (appLayout != null) {
            appLayout.updateCurrentTitle(afterNavigationEvent.getRouteParameters());
        }
    }
}
