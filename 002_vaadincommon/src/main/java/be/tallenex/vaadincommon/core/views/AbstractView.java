/*
 * Base for composite views that remember named route parameters from the last navigation and can
 * rebuild their configured route with them. The constructor wraps the configured route in a
 * ViewRoute whose parser reads the shared parameters map. setParameter fills that map when the
 * router enters the view, so parsing gives a complete path only after a navigation has set the
 * values.
 */
package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.util.PathBuilder;
import be.tallenex.vaadincommon.core.views.crud.ViewConfig;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.OptionalParameter;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractView<T extends Component> extends Composite<T> implements HasComponents, HasSize, HasUrlParameter<String> {

    private final ViewConfig viewConfig;
    private final ViewRoute viewRoute;

    /**
     * Shared with the parser below. Entries are only added or overwritten, so a value from an
     * earlier navigation stays when a later one lacks it.
     */
    private Map<String, String> parameters = new HashMap<String, String>();

    public AbstractView(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
        this.viewRoute = new ViewRoute(viewConfig.getRoute())
                .parser(createViewRouteParser());

        this.setSizeFull();
    }

    public ViewRoute getViewRoute() {
        return viewRoute;
    }

    @Override
    public void setParameter(BeforeEvent event, @OptionalParameter String parameter) {
        viewConfig.getParameters().forEach(parameterName -> {
            event.getRouteParameters().get(parameterName).ifPresent(parameterValue -> parameters.put(parameterName, parameterValue));
        });
    }

    public ViewRoute.Parser createViewRouteParser() {
        return new ViewRoute.Parser() {
            @Override
            public String parse(String route) {
                PathBuilder pathBuilder = PathBuilder.of(route);

                parameters.forEach(pathBuilder::withParam);

                return pathBuilder.build();
            }

            @Override
            public String getParameter(String parameterName) {
                return parameters.get(parameterName);
            }
        };
    }
}
