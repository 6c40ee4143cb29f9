/*
 * Drives the admin screen for application lists: a master-detail split view whose grid pages
 * through the session account's lists, and whose side editor creates, saves or deletes one list.
 * The constructor wires the shared editor, the header's new button and search field, and the save
 * and delete handlers into the split view. Navigation passes through initModel and onBeforeEnter,
 * which fill the model and open or hide the editor. Each row's button leads on to the items page
 * for that list.
 */
package be.tallenex.vaadincommon.core.views.admin.applicationlist.list;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.spit.MasterDetailSplitView;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.LayoutWithDetail;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.BeforeEnterEvent;

import java.util.List;

import org.springframework.data.domain.PageRequest;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.ButtonConfiguration.buttonConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.SearchFieldConfiguration.searchFieldConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration;
import static com.vaadin.flow.spring.data.VaadinSpringDataHelpers.toSpringDataSort;

public class ApplicationListLayout extends LayoutWithDetail<ApplicationListEditorView, ApplicationListLayoutModel>
        implements GridAndEditorView<ApplicationList, ApplicationList, ApplicationListEditorView> {

    private final ApplicationListService applicationListService;

    private final MasterDetailSplitView<ApplicationList, ApplicationList, ApplicationListEditorView> masterDetailView;

    /**
     * The editor is created here and handed to the base class; createEditorView later returns that
     * same instance.
     */
    public ApplicationListLayout(ViewRoute viewRouteTemplate, ApplicationListService applicationListService) {
        super(new ApplicationListEditorView());
        this.applicationListService = applicationListService;
        setSizeFull();

        // This layout is passed in two roles, the second as the GridAndEditorView that supplies
        // columns, editor and row mapping; the new button opens an empty list in the editor.
        masterDetailView = new MasterDetailSplitView<>(viewRouteTemplate, this, ApplicationList.class, this,
                masterDetailWithDetailsConfiguration()
                        .withHeader(headerConfiguration()
                                .withNewButtonConfiguration(buttonConfiguration()
                                        .withTitle(translate("application.list.create"))
                                        .withClickListener((ComponentEventListener<ClickEvent<Button>>) event -> newApplicationList()))
                                .withSearchFieldConfiguration(searchFieldConfiguration()
                                        .withPlaceholder(translate("application.list.find")))));

        masterDetailView.setDeleteHandler(this::deleteApplicationList);
        masterDetailView.setSaveHandler(this::saveApplicationList);
    }

    /**
     * The fresh list's null id is what later makes saveApplicationList create it rather than
     * update it.
     */
    private void newApplicationList() {
        ApplicationList applicationList = new ApplicationList();
        masterDetailView.setEditorModel(DetailModel.newModel(applicationList));
    }

    /**
     * An exception from either service call propagates before the notification, so the saved
     * message shows only when the call returns.
     */
    private void saveApplicationList(SaveEvent<ApplicationList> event) throws SaveException {
        ApplicationList list = event.getValue();
        // A new list belongs to the session's account, like the lists this screen shows.
        if (list.getId() == null) {
            applicationListService.createList(SessionContext.sessionContext().getAccountId(), list.getCode(), list.getName(), list.getDescription());
        } else {
            applicationListService.save(list);
        }
        Notification.show(getTranslation("application.list.saved"));
    }

    /**
     * Deletes by the database id of the list carried in the event, not by its UUID.
     */
    private void deleteApplicationList(DeleteEvent<ApplicationList> event) throws DeleteException {
        applicationListService.deleteById(event.getValue().getId());
    }

    @Override
    protected ApplicationListLayoutModel initModel(BeforeEnterEvent event) {
        ApplicationListLayoutModel model = new ApplicationListLayoutModel();
        List<ApplicationList> lists = applicationListService.findAllLists();
        model.setLists(lists);
        return model;
    }

    /**
     * Picks a new model when the list has no id and an edit model otherwise, then marks it
     * read-only when editable is false.
     */
    private DetailModel<ApplicationList> createDetailModel(ApplicationList list, boolean editable) {
        DetailModel<ApplicationList> model;
        if (list.getId() == null) {
            model = DetailModel.newModel(list);
        } else {
            model = DetailModel.editModel(list);
        }
        return model.readOnly(!editable);
    }

    @Override
    protected void onBeforeEnter(String listUuid, BeforeEnterEvent event) {
        if (listUuid != null) {
            applicationListService.getListByUuid(listUuid)
                    .ifPresent(list -> masterDetailView.setEditorModel(DetailModel.editModel(list)));
        } else {
            masterDetailView.hideDetail();
        }
    }

    @Override
    public ApplicationListEditorView createEditorView() {
        return getEditorView();
    }

    @Override
    public void initializeGrid(ResponsiveGrid<ApplicationList> grid) {
        grid.addColumn(ApplicationList::getCode)
                .setHeader(translate("application.list.code", "Code"));

        grid.addColumn(ApplicationList::getName)
                .setHeader(translate("application.list.name", "Name"));

        grid.addColumn(ApplicationList::getDescription)
                .setHeader(translate("application.list.description", "Description"));

        grid.addColumn((ApplicationList list) ->  list.getItems().size())
                .setHeader(translate("application.list.items.count", "Items"));

        // Action columns for viewing items
        grid.addColumn(new ComponentRenderer<>((ApplicationList list) -> {
            HorizontalLayout actions = new HorizontalLayout();
            Button viewItemsButton = new Button(translate("application.list.view.items", "View Items"));
            viewItemsButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> navigateToItems(list));
            actions.add(viewItemsButton);
            return actions;
        })).setHeader(translate("application.list.actions", "Actions"));

        grid.setItems((CallbackDataProvider.FetchCallback<ApplicationList, Void>) this::queryLists);
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
    }

    private void navigateToItems(ApplicationList list) {
        // The literal must match ApplicationListItemView's route prefix: for UUID u this goes to
        // application-list-items/u, filling its applicationListUUID parameter.
        getUI().ifPresent(ui -> ui.navigate("application-list-items/" + list.getUuid()));
    }

    private java.util.stream.Stream<ApplicationList> queryLists(Query<ApplicationList, Void> query) {
        // Vaadin's query is offset-based: with page size 50 and offset 100, getPage is 2, so the
        // Spring page asks for rows 100 to 149, sorted as the grid is sorted and filtered by the
        // split view's current filter.
        return applicationListService.getApplicationListsByAccountId(SessionContext.sessionContext().getAccountId(),
                        masterDetailView.getFilter(),
                        PageRequest.of(query.getPage(), query.getPageSize(), toSpringDataSort(query)))
                .stream();
    }

    @Override
    public ApplicationList mapToEditDto(ApplicationList overviewDto) {
        return overviewDto;
    }
}
