/*
 * Holds a model and an origin string for a routed layout and fills both on beforeEnter; subclasses
 * build the model in initModel and may send the user back to the origin.
 */
package be.tallenex.vaadincommon.views.crud;

import be.tallenex.vaadincommon.util.BeforeEventUtil;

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

    public void beforeEnter(BeforeEnterEvent event) {
        // Origin is set first so initModel can already read it through getOrigin.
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
     * Does nothing when origin is null or empty; otherwise it calls the overload below, which
     * throws unless a subclass overrides it.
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
        // do nothing by default
    }

}
