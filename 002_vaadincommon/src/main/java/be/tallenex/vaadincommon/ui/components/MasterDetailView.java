/*
 * Builds a master-detail screen in which a grid of entities sits in the primary pane and an editor
 * sits in the secondary pane of a MasterDetailSplitLayout, which is added to the given parent
 * component. Grid selection either goes to a caller-set handler or navigates to an edit route.
 * Setting the editor model then resizes the panes. Save, delete and cancel in the editor run the
 * caller's handlers, then either return to the origin reported by gridAndEditorView or clear the
 * form and reload the grid. ResponsiveView sends screen-size changes to onResize, which forwards
 * them to the split layout and the grid.
 */
package be.tallenex.vaadincommon.ui.components;

import be.tallenex.vaadincommon.data.HasId;
import be.tallenex.vaadincommon.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.responsive.ResponsiveView;

import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.shared.Registration;


import org.apache.commons.lang3.StringUtils;

public class MasterDetailView<T extends HasId, V extends EditorView<T>> implements HasResponsiveHandlers {

    private final ResponsiveGrid<T> grid;
    private final ResponsiveView responsiveView;
    private final GridAndEditorView<T, V> gridAndEditorView;
    private final String viewRouteTemplate;
    private MasterDetailSplitLayout<T> splitLayout;
    private V editorView;
    private SaveHandler<T> saveHandler;
    private DeleteHandler<T> deleteHandler;
    private Registration singleSelectionModeListenerRegistration;
    private Registration multiSelectionModeListenerRegistration;
    private SingleSelectHandler<T> singleSelectHandler;
    private MultiSelectHandler<T> multiSelectHandler;

    public <C extends HasComponents & AttachNotifier & DetachNotifier>
    MasterDetailView(String viewRouteTemplate,
                     C parentComponent,
                     Class<T> typeClass,
                     GridAndEditorView<T, V> gridAndEditorView) {
        this.viewRouteTemplate = viewRouteTemplate;
        this.gridAndEditorView = gridAndEditorView;
        grid = new ResponsiveGrid<>(typeClass, false);
        grid.setSizeFull();
        // The grid must exist before this call, since the call registers a listener on it.
        setSelectionModeSingle();

        // The lambda reads editorView only when it is called, so it works even though editorView
        // is assigned later, by createEditorLayout on the secondary pane.
        splitLayout = new MasterDetailSplitLayout<>(() -> editorView.getModel());
        splitLayout.setSizeFull();
        splitLayout.addToPrimary(createPrimaryLayout());
        splitLayout.addToSecondary(createEditorLayout());
        parentComponent.add(splitLayout);
        grid.addMobileCellRenderer(new ComponentRenderer<>(gridAndEditorView::getMobileTemplate));
        gridAndEditorView.initializeGrid(grid);

        // This runs last, so setEditorModel must not be called before construction finishes,
        // because it reads responsiveView.
        responsiveView = ResponsiveView.makeResponsive(parentComponent, this);
    }

    private void initSingleSelectionModeListener() {
        this.singleSelectionModeListenerRegistration = grid.asSingleSelect().addValueChangeListener(event -> {
            // A caller-set handler replaces the default navigation. For example, with route
            // "items" and a selected id of 7, the grid navigates to "items/7/edit". A null value,
            // meaning a deselection, clears the form and navigates back to the route itself.
            if (singleSelectHandler != null) {
                singleSelectHandler.onSingleSelect(event.getValue());
            } else {
                String route = getMasterViewRoute(viewRouteTemplate);
                if (route != null) {
                    route = String.format(route);
                    if (event.getValue() != null) {
                        UI.getCurrent().navigate(String.format(route + "/%s/edit", event.getValue().getId()));
                    } else {
                        clearForm();
                        UI.getCurrent().navigate(String.format(route));
                    }
                }
            }
        });
    }

    /**
     * Public and non-final, so subclasses can return a route other than the template. Returning
     * null turns off the default navigation on selection.
     */
    public String getMasterViewRoute(String viewRouteTemplate) {
        return viewRouteTemplate;
    }


    private void removeSingleSelectionModeListener() {
        if (singleSelectionModeListenerRegistration != null)
            singleSelectionModeListenerRegistration.remove();
    }

