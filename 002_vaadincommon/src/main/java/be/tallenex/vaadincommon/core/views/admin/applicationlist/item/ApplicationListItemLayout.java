/*
 * Shows a master-detail admin screen for the items of one application list, with a grid of items
 * on one side and an item editor on the other. initModel resolves the list from the route, and
 * onBeforeEnter then adapts the grid and editor to that list's sort order and opens or hides the
 * detail. The grid is filled lazily by queryItems in the order the sort order service returns.
 * Drag start, drag end and drop listeners share draggedItem, and a drop turns into a new id order
 * that is written back through reorderItems. Save and delete go through the list and removal
 * services, and their IllegalStateException failures are rethrown as the view's save and delete
 * exceptions.
 */
package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.config.TranslationLanguageConfig;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ApplicationListSortOrder;
import be.tallenex.vaadincommon.core.services.ApplicationListItemEditorExtension;
import be.tallenex.vaadincommon.core.services.ApplicationListItemRemovalService;
import be.tallenex.vaadincommon.core.services.ApplicationListItemRemovalService.Removal;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.services.ApplicationListSortOrderService;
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

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.dnd.GridDropLocation;
import com.vaadin.flow.component.grid.dnd.GridDropMode;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.router.BeforeEnterEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.vaadin.lineawesome.LineAwesomeIcon;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.ButtonConfiguration.buttonConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.SearchFieldConfiguration.searchFieldConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration;
import static be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemViewUtils.getApplicationListFromEvent;

/**
 * Master-detail view for managing application list items.
 */
