/*
 * Layout variant whose onBeforeEnter hook runs after the base class has set origin and model, so
 * both are available there.
 */
package be.tallenex.vaadincommon.views.crud;

import com.vaadin.flow.router.BeforeEnterEvent;

public abstract class Layout<M> extends AbstractLayout<M> {

    public Layout() {
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        super.beforeEnter(event);
        onBeforeEnter(event);
    }

    protected abstract void onBeforeEnter(BeforeEnterEvent event);

}
