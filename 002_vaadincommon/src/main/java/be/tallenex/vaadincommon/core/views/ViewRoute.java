/*
 * Holds a route template and hands both path building and parameter lookup to a replaceable
 * Parser. build() passes the template through the current parser, so swapping the parser changes
 * every later build and lookup.
 */
package be.tallenex.vaadincommon.core.views;

public class ViewRoute {

    private String routeTemplate;
    /**
     * Default parser: build() returns the template unchanged and getParameter yields null for
     * every name.
     */
    private Parser parser = new Parser() {
        @Override
        public String parse(String route) {
            return route;
        }

        @Override
        public String getParameter(String parameterName) {
            return null;
        }
    };

    public ViewRoute(String routeTemplate) {
        this.routeTemplate = routeTemplate;
    }

    /**
     * Applies the configured {@link Parser} to the route template.
     *
     * @return the built route path
     */
    public String build() {
        return parser.parse(routeTemplate);
    }

    /**
     * Returns this so it chains after the constructor.
     */
    public ViewRoute parser(Parser parser) {
        this.parser = parser;
        return this;
    }

    public Parser getParser() {
        return parser;
    }

    public String getParameter(String parameterName) {
        return parser.getParameter(parameterName);
    }

    /**
     * The copy reuses this same parser instance with the new template.
     */
    public ViewRoute duplicateWithRoute(String route) {
        return new ViewRoute(route).parser(parser);
    }

    public String getRouteTemplate() {
        return routeTemplate;
    }

    public interface Parser {

        String parse(String route);

        String getParameter(String parameterName);
    }
}
