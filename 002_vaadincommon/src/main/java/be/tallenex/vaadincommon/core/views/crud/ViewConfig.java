/*
 * Holds a route, possibly null, and an ordered list of parameter names built up fluently.
 */
package be.tallenex.vaadincommon.core.views.crud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewConfig {

    private final String route;
    private List<String> parameters = new ArrayList<>();

    public ViewConfig(String route) {
        this.route = route;
    }

    public static ViewConfig viewConfig(String route) {
        return new ViewConfig(route);
    }

    public static ViewConfig viewConfig() {
        return new ViewConfig(null);
    }

    /**
     * Appends in call order and keeps duplicates; getParameters returns this same mutable list.
     */
    public ViewConfig withParameters(String... parameterNames) {
        parameters.addAll(Arrays.asList(parameterNames));
        return this;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public String getRoute() {
        return route;
    }
}
