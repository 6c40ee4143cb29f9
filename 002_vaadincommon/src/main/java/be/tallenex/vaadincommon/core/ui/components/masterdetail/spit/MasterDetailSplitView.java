/*
 * Builds the split master-detail view. The primary layout with the grid goes on one side and an
 * EditorLayout around the editor on the other, and the MasterDetailSplitLayout is then added to
 * the parent component. The split position is kept through a SplitterPositionPersister keyed by
 * splitterStateKey and backed by uiStateService. Resizes and editor model changes first run the
 * superclass logic, then let the split layout recompute from the editor bean whether to show the
 * master, the detail or both. Up and down arrows on the grid move the single selection through the
 * grid items, and a layout reset also forgets the remembered splitter position.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail.spit;

import be.tallenex.vaadincommon.core.data.HasUuid;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.editor.EditorLayout;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.AbstractMasterDetailView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.state.SplitterPositionPersister;
import be.tallenex.vaadincommon.core.views.ViewRoute;

import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;

import java.io.Serializable;

/**
 * Use a vaadin {@link com.vaadin.flow.component.splitlayout.SplitLayout} to hold the overview and detail view.
 *
 * <p> Depending on the screen size the detail is shown full screen or side by side with the overview using a splitter.
 *
 * @param <O> overview class
 * @param <T> editor class
 * @param <V> editor view class
 */
public class MasterDetailSplitView<O extends HasUuid, T extends HasUuid, V extends EditorView<T>> extends AbstractMasterDetailView<O, T, V> {

    private MasterDetailSplitLayout<T> splitLayout;

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailSplitView(ViewRoute viewRouteTemplate, C parentComponent, Class<O> overviewClass,
                                                                                             GridAndEditorView<O, T, V> gridAndEditorView) {
        // Delegates with the default configuration from masterDetailWithDetailsConfiguration().
        this(viewRouteTemplate, parentComponent, overviewClass, gridAndEditorView, MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration());
    }

    public <C extends HasComponents & AttachNotifier & DetachNotifier> MasterDetailSplitView(ViewRoute viewRouteTemplate, C parentComponent, Class<O> overviewClass,
                                                                                             GridAndEditorView<O, T, V> gridAndEditorView,
                                                                                             MasterDetailWithDetailsConfiguration masterDetailWithDetailsConfiguration) {
        super(viewRouteTemplate, parentComponent, overviewClass, gridAndEditorView, masterDetailWithDetailsConfiguration);

        // Both arguments are lambdas, so the editor bean and the UI state service are looked up at
        // each use, not fixed at construction.
        splitLayout = new MasterDetailSplitLayout<>(() -> getEditorView().getBean(), new SplitterPositionPersister(splitterStateKey(), () -> uiStateService()));
        splitLayout.setSizeFull();

        // Master
        splitLayout.addToPrimary(createPrimaryLayout());

        // Details
        EditorView<T> editorView = createEditorLayout();
        EditorLayout editorLayout = new EditorLayout();
        editorLayout.setContentComponent(editorView.getEditorComponent());

        // The header and footer are chosen once, from the device size at construction. A later
        // resize changes the split, but not which header and buttons are shown.
        if (isSmallDevice()) {
            editorLayout.setHeaderComponent(editorView.getSmallDevicePageHeaderComponent());
            editorLayout.setFooterComponent(editorView.getSmallDeviceButtonsComponent());
        } else {
            editorLayout.setHeaderComponent(editorView.getSplitHeaderComponent());
            editorLayout.setFooterComponent(editorView.getButtonsComponent());
        }

        splitLayout.addToSecondary(editorLayout.asComponent());

        parentComponent.add(splitLayout);

        initializeKeyboardNavigation();
    }

    private void initializeKeyboardNavigation() {
        // The shortcut is both registered on and listening on the grid, so the arrows act only
        // while focus is inside the grid.
        Shortcuts.addShortcutListener(grid, this::navigateToNextRow, Key.ARROW_DOWN)
            .listenOn(grid);
        Shortcuts.addShortcutListener(grid, this::navigateToPreviousRow, Key.ARROW_UP)
            .listenOn(grid);
    }

    /**
     * Moves the selection one row down in getGridItems order, or selects the first row when
     * nothing is selected. For example, with three items and the second selected, index 1 becomes
     * index 2. With the third selected, index 2 equals size - 1 and the selection stays. A
     * selection missing from the items gives index -1 and also changes nothing.
     */
    private void navigateToNextRow() {
        O currentSelection = grid.asSingleSelect()
            .getValue();
        var items = getGridItems();
        // The early return keeps get(0) and get(size - 1) from running on an empty list.
        if (items.isEmpty()) {
            return;
        }

        if (currentSelection == null) {
            grid.select(items.get(0));
        } else {
            int currentIndex = items.indexOf(currentSelection);
            if (currentIndex >= 0 && currentIndex < items.size() - 1) {
                grid.select(items.get(currentIndex + 1));
            }
        }
    }

    /**
     * Mirror of navigateToNextRow. With no selection the last row is chosen; for example, with
     * three items that is items.get(2). At index 0 or -1 the selection stays put.
     */
    private void navigateToPreviousRow() {
        O currentSelection = grid.asSingleSelect()
            .getValue();
        var items = getGridItems();
        if (items.isEmpty()) {
            return;
        }

        if (currentSelection == null) {
            grid.select(items.get(items.size() - 1));
        } else {
            int currentIndex = items.indexOf(currentSelection);
            if (currentIndex > 0) {
                grid.select(items.get(currentIndex - 1));
            }
        }
    }

    @Override
    public void onResize(boolean smallDevice) {
        super.onResize(smallDevice);
        splitLayout.onResize(smallDevice);
    }

    /**
     * The superclass handles the model first, and the split layout then reads the bean to pick
     * master, detail or split for the current device size.
     */
    @Override
    public void setEditorModel(DetailModel<T> model) {
        super.setEditorModel(model);
        splitLayout.updateSplitter(isSmallDevice());
    }

    /**
     * Also clears the remembered splitter position. The visible split returns to 66 percent only
     * while both sides are shown.
     */
    @Override
    protected void resetViewLayout() {
        super.resetViewLayout();
        splitLayout.resetSplitterPosition();
    }
}
