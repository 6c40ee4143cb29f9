/*
 * Ties a responsive grid to an editor view. The constructor builds the grid, lets the
 * GridAndEditorView define its columns and mobile cells, and passes this object on for resize
 * callbacks. Selecting a row either goes to a custom select handler or opens the editor, by
 * navigating to a route built from the template or by handing a DetailModel to the editor in
 * place. createEditorLayout must run before any method that touches the editor view. Save, delete
 * and cancel reach the optional outer handlers first, then, unless stopped, go back to an origin
 * or clear the form, hide the detail and refresh the grid.
 */
package be.tallenex.vaadincommon.ui.components.masterdetail;

import be.tallenex.vaadincommon.data.HasUuid;
import be.tallenex.vaadincommon.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.responsive.ResponsiveLayout;
import be.tallenex.vaadincommon.ui.VerticalLayoutBuilder;
import be.tallenex.vaadincommon.ui.components.CancelEvent;
import be.tallenex.vaadincommon.ui.components.CancelHandler;
import be.tallenex.vaadincommon.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.ui.components.DeleteException;
import be.tallenex.vaadincommon.ui.components.DeleteHandler;
import be.tallenex.vaadincommon.ui.components.EditorView;
import be.tallenex.vaadincommon.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.ui.components.MultiSelectHandler;
import be.tallenex.vaadincommon.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.ui.components.SaveEvent;
import be.tallenex.vaadincommon.ui.components.SaveException;
import be.tallenex.vaadincommon.ui.components.SaveHandler;
import be.tallenex.vaadincommon.ui.components.ShowDetailsEvent;
import be.tallenex.vaadincommon.ui.components.ShowDetailsHandler;
import be.tallenex.vaadincommon.ui.components.SingleSelectHandler;
import be.tallenex.vaadincommon.ui.components.responsive.ResponsiveComponent;
import be.tallenex.vaadincommon.ui.util.UIUtils;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Base master-detail view component.
 *
 * Contains a grid and an editor layout.
 * It is the controller between the grid view renderer and the editor view renderer.
 *
 * @param <T> the bean type
 * @param <V> the editor view type
 */
public abstract class AbstractMasterDetailView<T extends HasUuid, V extends EditorView<T>> implements HasResponsiveHandlers {

  private final ResponsiveGrid<T> grid;
  private final MasterDetailWithDetailsConfiguration configuration;
  /**
   * Set by createGridLayout; it stays null before that or when createNoDataComponent returns null,
   * and then setGridItems leaves the grid's visibility alone.
   */
  private Component noDataComponent;
  private final GridAndEditorView<T, V> gridAndEditorView;
  /**
   * Passed through formatMasterViewRoute on each use; a null result makes selection edit in place
   * instead of navigating.
   */
  private final String viewRouteTemplate;
  private final ResponsiveComponent responsiveComponent;
  /**
   * Set only by createEditorLayout; clearForm, setEditorModel, showDetail and hideDetail
   * dereference it, so that method must have run first.
   */
  private V editorView;

  // handlers
  private ShowDetailsHandler showDetailsHandler;
  private SaveHandler<T> saveHandler;
  private DeleteHandler<T> deleteHandler;
  private CancelHandler cancelHandler;
  /**
   * Kept so that the listener of the old mode can be removed when the selection mode changes.
   */
  private Registration singleSelectionModeListenerRegistration;
  private Registration multiSelectionModeListenerRegistration;
  private SingleSelectHandler<T> singleSelectHandler;
  private MultiSelectHandler<T> multiSelectHandler;

  // layout components
  private Button newButton;
  private TextField searchField;
  private HorizontalLayout header;

  // state
  private String filter;
  private boolean readOnly;
  /**
   * Last selection seen by the active selection listener; null until the first selection event.
   */
  private Set<T> selectedItems;

