/*
 * Registers the subscription-configuration list screen under "subscription-configurations" for
 * users with the SYSTEM_ADMIN role and wraps a SubscriptionConfigurationLayout built from the
 * injected service and editor.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.security.SystemAccountRequired;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.views.MenuGroup;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@Menu(order = 8.0D, icon = "line-awesome/svg/cog-solid.svg")
@MenuGroup(value = "systeem", order = 15.0D)
@Route(value = SubscriptionConfigurationView.SUBSCRIPTION_CONFIGURATION_ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
@RolesAllowed("SYSTEM_ADMIN")
@SystemAccountRequired
public class SubscriptionConfigurationView extends View<SubscriptionConfigurationLayout> implements WithDynamicTitle {

    /**
     * Passed to ViewRoute as well, so the route and the layout's split view work from the same
     * base path.
     */
    public static final String SUBSCRIPTION_CONFIGURATION_ROUTE_TEMPLATE = "subscription-configurations";

    public SubscriptionConfigurationView(
            final SubscriptionConfigurationService configurationService,
            final SubscriptionConfigurationEditor editor) {

        setLayout(
                new SubscriptionConfigurationLayout(
                        new ViewRoute(SUBSCRIPTION_CONFIGURATION_ROUTE_TEMPLATE),
                        configurationService,
                        editor
                )
        );
    }
}