    private void initMultiSelectionModeListener() {
        multiSelectionModeListenerRegistration = grid.asMultiSelect().addValueChangeListener(event -> {
            if (multiSelectHandler != null) {
                multiSelectHandler.onMultiSelect(event.getValue());
            }
        });
    }

    private void removeMultiSelectionModeListener() {
        if (multiSelectionModeListenerRegistration != null) multiSelectionModeListenerRegistration.remove();
    }

    public void setSelectionModeSingle() {
        // The old mode's listener is removed first, and the new one is added only after the mode
        // switch, because asSingleSelect and asMultiSelect work only in their matching selection
        // mode.
        removeMultiSelectionModeListener();
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        initSingleSelectionModeListener();
    }

    public void setSelectionModeMulti() {
        removeSingleSelectionModeListener();
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        initMultiSelectionModeListener();
    }

    public Component createPrimaryLayout() {
        return createGridLayout();
    }

    protected Div createGridLayout() {
        Div wrapper = new Div();
        wrapper.add(grid);
        wrapper.setWidthFull();
        return wrapper;
    }

    private EditorView<T> createEditorLayout() {
        editorView = gridAndEditorView.createEditorView();
        editorView.setCancelHandler(new CancelHandler() {
            @Override
            public void onCancel() {
                // A non-empty origin sends the user back to where they came from; otherwise the
                // editor is emptied and the grid reloaded in place.
                String origin = gridAndEditorView.getOrigin();
                if (StringUtils.isNotEmpty(origin)) {
                    gridAndEditorView.navigateToOrigin(origin);
                } else {
                    clearForm();
                    refreshGrid();
                }
            }
        });
        editorView.setDeleteHandler(new DeleteHandler<T>() {
            @Override
            public void onDelete(T object) throws DeleteException {
                // The handler set through setDeleteHandler must be present. If it throws
                // DeleteException, the exception propagates, and no notification or navigation
                // happens.
                deleteHandler.onDelete(object);
                Notification.show("Data deleted");
                String origin = gridAndEditorView.getOrigin();
                if (StringUtils.isNotEmpty(origin)) {
                    gridAndEditorView.navigateToOrigin(origin);
                } else {
                    clearForm();
                    refreshGrid();
                }
            }
        });
        editorView.setSaveHandler(new SaveHandler<T>() {
            @Override
            public void onSave(T object) throws SaveException {
                // If saving throws SaveException, it propagates before the notification, so the
                // editor stays as it is.
                saveHandler.onSave(object);
                Notification.show("Data updated");
                String origin = gridAndEditorView.getOrigin();
                if (StringUtils.isNotEmpty(origin)) {
                    gridAndEditorView.navigateToOrigin(origin);
                } else {
                    clearForm();
                    refreshGrid();
                    // The template is formatted with the saved object's id, so a template of
                    // "items/%s" and an id of 7 give "items/7".
                    UI.getCurrent().navigate(String.format(viewRouteTemplate, object.getId()));
                }
            }
        });
        return editorView;
    }

    public void clearForm() {
        editorView.clear();
    }

    public void refreshGrid() {
        // Clearing the single selection can fire the single-select listener with a null value.
        // Multi mode also clears the multi-selection before refreshAll reloads every row from the
        // data provider.
        grid.select(null);
        if (grid.getSelectionMode() == Grid.SelectionMode.MULTI)
            grid.asMultiSelect().clear();
        grid.getDataProvider().refreshAll();
    }

    @Override
    public void onResize(boolean smallDevice) {
        splitLayout.onResize(smallDevice);
        grid.onResize(smallDevice);
    }

    public void setEditorModel(T model) {
        editorView.setModel(model);
        // A non-null model shows the detail, either alone on small devices or at a 66 percent
        // master split. A null model shows only the master.
        splitLayout.updateSplitter(responsiveView.isSmallDevice());
    }

    public V getEditorView() {
        return editorView;
    }

    public void setDeleteHandler(DeleteHandler<T> deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    public void setSaveHandler(SaveHandler<T> saveHandler) {
        this.saveHandler = saveHandler;
    }

    public ResponsiveGrid<T> getGrid() {
        return grid;
    }

    public void setSingleSelectHandler(SingleSelectHandler<T> singleSelectHandler) {
        this.singleSelectHandler = singleSelectHandler;
    }

    public void setMultiSelectHandler(MultiSelectHandler<T> multiSelectHandler) {
        this.multiSelectHandler = multiSelectHandler;
    }
}