  public <C extends HasComponents & AttachNotifier & DetachNotifier> AbstractMasterDetailView(String viewRouteTemplate,
                                                                                              C parentComponent,
                                                                                              Class<T> typeClass,
                                                                                              GridAndEditorView<T, V> gridAndEditorView) {
    this(viewRouteTemplate, parentComponent, typeClass, gridAndEditorView, MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration());
  }

  public <C extends HasComponents & AttachNotifier & DetachNotifier> AbstractMasterDetailView(String viewRouteTemplate,
                                                                                              C parentComponent,
                                                                                              Class<T> typeClass,
                                                                                              GridAndEditorView<T, V> gridAndEditorView,
                                                                                              MasterDetailWithDetailsConfiguration configuration) {
    this.viewRouteTemplate = viewRouteTemplate;
    this.gridAndEditorView = gridAndEditorView;
    this.configuration = configuration;
    grid = new ResponsiveGrid<>(typeClass, false);
    grid.setSizeFull();

    // the default selection mode is SINGLE, so we will register the selection model listener
    setSelectionModeSingle();
    grid.setEmptyStateText("Geen gegevens");

    // the initializeGrid method is the way the generic grid view renderer or the master detail view renders the columns of the grid
    gridAndEditorView.initializeGrid(grid);
    // Mobile cells use the view's template when it supplies one and fall back to the grid's own
    // otherwise.
    grid.addMobileCellRenderer(new ComponentRenderer<>(this::getMobileTemplate));
    // Passes this object, and so its onResize, as the responsive handler for the parent component.
    this.responsiveComponent = ResponsiveComponent.makeResponsive(parentComponent, this);
  }

  /**
   * Returns the view-specific mobile cell for a row, or the grid's default when the view returns
   * null.
   */
  private Component getMobileTemplate(final T t) {
    Component component = gridAndEditorView.getMobileTemplate(t);
    if (component == null) {
      component = grid.getMobileTemplate(t);
    }
    return component;
  }

  private void initSingleSelectionModeListener() {
    this.singleSelectionModeListenerRegistration = grid.asSingleSelect().addValueChangeListener((HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<Grid<T>, T>>) event -> {
      // Remembered for refreshGridAndReselectItems. On deselection the value is null, so the set
      // is empty.
      selectedItems = event.getValue() != null ? Collections.singleton(event.getValue()) : Collections.emptySet();
      // A custom single-select handler replaces the default behaviour entirely: no details event
      // is sent, no editor opens and there is no return to grid-only.
      if (singleSelectHandler != null) {
        singleSelectHandler.onSingleSelect(event.getValue());
      } else {
        final T value = event.getValue();
        if (value != null) {
          // The show-details handler sees the event first and can stop propagation to keep the
          // editor from opening.
          final ShowDetailsEvent<T> showDetailsEvent = new ShowDetailsEvent<>(value);
          if (showDetailsHandler != null) {
            showDetailsHandler.onShowDetails(showDetailsEvent);
          }
          if (!showDetailsEvent.isStopPropagation()) {
            showEditor(value);
          }
        } else {
          // Deselection, with a null value, returns to the grid-only state.
          showGridOnly();
        }
      }
    });
  }

  /**
   * With a master route, navigating hands the rendering to the target route; without one, the
   * editor is cleared and hidden here, which needs createEditorLayout to have run.
   */
  private void showGridOnly() {
    final String route = getMasterViewRoute();
    if (route != null) {
      UI.getCurrent().navigate(route);
    } else {
      clearForm();
      hideDetail();
    }
  }

  private void showEditor(T value) {
    final String route = getMasterViewRoute();
    if (route != null) {
      // For route "orders" and bean uuid "abc", this navigates to "orders/abc/edit".
      UI.getCurrent().navigate(String.format(route + "/%s/edit", value.getUuid()));
    } else {
      // In-place editing copies the view's current read-only flag into the model.
      showDetail(DetailModel.editModel(value).readOnly(isReadOnly()));
    }
  }

