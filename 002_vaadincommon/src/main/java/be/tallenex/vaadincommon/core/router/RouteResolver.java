package be.tallenex.vaadincommon.core.router;

/**
 * Finds routes to views
 */
public interface RouteResolver {

    /**
     * Finds the route of a {@code View} based on its
     * {@link com.vaadin.flow.router.Route Route} annotation
     *
     * @return vaadin route to the view
     */
    String resolve();
}
