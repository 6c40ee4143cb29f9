/*
 * Connects a subclass-defined grid and editor to one of three master-detail presentations. init
 * builds the presentation that matches the layout type and passes this object to it twice, and the
 * presentation calls back into initializeGrid and createEditorView. The grid fetches pages through
 * queryGridItems, which combines a fresh Filter read from the presentation with a Spring
 * PageRequest built from the Vaadin query. Most other methods simply delegate to the presentation,
 * so they need init to have run first; refreshGrid and restorePreviousSelection check for null
 * instead.
 */
package be.tallenex.vaadincommon.core.views.crud;

import be.tallenex.vaadincommon.core.data.HasUuid;
import be.tallenex.vaadincommon.core.ui.components.DeleteHandler;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.MultiSelectHandler;
import be.tallenex.vaadincommon.core.ui.components.RefreshGridHandler;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveHandler;
import be.tallenex.vaadincommon.core.ui.components.SingleSelectHandler;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.AbstractMasterDetailView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.dialog.MasterDetailWithDetailsInDialogView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.page.MasterDetailWithDetailsInPageView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.spit.MasterDetailSplitView;
import be.tallenex.vaadincommon.core.views.ViewRoute;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.spring.data.VaadinSpringDataHelpers;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public abstract class MasterDetailLayout<D extends EditorView<T>, M, O extends HasUuid, T extends HasUuid> extends LayoutWithDetail<D, M> implements GridAndEditorView<O, T, D> {

    /**
     * Stays null until init runs, and also stays null if init is given a null type.
     */
    private AbstractMasterDetailView<O, T, D> masterDetailView;

    public MasterDetailLayout(D editorView) {
        super(editorView);
    }

    /**
     * Must run before any of the delegating methods below, because they use masterDetailView
     * without a null check.
     */
    protected void init(ViewRoute viewRoute, Class<O> overviewClass, MasterDetailLayoutType type, MasterDetailWithDetailsConfiguration masterDetailConfiguration) {
        if (type == MasterDetailLayoutType.SPLIT) {
            masterDetailView = new MasterDetailSplitView<>(viewRoute, this, overviewClass, this, masterDetailConfiguration);
        } else if (type == MasterDetailLayoutType.DIALOG) {
            masterDetailView = new MasterDetailWithDetailsInDialogView<>(viewRoute, this, overviewClass, this, masterDetailConfiguration);
        } else if (type == MasterDetailLayoutType.PAGE) {
            masterDetailView = new MasterDetailWithDetailsInPageView<>(viewRoute, this, overviewClass, this, masterDetailConfiguration);
        }
        setSizeFull();
    }

    @Override
    public D createEditorView() {
        return getEditorView();
    }

    @Override
    protected void restorePreviousSelection() {
        // Reselect the grid item of the object still held by the editor
        T currentItem = getEditorView().getBean();
        // Each link is checked so that cancelling a navigation before init, or before the grid
        // exists, does nothing.
        if (currentItem != null && masterDetailView != null && masterDetailView.getGrid() != null) {
            O gridItem = getGridItemByUuid(currentItem.getUuid());
            // If the subclass can no longer find the item, for example because it was deleted,
            // nothing is selected.
            if (gridItem != null) {
                // The selection handler is switched off around the select and back on afterwards,
                // so this reselection is not handled as a new user pick.
                masterDetailView.suppressGridSelectionHandler(true);
                masterDetailView.getGrid().select(gridItem);
                masterDetailView.suppressGridSelectionHandler(false);
            }
        }
    }

    /**
     * Returning null makes restorePreviousSelection skip the reselection.
     */
    protected abstract O getGridItemByUuid(String uuid);

    @Override
    public void initializeGrid(ResponsiveGrid<O> grid) {
        // Columns are defined before items are set.
        initializeGridColumns(grid);
        // Only a fetch callback is given, so the grid loads lazily without a count query.
        grid.setItems(this::queryGridItems);
        grid.addThemeVariants(GridVariant.NO_BORDER);
    }

    /**
     * Vaadin gives an offset and a limit, and getPage divides them, so offset 100 with page size
     * 50 becomes PageRequest page 2, size 50, with the grid's sort orders converted to a Spring
     * Sort.
     */
    private Stream<O> queryGridItems(Query<O, Void> query) {
        return queryGridItems(getFilter(), PageRequest.of(query.getPage(), query.getPageSize(), VaadinSpringDataHelpers.toSpringDataSort(query)));
    }

    /**
     * A new Filter is built on each call, so every fetch uses the presentation's current search
     * text and field values.
     */
    protected Filter getFilter() {
        return new Filter(
                masterDetailView.getFilter(),
                masterDetailView.getFilterValues(),
                masterDetailView.getFilterFields(),
                masterDetailView.getFilterCriteria()
        );
    }

    protected abstract void initializeGridColumns(ResponsiveGrid<O> grid);

    /**
     * Returning fewer items than the page size tells the lazy grid, which has no count callback,
     * that the end has been reached.
     */
    protected abstract Stream<O> queryGridItems(Filter filter, Pageable pageable);

    protected void hideDetail() {
        masterDetailView.hideDetail();
    }

    /**
     * The detail is shown by handing the model to the presentation's editor.
     */
    protected void showDetail(DetailModel<T> model) {
        masterDetailView.setEditorModel(model);
    }

    /**
     * refreshAll makes the grid fetch again through queryGridItems with the current filter; before
     * init this does nothing.
     */
    protected void refreshGrid() {
        if (masterDetailView != null && masterDetailView.getGrid() != null) {
            masterDetailView.getGrid().getDataProvider().refreshAll();
        }
    }

    protected void addHeaderComponent(Component component) {
        // Presentations without a header drop the component without an error.
        if (masterDetailView.getHeader() != null) {
            masterDetailView.getHeader().add(component);
        }
    }

    protected HorizontalLayout getHeaderLayout() {
        return masterDetailView.getHeader();
    }

    protected void addHeaderContainerComponent(Component component) {
        // Same rule as for the header: without a header container the component is dropped.
        if (masterDetailView.getHeaderContainer() != null) {
            masterDetailView.getHeaderContainer().add(component);
        }
    }

    public VerticalLayout getHeaderContainerLayout() {
        return masterDetailView.getHeaderContainer();
    }

    public VerticalLayout getContentContainerLayout() {
        return masterDetailView.getContentContainer();
    }

    protected void setDeleteHandler(DeleteHandler<T> deleteHandler) {
        masterDetailView.setDeleteHandler(deleteHandler);
    }

    protected void setSaveHandler(SaveHandler<T> saveHandler) {
        masterDetailView.setSaveHandler(saveHandler);
    }

    protected void setRefreshGridHandler(RefreshGridHandler handler) {
        masterDetailView.setRefreshGridHandler(handler);
    }

    protected void setSingleSelectHandler(SingleSelectHandler<O> handler) {
        masterDetailView.setSingleSelectHandler(handler);
    }

    /**
     * The handler is registered before the grid is switched to multi-select mode.
     */
    protected void setSelectionModeMulti(MultiSelectHandler<O> handler) {
        masterDetailView.setMultiSelectHandler(handler);
        masterDetailView.setSelectionModeMulti();
    }

    protected void setSelectionModeSingle() {
        masterDetailView.setSelectionModeSingle();
    }

    protected ResponsiveGrid<O> getGrid() {
        return masterDetailView.getGrid();
    }

    protected List<O> getGridItems() {
        return masterDetailView.getGridItems();
    }
}