  private String getMasterViewRoute() {
    return formatMasterViewRoute(viewRouteTemplate);
  }

  /**
   * Hook that turns the stored template into a concrete route; by default it returns the template
   * unchanged, so a null template means in-place editing.
   */
  public String formatMasterViewRoute(String viewRouteTemplate) {
    return viewRouteTemplate;
  }

  private void removeSingleSelectionModeListener() {
    if (singleSelectionModeListenerRegistration != null) {
      singleSelectionModeListenerRegistration.remove();
    }
  }

  private void initMultiSelectionModeListener() {
    this.multiSelectionModeListenerRegistration = grid.asMultiSelect().addValueChangeListener((HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<Grid<T>, Set<T>>>) event -> {
      // In multi mode the whole selected set is stored and passed on; no editor is opened here.
      selectedItems = event.getValue();
      if (multiSelectHandler != null) {
        multiSelectHandler.onMultiSelect(event.getValue());
      }
    });
  }

  private void removeMultiSelectionModeListener() {
    if (multiSelectionModeListenerRegistration != null) {
      multiSelectionModeListenerRegistration.remove();
    }
  }

  /**
   * Order matters: the old mode's listener is removed, then the mode changes, and only then is the
   * new listener attached, because asSingleSelect and asMultiSelect only work while the grid is in
   * the matching mode.
   */
  public void setSelectionModeSingle() {
    // selection model
    removeMultiSelectionModeListener();
    grid.setSelectionMode(Grid.SelectionMode.SINGLE);
    initSingleSelectionModeListener();
  }

  public void setSelectionModeMulti() {
    removeSingleSelectionModeListener();
    grid.setSelectionMode(Grid.SelectionMode.MULTI);
    initMultiSelectionModeListener();
  }

  /**
   * Adds a header only when the configuration enables a new button or a search field; the grid
   * layout is always the body.
   */
  public Component createPrimaryLayout() {
    final VerticalLayoutBuilder verticalLayoutBuilder = UIUtils.verticalLayout();

    if (configuration.getHeaderConfiguration().getNewButtonConfiguration().isValid() || configuration.getHeaderConfiguration().getSearchFieldConfiguration().isValid()) {
      verticalLayoutBuilder.withTop(createTopPanel());
    }
    return verticalLayoutBuilder.withBody(createGridLayout()).build();
  }

  private Component createTopPanel() {
    // Stored so that onResize can adjust the header's alignment later.
    header = new HorizontalLayout();
    header.addClassName("header");
    header.setWidthFull();

    final MasterDetailWithDetailsConfiguration.SearchFieldConfiguration searchFieldConfiguration = configuration.getHeaderConfiguration().getSearchFieldConfiguration();
    if (searchFieldConfiguration.isValid()) {
      searchField = new TextField();
      // EAGER mode fires on every keystroke, so the grid refreshes as the user types.
      searchField.setValueChangeMode(ValueChangeMode.EAGER);
      searchField.setPlaceholder(searchFieldConfiguration.getPlaceholder());
      searchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> filterGrid(event.getValue()));
      header.add(searchField);
    }

