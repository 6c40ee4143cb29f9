/*
 * Registers the admin-only page that edits the items of one application list, reached as
 * application-list-items/<list UUID> with an optional detail UUID and an optional action segment
 * that may only read edit. The constructor hands the route template and its list-UUID parameter to
 * the base view. It then builds the layout with the list, removal, sort-order and translation
 * services plus every injected editor extension.
 */
package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.config.TranslationLanguageConfig;
import be.tallenex.vaadincommon.core.services.ApplicationListItemEditorExtension;
import be.tallenex.vaadincommon.core.services.ApplicationListItemRemovalService;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.services.ApplicationListSortOrderService;
import be.tallenex.vaadincommon.core.views.crud.View;
import be.tallenex.vaadincommon.core.views.crud.ViewConfig;

import com.vaadin.flow.router.Route;

import java.util.List;

import jakarta.annotation.security.RolesAllowed;

@Route(ApplicationListItemView.ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
@RolesAllowed({"ADMIN"})
public class ApplicationListItemView extends View<ApplicationListItemLayout> implements WithDynamicTitle {

    public static final String APPLICATION_LIST_ITEM_ROUTE = "application-list-items";

    public static final String APPLICATION_LIST_UUID = "applicationListUUID";

    public static final String APPLICATION_LIST_ITEM_ROUTE_TEMPLATE = APPLICATION_LIST_ITEM_ROUTE;

    // Yields application-list-items/:applicationListUUID; the @Route above appends the optional
    // detail and action segments to it.
    public static final String ROUTE_TEMPLATE = APPLICATION_LIST_ITEM_ROUTE_TEMPLATE + "/:" + APPLICATION_LIST_UUID;

    public ApplicationListItemView(ApplicationListService applicationListService, ApplicationListItemRemovalService removalService,
            TranslationLanguageConfig languageConfig, ApplicationListSortOrderService sortOrderService,
            List<ApplicationListItemEditorExtension> extensions) {
        super(ViewConfig.viewConfig(ROUTE_TEMPLATE)
                .withParameters(APPLICATION_LIST_UUID));

        // getViewRoute is read only after super has received the config built from ROUTE_TEMPLATE.
        setLayout(new ApplicationListItemLayout(getViewRoute(), applicationListService, removalService, languageConfig, sortOrderService, extensions));
    }
}