public class ApplicationListItemLayout extends LayoutWithDetail<ApplicationListItemEditorView, ApplicationListItemLayoutModel>
        implements GridAndEditorView<ApplicationListItem, ApplicationListItemEditDTO, ApplicationListItemEditorView> {

    private final ApplicationListService applicationListService;
    private final ApplicationListItemRemovalService removalService;
    private final TranslationLanguageConfig languageConfig;
    private final ApplicationListSortOrderService sortOrderService;
    private final List<ApplicationListItemEditorExtension> extensions;
    /**
     * Assigned in initializeGrid and read in onBeforeEnter, which hides this column unless the
     * list is sorted by rank.
     */
    private Grid.Column<ApplicationListItem> displayOrderColumn;
    /**
     * Holds the first row of the current drag and is reset to null when the drag ends; dropItem
     * ignores any drop while it is null.
     */
    private ApplicationListItem draggedItem;

    private final MasterDetailSplitView<ApplicationListItem, ApplicationListItemEditDTO, ApplicationListItemEditorView> masterDetailView;

    public ApplicationListItemLayout(ViewRoute viewRouteTemplate,
                                     ApplicationListService applicationListService,
                                     ApplicationListItemRemovalService removalService,
                                     TranslationLanguageConfig languageConfig,
                                     ApplicationListSortOrderService sortOrderService) {
        // Delegates with an empty immutable extension list, so the editor gets no extensions.
        this(viewRouteTemplate, applicationListService, removalService, languageConfig, sortOrderService, List.of());
    }

    public ApplicationListItemLayout(ViewRoute viewRouteTemplate,
                                     ApplicationListService applicationListService,
                                     ApplicationListItemRemovalService removalService,
                                     TranslationLanguageConfig languageConfig,
                                     ApplicationListSortOrderService sortOrderService,
                                     List<ApplicationListItemEditorExtension> extensions) {
        // The editor passed to the superclass is built from the same service, language config and
        // extensions that createEditorView uses.
        super(new ApplicationListItemEditorView(applicationListService, languageConfig, extensions));
        this.applicationListService = applicationListService;
        this.removalService = removalService;
        this.languageConfig = languageConfig;
        this.sortOrderService = sortOrderService;
        this.extensions = extensions;
        setSizeFull();

        masterDetailView = new MasterDetailSplitView<>(
                viewRouteTemplate,
                this,
                ApplicationListItem.class,
                this,
                masterDetailWithDetailsConfiguration()
                        .withHeader(headerConfiguration()
                                .withNewButtonConfiguration(buttonConfiguration()
                                        .withIcon(LineAwesomeIcon.PLUS_SOLID.create())
                                        .withTitle(translate("application.list.item.create"))
                                        .withClickListener(e -> newItem()))
                                .withSearchFieldConfiguration(searchFieldConfiguration()
                                        .withPlaceholder(translate("application.list.item.find"))))
        );
        // Both handlers pass through any exception other than IllegalStateException unchanged.
        masterDetailView.setDeleteHandler(this::deleteItem);
        masterDetailView.setSaveHandler(this::saveItem);
    }

    private void newItem() {
        var dto = new ApplicationListItemEditDTO();
        // Requires the model's list, set in initModel, so a new item is always tied to the list
        // currently shown.
        dto.setListId(getModel().getList().getId());
        masterDetailView.setEditorModel(DetailModel.newModel(dto));
    }

    private void saveItem(SaveEvent<ApplicationListItemEditDTO> event) throws SaveException {
        var editor = masterDetailView.getEditorView();
        // Extension validation runs before anything is persisted, and a refusal message aborts the
        // save as a SaveException.
        var refusal = editor.validateExtensions().orElse(null);
        if (refusal != null) {
            throw new SaveException(refusal);
        }
        try {
            var savedDto = applicationListService.save(event.getValue());
            // Extensions receive the DTO returned by the service and are written only after the
            // service save succeeded.
            editor.writeExtensions(savedDto);
        } catch (IllegalStateException e) {
            throw new SaveException(e.getMessage(), e);
        }
        // The confirmation appears only when both the service save and the extension write
        // finished without throwing.
        Notification.show(getTranslation("application.list.item.saved"));
    }

    private void deleteItem(DeleteEvent<ApplicationListItemEditDTO> event) throws DeleteException {
        try {
            // The service decides between removing and deactivating the item, and the message
            // follows the returned value; any result other than DEACTIVATED is reported as
            // deleted.
            Removal removal = removalService.remove(event.getValue().getId());
            Notification.show(translate(removal == Removal.DEACTIVATED
                    ? "application.list.item.deactivatedInUse"
                    : "application.list.item.deleted"));
        } catch (IllegalStateException e) {
            throw new DeleteException(e.getMessage(), e);
        }
    }

    @Override
    protected ApplicationListItemLayoutModel initModel(BeforeEnterEvent event) {
        var model = new ApplicationListItemLayoutModel();
        // The list comes from the route event through the shared view utility, so the model always
        // refers to the list named in the URL.
        model.setList(getApplicationListFromEvent(applicationListService, event));
        return model;
    }

    @Override
    protected void onBeforeEnter(String uuid, BeforeEnterEvent event) {
        // Rank ordering controls three things together: whether the display order column is shown,
        // whether the editor's display order field is visible, and whether rows can be dragged.
        var byRank = getModel().getList().getSortOrder() == ApplicationListSortOrder.BY_RANK;
        masterDetailView.getGrid().setColumnHidden(displayOrderColumn, !byRank);
        masterDetailView.getEditorView().setDisplayOrderVisible(byRank);
        masterDetailView.getEditorView().setList(getModel().getList());
        // Dragging needs rank ordering and a list that the sort order service does not report as
        // read-only; otherwise the drop mode is set to null so that no drop is accepted.
        var draggable = byRank && !sortOrderService.isSortOrderReadOnly(getModel().getList().getUuid());
        masterDetailView.getGrid().setRowsDraggable(draggable);
        masterDetailView.getGrid().setDropMode(draggable ? GridDropMode.BETWEEN : null);

        // When a uuid has no matching item, ifPresent leaves the editor as it was; when there is
        // no uuid, the detail is hidden.
        if (uuid != null) {
            applicationListService.getItemEditDTOByUuid(uuid)
                .ifPresent(dto -> masterDetailView.setEditorModel(DetailModel.editModel(dto)));
        } else {
            masterDetailView.hideDetail();
        }
    }


    @Override
    public ApplicationListItemEditorView createEditorView() {
        return new ApplicationListItemEditorView(applicationListService, languageConfig, extensions);
    }

    @Override
    public void initializeGrid(ResponsiveGrid<ApplicationListItem> grid) {
        grid.addColumn(ApplicationListItem::getValue)
                .setHeader(translate("application.list.item.value", "Value"));

        grid.addColumn(ApplicationListItem::getLabel)
                .setHeader(translate("application.list.item.label", "Label"));

        grid.addColumn(ApplicationListItem::getDescription)
                .setHeader(translate("application.list.item.description", "Description"));

        displayOrderColumn = grid.addColumn(ApplicationListItem::getDisplayOrder)
                .setHeader(translate("application.list.item.displayOrder", "Display Order"));

        grid.addColumn(ApplicationListItem::isActive)
                .setHeader(translate("application.list.item.active", "Active"));

        // Sorting is disabled so rows stay in the list order used for drag reordering.
        grid.getColumns().forEach(column -> column.setSortable(false));

        // Only the first dragged row is remembered, so a drag of several rows moves just that one.
        grid.<ApplicationListItem>addDragStartListener(
                event ->
                        draggedItem = event.getDraggedItems().isEmpty() ? null : event.getDraggedItems().get(0));
        grid.addDragEndListener(event ->
                draggedItem = null);
        // A drop without a target row is ignored. BELOW inserts after the target, and every other
        // location inserts before it.
        grid.<ApplicationListItem>addDropListener(
                event ->
                event.getDropTargetItem().ifPresent(target ->
                        dropItem(target, event.getDropLocation() == GridDropLocation.BELOW)));

        // A callback data provider, so each fetch the grid makes goes through queryItems.
        grid.setItems(query -> queryItems(query));

        grid.addThemeVariants(GridVariant.NO_BORDER);
    }

    /**
     * Reads the full order with a null filter, unlike queryItems, then sends the reordered ids
     * with the session account id and refetches the grid.
     */
    private void dropItem(ApplicationListItem target, boolean below) {
        if (draggedItem == null) {
            return;
        }
        var listUuid = getModel().getList().getUuid();
        var itemIds = sortOrderService.itemsInListOrder(listUuid, null)
                .stream()
                .map(ApplicationListItem::getId)
                .toList();
        var orderedIds = moveItem(itemIds, draggedItem.getId(), target.getId(), below);
        sortOrderService.reorderItems(SessionContext.sessionContext().getAccountId(), listUuid, orderedIds);
        masterDetailView.getGrid().getDataProvider().refreshAll();
    }

    /**
     * Loads the whole ordered and filtered list on each fetch and then slices it; for example,
     * offset 50 with limit 50 returns the 51st to the 100th item.
     */
    private Stream<ApplicationListItem> queryItems(Query<ApplicationListItem, Void> query) {
        return sortOrderService.itemsInListOrder(getModel().getList().getUuid(), masterDetailView.getFilter())
                .stream()
                .skip(query.getOffset())
                .limit(query.getLimit());
    }

    @Override
    public ApplicationListItemEditDTO mapToEditDto(ApplicationListItem overviewDto) {
        // Reloads the full edit DTO by uuid and throws IllegalArgumentException when no item has
        // that uuid.
        return applicationListService.getItemEditDTOByUuid(overviewDto.getUuid())
                .orElseThrow(() -> new IllegalArgumentException("No item found with UUID " + overviewDto.getUuid()));
    }

    /**
     * Pure reordering used by dropItem. For example, [1,2,3,4] with dragged 1, target 3 and below
     * true gives [2,3,1]; inserting at index 2 then yields [2,3,1,4], and below false yields
     * [2,1,3,4]. Dropping an item on itself returns the input list unchanged.
     */
    static List<Long> moveItem(List<Long> itemIds, Long dragged, Long target, boolean below) {
        if (dragged.equals(target)) {
            return itemIds;
        }
        var moved = new ArrayList<>(itemIds);
        // Because dragged is a Long, this calls remove(Object) and deletes the matching id rather
        // than the element at an index; changing the type to long would change which element is
        // removed.
        moved.remove(dragged);
        var at = moved.indexOf(target);
        // If the target is absent, indexOf returns -1, so below inserts at index 0 while above
        // makes add throw IndexOutOfBoundsException.
        moved.add(below ? at + 1 : at, dragged);
        return moved;
    }

}
