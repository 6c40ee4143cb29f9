/*
 * Adds a hook that runs after the base class has stored origin and model, so onBeforeEnter can use
 * getModel().
 */
package be.tallenex.vaadincommon.core.views.crud;

import com.vaadin.flow.router.BeforeEnterEvent;

public abstract class Layout<M> extends AbstractLayout<M> {

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        super.beforeEnter(event);
        onBeforeEnter(event);
    }

    protected abstract void onBeforeEnter(BeforeEnterEvent event);

}
