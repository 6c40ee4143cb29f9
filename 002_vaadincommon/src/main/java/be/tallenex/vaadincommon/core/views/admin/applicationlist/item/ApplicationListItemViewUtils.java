/*
 * Looks up the application list named by the applicationListUUID route parameter of a navigation
 * event. It returns null when the event is null, the parameter is absent or the service finds no
 * list with that UUID.
 */
package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.services.ApplicationListService;

import com.vaadin.flow.router.BeforeEnterEvent;

public class ApplicationListItemViewUtils {

    public static ApplicationList getApplicationListFromEvent(ApplicationListService applicationListService, BeforeEnterEvent event) {
        if (event == null) {
            return null;
        }
        var listUuid = event.getRouteParameters().get(ApplicationListItemView.APPLICATION_LIST_UUID);
        return listUuid.flatMap(applicationListService::getListByUuid).orElse(null);
    }
}
