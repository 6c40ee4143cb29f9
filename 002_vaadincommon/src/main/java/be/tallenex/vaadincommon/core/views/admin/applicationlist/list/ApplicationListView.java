/*
 * Registers the admin-only application lists page as menu entry four at application-lists, with an
 * optional detail UUID and an optional action segment that may only read edit. It builds the
 * page's layout from that base path and the list service.
 */
package be.tallenex.vaadincommon.core.views.admin.applicationlist.list;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@Menu(order = 4, icon = "line-awesome/svg/list-solid.svg")
@Route(ApplicationListView.APPLICATION_LIST_ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
@RolesAllowed({"ADMIN"})
public class ApplicationListView extends View<ApplicationListLayout> implements WithDynamicTitle {

    public static final String APPLICATION_LIST_ROUTE_TEMPLATE = "application-lists";

    public ApplicationListView(ApplicationListService applicationListService) {
        setLayout(new ApplicationListLayout(new ViewRoute(APPLICATION_LIST_ROUTE_TEMPLATE), applicationListService));
    }
}
