/*
 * Base for views holding a model of type M and the origin the user came from. On entry it stores
 * the origin from the event, then has the subclass build the model.
 */
package be.tallenex.vaadincommon.core.views.crud;

import be.tallenex.vaadincommon.core.util.BeforeEventUtil;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLayout<M> extends Div {
    private M model;
    private String origin;

    public AbstractLayout() {
        setSizeFull();
    }

    private void setModel(M model) {
        this.model = model;
    }

    public M getModel() {
        return model;
    }

    /**
     * The origin is set first, so initModel can already read getOrigin().
     */
    public void beforeEnter(BeforeEnterEvent event) {
        setOrigin(BeforeEventUtil.getOrigin(event));
        setModel(initModel(event));
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }

    protected abstract M initModel(BeforeEnterEvent event);

    /**
     * Does nothing when origin is null or empty; otherwise it calls the overload, which throws
     * unless overridden.
     */
    public void navigateToOrigin() {
        if (StringUtils.isNotEmpty(origin)) {
            navigateToOrigin(origin);
        }
    }

    public void navigateToOrigin(String origin) {
        throw new RuntimeException("No implementation for navigateToOrigin '" + origin + "'");
    }

    public void beforeLeave(BeforeLeaveEvent event) {
    }
}