    final MasterDetailWithDetailsConfiguration.ButtonConfiguration newButtonConfiguration = configuration.getHeaderConfiguration().getNewButtonConfiguration();
    if (newButtonConfiguration.isValid()) {
      newButton = new Button(newButtonConfiguration.getTitle());
      newButton.addClickListener(newButtonConfiguration.getClickListener());
      header.add(newButton);
    }
    return header;
  }

  /**
   * Return the content to be added when there is no data.
   * The content is created per view, so for each AbstractMasterDetailView instance.
   * <p>
   * Default: return null, meaning not to show anything.
   *
   * @return the content to be added when there is no data.
   */
  public Component createNoDataComponent() {
    return null;
  }

  /**
   * The no-data component starts hidden and setGridItems toggles it against the grid; calling this
   * again replaces the stored component with a new one.
   */
  protected Div createGridLayout() {
    final Div gridWrapper = new Div();
    gridWrapper.add(grid);
    noDataComponent = createNoDataComponent();
    if (noDataComponent != null) {
      noDataComponent.setVisible(false);
      gridWrapper.add(noDataComponent);
    }
    gridWrapper.setWidthFull();
    return gridWrapper;
  }

  /**
   * Stores the filter and then refreshes, which also clears the selection.
   */
  public void filterGrid(String filter) {
    this.filter = filter;
    refreshGrid();
  }

  /**
   * Sets the Grid items
   * - Set its visibility depending on whether the items are available
   * - Make noDataComponent either visible or invisible
   *
   * @param items The items the Grid must show
   */
  public void setGridItems(List<T> items) {
    // Example: an empty list with a no-data component hides the grid and shows the component;
    // without such a component, the grid stays visible and shows its empty-state text.
    this.getGrid().setItems(items);
    if (this.getNoDataComponent() != null) {
      this.getGrid().setVisible(!items.isEmpty());
      this.getNoDataComponent().setVisible(items.isEmpty());
    }
  }

  public Component getNoDataComponent() {
    return noDataComponent;
  }

  /**
   * Each call creates a new editor view and replaces the stored one. The wrapped outer handlers
   * are read when the event fires, so their setters may be called before or after this.
   */
  protected EditorView<T> createEditorLayout() {
    editorView = gridAndEditorView.createEditorView();
    editorView.setCancelHandler(new CancelHandler() {
      @Override
      public void onCancel(CancelEvent cancelEvent) {
        if (cancelHandler != null) {
          cancelHandler.onCancel(cancelEvent);
        }
        if (!cancelEvent.isStopPropagation()) {
          // A non-empty origin from the view takes precedence over returning to the grid.
          String origin = gridAndEditorView.getOrigin();
          if (StringUtils.isNotEmpty(origin)) {
            gridAndEditorView.navigateToOrigin(origin);
          } else {
            showGridOnly();
          }
        }
      }
    });
    editorView.setDeleteHandler(new DeleteHandler<>() {
      @Override
      public void onDelete(DeleteEvent<T> deleteEvent) throws DeleteException {
        // A DeleteException from the outer handler propagates and skips all navigation and refresh
        // below.
        if (deleteHandler != null) {
          deleteHandler.onDelete(deleteEvent);
        }
        if (!deleteEvent.isStopPropagation()) {
          String origin = gridAndEditorView.getOrigin();
          if (StringUtils.isNotEmpty(origin)) {
            gridAndEditorView.navigateToOrigin(origin);
          } else {
            // Without an origin, the editor is emptied and hidden before the grid reloads;
            // hideDetail already deselects the grid when the editor is left without a bean.
            clearForm();
            hideDetail();
            refreshGrid();
          }
        }
      }
    });
    editorView.setSaveHandler(new SaveHandler<>() {
      @Override
      public void onSave(SaveEvent<T> saveEvent) throws SaveException {
        // A SaveException from the outer handler propagates before anything is cleared, so the
        // editor keeps its data.
        if (saveHandler != null) {
          saveHandler.onSave(saveEvent);
        }
        if (!saveEvent.isStopPropagation()) {
          String origin = gridAndEditorView.getOrigin();
          if (StringUtils.isNotEmpty(origin)) {
            gridAndEditorView.navigateToOrigin(origin);
          } else {
            clearForm();
            hideDetail();
            refreshGrid();
          }
        }
      }
    });
    return editorView;
  }

  /**
   * Fails if createEditorLayout has not yet set the editor view.
   */
  public void clearForm() {
    this.editorView.clear();
  }

  /**
   * Refresh the Grid by deselecting the rows first and then refresh the dataprovider.
   */
  public void refreshGrid() {
    // When a row was selected, deselecting first makes the single-select listener see null and,
    // without a custom handler, return to the grid-only state.
    deselectGrid();
    grid.getDataProvider().refreshAll();
  }

  private void deselectGrid() {
    grid.select(null);
    // Multi mode also clears the whole set through the multi-select view.
    if (grid.getSelectionMode() == Grid.SelectionMode.MULTI) {
      grid.asMultiSelect().clear();
    }
  }

  /**
   * Refresh the Grid and reselect the selected items, that were selected before the refresh.
   */
  public void refreshGridAndReselectItems() {
    // With nothing selected yet, a plain refresh.
    if (selectedItems == null || selectedItems.isEmpty()) {
      grid.getDataProvider().refreshAll();
      return;
    }
    // A copy is taken first because deselectGrid fires the listeners, and they overwrite
    // selectedItems with an empty set.
    final Set<T> copyOfSelectedItems = Set.copyOf(selectedItems);
    deselectGrid();
    grid.getDataProvider().refreshAll();
    if (grid.getSelectionMode() == Grid.SelectionMode.MULTI) {
      grid.asMultiSelect().select(copyOfSelectedItems);
    } else {
      // In single mode the set holds one item, so a set holding row A reselects row A; without a
      // custom handler, that selection opens the editor for it again.
      grid.select(copyOfSelectedItems.iterator().next());
    }
  }

  /**
   * Like refreshGrid, then selects the given item, which fires the single-select listener just as
   * a user click would.
   */
  public void refreshGridAndSelectItem(final T item) {
    deselectGrid();
    grid.getDataProvider().refreshAll();
    selectGridItem(item);
  }

  private void selectGridItem(final T item) {
    grid.select(item);
  }

  @Override
  public void onResize(final boolean smallDevice) {
    grid.onResize(smallDevice);
    if (smallDevice) {
      // The header stays null when createPrimaryLayout added no top panel, so these null checks
      // are required.
      if (header != null) {
        header.setJustifyContentMode(FlexComponent.JustifyContentMode.EVENLY);
        if (searchField != null) {
          header.setFlexGrow(1, searchField);
        }
      }
    } else {
      if (header != null) {
        header.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
        if (searchField != null) {
          header.setFlexGrow(0, searchField);
          searchField.setWidth(400, Unit.PIXELS);
        }
      }
    }
  }

  /**
   * Usually, you should not call this method directly.
   *
   * @param model The new model for the editor
   */
  public void setEditorModel(DetailModel<T> model) {
    // When the editor ends up without a bean, for example after hideDetail passes null, the grid
    // selection is cleared too.
    this.editorView.setModel(model);
    if (this.editorView.getBean() == null) {
      deselectGrid();
    }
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

  public void setCancelHandler(CancelHandler cancelHandler) {
    this.cancelHandler = cancelHandler;
  }

  public void setShowDetailsHandler(ShowDetailsHandler showDetailsHandler) {
    this.showDetailsHandler = showDetailsHandler;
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

  public boolean isSmallDevice() {
    return ResponsiveLayout.isSmallDevice();
  }

  public void showDetail(DetailModel<T> model) {
    setEditorModel(model);
  }

  /**
   * Passes null to the editor, and setEditorModel then deselects the grid because no bean remains.
   */
  public void hideDetail() {
    setEditorModel(null);
  }

  public String getFilter() {
    return filter;
  }

  public boolean hasFilter() {
    // Both null and empty text count as no filter.
    return filter != null && !filter.isEmpty();
  }

  public void setReadOnly(boolean readOnly) {
    // The flag only reaches models built after this call, such as those from showEditor, not an
    // editor that is already open; the new button is hidden only if the header created one.
    this.readOnly = readOnly;
    if (newButton != null) {
      newButton.setVisible(!readOnly);
    }
  }

  public boolean isReadOnly() {
    return readOnly;
  }

}
