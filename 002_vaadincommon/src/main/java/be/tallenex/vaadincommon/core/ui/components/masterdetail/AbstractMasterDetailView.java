/*
 * Builds a master-detail screen: a responsive grid of overview rows (O) beside an editor for an
 * editable type (T) supplied by a GridAndEditorView. The constructor restores the saved search
 * text and filter criteria, creates the grid, lets the GridAndEditorView set it up, and installs
 * column-state persistence before registering for resize callbacks. createPrimaryLayout then
 * assembles an optional header (search field, filter dialog button, new button, extra buttons,
 * action menu) above the grid. Selecting a row either navigates to an edit route or shows the
 * editor inline, and the editor's save, delete and cancel events lead back to the grid. The search
 * text and criteria map are shared state, persisted per overview class through UserUiStateService,
 * and every pluggable handler can stop the default follow-up by stopping propagation on its event.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.data.HasUuid;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.core.responsive.ResponsiveLayout;
import be.tallenex.vaadincommon.core.services.UserUiStateService;
import be.tallenex.vaadincommon.core.ui.VerticalLayoutBuilder;
import be.tallenex.vaadincommon.core.ui.components.CancelEvent;
import be.tallenex.vaadincommon.core.ui.components.CancelHandler;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.DeleteHandler;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.GridColumnStatePersister;
import be.tallenex.vaadincommon.core.ui.components.MultiSelectHandler;
import be.tallenex.vaadincommon.core.ui.components.RefreshGridEvent;
import be.tallenex.vaadincommon.core.ui.components.RefreshGridHandler;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveButton;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.ui.components.SaveHandler;
import be.tallenex.vaadincommon.core.ui.components.ShowDetailsEvent;
import be.tallenex.vaadincommon.core.ui.components.ShowDetailsHandler;
import be.tallenex.vaadincommon.core.ui.components.SingleSelectHandler;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.FilterCriterion;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.FilterFieldEditor;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.FilterStateJsonCodec;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.FilterTypeInference;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.ResolvedFilterField;
import be.tallenex.vaadincommon.core.ui.components.responsive.ResponsiveComponent;
import be.tallenex.vaadincommon.core.ui.util.UIUtils;
import be.tallenex.vaadincommon.core.views.ViewRoute;

import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * O is the row type shown in the grid, T the type held by the editor, and V the concrete editor
 * view; implementing HasResponsiveHandlers is what lets onResize receive device-size changes.
 */
public abstract class AbstractMasterDetailView<O extends HasUuid, T extends HasUuid, V extends EditorView<T>> implements HasResponsiveHandlers {
    private static final Logger log = LoggerFactory.getLogger(AbstractMasterDetailView.class);
    protected final ResponsiveGrid<O> grid;
    private final MasterDetailWithDetailsConfiguration configuration;
    private final Class<O> overviewClass;
    private Component noDataComponent;
    private final GridAndEditorView<O, T, V> gridAndEditorView;
    private final ViewRoute viewRouteTemplate;
    private final ResponsiveComponent responsiveComponent;
    private V editorView;
    private ShowDetailsHandler showDetailsHandler;
    private SaveHandler<T> saveHandler;
    private DeleteHandler<T> deleteHandler;
    private CancelHandler cancelHandler;
    private RefreshGridHandler refreshGridHandler;
    private Registration singleSelectionModeListenerRegistration;
    private Registration multiSelectionModeListenerRegistration;
    private SingleSelectHandler<O> singleSelectHandler;
    private MultiSelectHandler<O> multiSelectHandler;
    private Button newButton;
    private Button filterButton;
    private TextField searchField;
    private VerticalLayout headerContainer;
    private HorizontalLayout header;
    private MenuBar actionMenu;
    private MenuItem resetLayoutItem;
    /**
     * Links each optional column to its checkable menu entry so resetViewLayout can resync the
     * check marks. It is rebuilt every time the action menu is rebuilt, and insertion order
     * follows the grid's optional columns.
     */
    private final Map<Grid.Column<O>, MenuItem> columnChoiceItems = new LinkedHashMap<>();
    /**
     * A Boolean rather than a boolean so that null can mean no menu built yet, which forces the
     * first refreshActionMenu call to build one whatever the device size.
     */
    private Boolean actionMenuBuiltForSmallDevice;
    private VerticalLayout contentContainer;
    /**
     * Free-text search, which can be filled from persisted state before the grid or the search
     * field exists.
     */
    private String filter;
    /**
     * Criteria keyed by filter field key. Entries come from restored state, from defaults added
     * during field resolution and from the filter dialog, and entries for keys no longer resolved
     * are kept.
     */
    private final Map<String, FilterCriterion> filterCriteria = new LinkedHashMap<>();
    /**
     * Null until resolveFilterFields runs the first time. After that it is the cached field list
     * for the life of this view.
     */
    private List<ResolvedFilterField> resolvedFilterFields;
    private GridColumnStatePersister<O> columnStatePersister;
    private boolean readOnly;
    /**
     * Last selection as reported by the selection listeners; refreshGridAndReselectItems reads it
     * to restore the selection after a refresh.
     */
    private Set<O> selectedItems;
    /**
     * Read only by the single-select listener. While it is true, the listener still records
     * selectedItems but skips handlers, navigation and the editor.
     */
    private boolean suppressGridSelectionHandler;

    /**
     * Uses the default configuration.
     */
    public<C extends HasComponents & AttachNotifier & DetachNotifier> AbstractMasterDetailView(ViewRoute viewRouteTemplate, C parentComponent, Class<O> overviewClass, GridAndEditorView<O, T, V> gridAndEditorView) {
        this(viewRouteTemplate, parentComponent, overviewClass, gridAndEditorView, MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration());
    }

    /**
     * Order matters: overviewClass must be set before restoreFilterState because it forms the
     * state key, and the grid must exist before the selection listener, the mobile renderer and
     * the column persister are attached.
     */
    public<C extends HasComponents & AttachNotifier & DetachNotifier> AbstractMasterDetailView(ViewRoute viewRouteTemplate, C parentComponent, Class<O> overviewClass, GridAndEditorView<O, T, V> gridAndEditorView, MasterDetailWithDetailsConfiguration configuration) {
        this.viewRouteTemplate = viewRouteTemplate;
        this.gridAndEditorView = gridAndEditorView;
        this.configuration = configuration;
        this.overviewClass = overviewClass;
        // Runs before any header component exists, so createTopPanel can later prefill the search
        // field and style the filter button from the restored values.
        restoreFilterState();
        this.grid = new ResponsiveGrid<>(overviewClass, false);

        setSelectionModeSingle();

        grid.addMobileCellRenderer(new ComponentRenderer<>(t -> getMobileTemplate((O) t)));
        grid.setEmptyStateText("Geen gegevens");

        // The GridAndEditorView adds its columns here, before the column state persister is
        // created around this same grid.
        gridAndEditorView.initializeGrid(grid);

        // The service is passed as a method reference rather than a looked-up instance, so the
        // persister obtains it lazily through uiStateService; the state key is per overview class.
        this.columnStatePersister = new GridColumnStatePersister<>(grid, columnStateKey(), this::uiStateService);
        this.columnStatePersister.install();

        // Called last, once the grid and the header-related state it may touch through onResize
        // exist.
        responsiveComponent = ResponsiveComponent.makeResponsive(parentComponent, this);
    }

    /**
     * A null template from the GridAndEditorView falls back to the grid's own mobile template for
     * the row.
     */
    private Component getMobileTemplate(O t) {
        Component component = gridAndEditorView.getMobileTemplate(t);
        if (component == null) {
            component = grid.getMobileTemplate(t);
        }
        return component;
    }

    /**
     * selectedItems is updated before the suppression check, so a suppressed selection is still
     * remembered for reselecting. A custom singleSelectHandler replaces the default behaviour
     * completely. Otherwise a non-null row first goes to showDetailsHandler, which can stop
     * propagation to keep the editor closed, and a cleared selection falls back to the grid-only
     * state.
     */
    private void initSingleSelectionModeListener() {
        singleSelectionModeListenerRegistration = grid.asSingleSelect().addValueChangeListener(event -> {
            selectedItems = event.getValue() != null ? Collections.singleton(event.getValue()) : Collections.emptySet();
            if(!suppressGridSelectionHandler) {
                if (singleSelectHandler != null) {
                    singleSelectHandler.onSingleSelect(event.getValue());
                } else {
                    O value = event.getValue();
                    if (value != null) {
                        ShowDetailsEvent<O> showDetailsEvent = new ShowDetailsEvent<>(value);
                        if (showDetailsHandler != null) {
                            showDetailsHandler.onShowDetails(showDetailsEvent);
                        }
                        if (!showDetailsEvent.isStopPropagation()) {
                            showEditor(value);
                        }
                    } else {
                        showGridOnly();
                    }
                }
            }
        });
    }

    /**
     * With a master route the grid-only state is reached by navigating to that route. Without one
     * the editor is cleared and hidden in place, which requires createEditorLayout to have run.
     */
    private void showGridOnly() {
        String route = getMasterViewRoute();
        if (route != null) {
            UI.getCurrent().navigate(route);
        } else {
            clearForm();
            hideDetail();
        }
    }

    /**
     * Example: a route of "/items" and a row whose uuid is "42" navigates to "/items/42/edit".
     * Without a route, the row is mapped to its edit DTO and shown inline, carrying the view's
     * current read-only flag.
     */
    private void showEditor(O value) {
        String route = getMasterViewRoute();
        if(route != null) {
            UI.getCurrent().navigate(String.format(route + "/%s/edit", value.getUuid()));
        } else {
            showDetail(DetailModel.editModel(gridAndEditorView.mapToEditDto(value)).readOnly(isReadOnly()));
        }
    }

    /**
     * A null result is what selects the inline, non-navigating behaviour in showGridOnly and
     * showEditor.
     */
    private String getMasterViewRoute() {
        return formatMasterViewRoute(viewRouteTemplate);
    }

    /**
     * Public and non-final, so the route text can be built differently. This default only calls
     * build on the template.
     */
    public String formatMasterViewRoute(ViewRoute viewRouteTemplate) {
        return viewRouteTemplate.build();
    }

    /**
     * The null check covers the case where single mode was never activated.
     */
    private void removeSingleSelectionModeListener() {
        if (singleSelectionModeListenerRegistration != null) {
            singleSelectionModeListenerRegistration.remove();
        }
    }

    /**
     * Multi mode stores the whole selected set and only notifies multiSelectHandler. It neither
     * opens the editor nor checks suppressGridSelectionHandler.
     */
    private void initMultiSelectionModeListener() {
        multiSelectionModeListenerRegistration = grid.asMultiSelect().addValueChangeListener(event -> {
            selectedItems = event.getValue();
            if (multiSelectHandler != null) {
                multiSelectHandler.onMultiSelect(event.getValue());
            }
        });
    }

    /**
     * Same null guard as the single-mode remover.
     */
    private void removeMultiSelectionModeListener() {
        if (multiSelectionModeListenerRegistration != null) {
            multiSelectionModeListenerRegistration.remove();
        }
    }

    /**
     * The multi listener is removed before the mode switch, and a listener is then attached to the
     * new single-select view of the grid.
     */
    public void setSelectionModeSingle() {
        removeMultiSelectionModeListener();
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        initSingleSelectionModeListener();
    }

    /**
     * Mirror of setSelectionModeSingle: it drops the single listener, switches the mode and
     * listens on the multi-select view.
     */
    public void setSelectionModeMulti() {
        removeSingleSelectionModeListener();
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        initMultiSelectionModeListener();
    }

    /**
     * An explicit header component from the configuration wins. Otherwise a top panel is built
     * only when a new button, search field, filter button or action menu would appear. A fixed
     * header wraps the grid in a builder layout where the grid fills the body and scrolls on its
     * own, while a non-fixed header stacks header and grid so that all rows render and the page
     * scrolls. In both cases the result is also stored in contentContainer.
     */
    public Component createPrimaryLayout() {
        Component headerComponent = null;
        if (configuration.getHeaderComponent() != null) {
            headerComponent = configuration.getHeaderComponent();
        } else if (configuration.getHeaderConfiguration().getNewButtonConfiguration().isValid() || configuration.getHeaderConfiguration().getSearchFieldConfiguration().isValid() || hasValidFilterButton() || hasActionMenu()) {
            headerComponent = createTopPanel();
        }
        if(headerComponent != null) {
            headerComponent.setClassName("header-component");
        }

        if (configuration.getHeaderConfiguration().isFixed()) {
            VerticalLayoutBuilder verticalLayoutBuilder = UIUtils.verticalLayout();
            if (headerComponent != null) {
                verticalLayoutBuilder.withTop(headerComponent);
            }
            contentContainer = verticalLayoutBuilder.withBody(createGridLayout(false)).build();
            contentContainer.addClassName("master-layout");
            return contentContainer;
        } else {
            contentContainer = new VerticalLayout();
            contentContainer.addClassName("master-layout");
            contentContainer.setSpacing(false);
            contentContainer.setPadding(false);
            if (headerComponent != null) {
                contentContainer.add(headerComponent);
            }
            contentContainer.add(createGridLayout(true));
            return contentContainer;
        }
    }

    /**
     * Null until createTopPanel has run.
     */
    public HorizontalLayout getHeader() {
        return header;
    }

    /**
     * Null until createTopPanel has run, including when the configuration supplies its own header
     * component.
     */
    public VerticalLayout getHeaderContainer() {
        return headerContainer;
    }

    /**
     * Null until createPrimaryLayout has run.
     */
    public VerticalLayout getContentContainer() {
        return contentContainer;
    }

    /**
     * Builds the header row in a fixed order: search, filter button, new button, configured
     * buttons, configured components, and the action menu last. Each piece is created only when
     * its configuration is valid or present.
     */
    private Component createTopPanel() {
        headerContainer = new VerticalLayout();
        headerContainer.addClassName("header");

        header = new HorizontalLayout();
        header.setWidthFull();

        MasterDetailWithDetailsConfiguration.SearchFieldConfiguration searchFieldConfiguration = configuration.getHeaderConfiguration().getSearchFieldConfiguration();
        if (searchFieldConfiguration.isValid()) {
            searchField = new TextField();
            searchField.setPrefixComponent(LineAwesomeIcon.SEARCH_SOLID.create());
            searchField.setValueChangeMode(ValueChangeMode.EAGER);
            searchField.setPlaceholder(searchFieldConfiguration.getPlaceholder());
            // The restored text is set before the listener is attached, so prefilling does not
            // call filterGrid and does not trigger a persist and refresh.
            if (StringUtils.isNotEmpty(filter)) {
                searchField.setValue(filter);
            }
            // With EAGER mode every keystroke calls filterGrid, which saves state and refreshes
            // the grid.
            searchField.addValueChangeListener(event -> filterGrid(event.getValue()));
            header.add(searchField);
        }

        MasterDetailWithDetailsConfiguration.FilterButtonConfiguration filterButtonConfiguration = configuration.getHeaderConfiguration().getFilterButtonConfiguration();
        if (filterButtonConfiguration != null && filterButtonConfiguration.isValid()) {
            // A missing title falls back to the translated default filter label.
            filterButton = new ResponsiveButton(filterButtonConfiguration.getIcon(),
                    Optional.ofNullable(filterButtonConfiguration.getTitle())
                            .orElse(Translations.translate("button.filter")));
            filterButton.addClickListener(event -> openFilterDialog(filterButtonConfiguration));
            // Gives the button its highlighted look straight away when restored criteria differ
            // from the defaults.
            updateFilterButtonStyle();
            header.add(filterButton);
        }

        MasterDetailWithDetailsConfiguration.ButtonConfiguration newButtonConfiguration = configuration.getHeaderConfiguration().getNewButtonConfiguration();
        if (newButtonConfiguration.isValid()) {
            newButton = new ResponsiveButton(newButtonConfiguration.getIcon(), newButtonConfiguration.getTitle());
            newButton.addClickListener(newButtonConfiguration.getClickListener());
            header.add(newButton);
        }

        configuration.getHeaderConfiguration().getButtons().forEach(buttonConfiguration -> {
            Button button = new ResponsiveButton(buttonConfiguration.getIcon(), buttonConfiguration.getTitle());
            button.addClickListener(buttonConfiguration.getClickListener());
            header.add(button);
        });

        configuration.getHeaderConfiguration().getComponents().forEach(header::add);

        // header has just been assigned, so refreshActionMenu goes past its null check. Because
        // actionMenuBuiltForSmallDevice is still null, the menu is always built here.
        if (hasActionMenu()) {
            refreshActionMenu(isSmallDevice());
        }

        headerContainer.add(header);
        return headerContainer;
    }

    /**
     * Hook that returns null here. A non-null component is added hidden beside the grid, and
     * setGridItems then switches between the two.
     */
    public Component createNoDataComponent() {
        return null;
    }

    /**
     * allRowsVisible=true lets the grid grow to its full row count at full width. false makes it
     * fill its container so it scrolls internally, which is the fixed-header case.
     */
    protected Div createGridLayout(boolean allRowsVisible) {
        if (allRowsVisible) {
            grid.setAllRowsVisible(true);
            grid.setWidthFull();
        } else {
            grid.setSizeFull();
        }
        Div gridWrapper = new Div();
        gridWrapper.addClassName("grid-wrapper");
        gridWrapper.add(grid);

        noDataComponent = createNoDataComponent();
        if(noDataComponent != null) {
            noDataComponent.setVisible(false);
            gridWrapper.add(noDataComponent);
        }
        gridWrapper.setWidthFull();
        return gridWrapper;
    }

    /**
     * Stores and persists the text, then refreshes. The text is not applied to items here; it only
     * has an effect through code that reads getFilter or hasFilter during the refresh, such as a
     * refreshGridHandler or the data provider.
     */
    public void filterGrid(String filter) {
        this.filter = filter;
        saveFilterState();
        refreshGrid();
    }

    /**
     * Null-safe: a missing filter button configuration counts as not valid.
     */
    private boolean hasValidFilterButton() {
        MasterDetailWithDetailsConfiguration.FilterButtonConfiguration config = configuration.getHeaderConfiguration().getFilterButtonConfiguration();
        return config != null && config.isValid();
    }

    /**
     * Resolves the field set for this view once: configured fields plus (if
     * "All columns" is on) every inferable grid column. Each field gets a
     * criterion entry pre-filled with its default, unless a criterion for it
     * already exists. Excluded columns and configured fields win over inference.
     */
    private List<ResolvedFilterField> resolveFilterFields() {
        // Resolution runs only once, so later configuration changes are not picked up by this
        // view.
        if (resolvedFilterFields != null) {
            return resolvedFilterFields;
        }
        MasterDetailWithDetailsConfiguration.FilterButtonConfiguration config =
                configuration.getHeaderConfiguration().getFilterButtonConfiguration();
        Map<String, ResolvedFilterField> byKey = new LinkedHashMap<>();
        if (config != null) {
            // Inferred columns are added first and excluded keys are dropped, so an excluded
            // column can still return if a configured field has the same key.
            if (config.isAllColumns()) {
                for (ResolvedFilterField field : FilterTypeInference.inferAll(overviewClass)) {
                    if (!config.getExcludedColumns().contains(field.getKey())) {
                        byKey.put(field.getKey(), field);
                    }
                }
            }
            // A configured field overwrites an inferred one with the same key but keeps that key's
            // position in the LinkedHashMap. Example: inferred [name, city] plus configured city
            // gives [name, city(configured)].
            for (MasterDetailWithDetailsConfiguration.FilterFieldConfiguration f : config.getFilterFields()) {
                byKey.put(f.getFieldName(), new ResolvedFilterField(
                        f.getFieldName(), f.getLabel(), f.getType(), f.getOperators(),
                        f.getDefaultOperator(), f.getDefaultValue(), f.getItems(),
                        f.getItemLabelGenerator(), f.getValueMapper()));
            }
        }
        resolvedFilterFields = new ArrayList<>(byKey.values());
        // computeIfAbsent keeps criteria restored from saved state and adds defaults only for keys
        // that have no criterion yet.
        resolvedFilterFields.forEach(resolved ->
                filterCriteria.computeIfAbsent(resolved.getKey(), k -> resolved.defaultCriterion()));
        return resolvedFilterFields;
    }

    /**
     * Example: overview class a.b.Item gives the key "masterdetail.filter:a.b.Item", so all views
     * over the same class share one saved filter.
     */
    private String filterStateKey() {
        return "masterdetail.filter:" + overviewClass.getName();
    }

    /**
     * Search text and criteria are encoded together into one raw entry. Without a service nothing
     * is saved and nothing fails.
     */
    private void saveFilterState() {
        uiStateService().ifPresent(service ->
                service.putRaw(filterStateKey(), FilterStateJsonCodec.encode(filter, filterCriteria)));
    }

    /**
     * If the stored text cannot be decoded, nothing is restored and the defaults apply. Restored
     * criteria are stored as copies under their keys, ahead of field resolution.
     */
    private void restoreFilterState() {
        uiStateService().ifPresent(service -> service.getRaw(filterStateKey())
                .flatMap(FilterStateJsonCodec::decode)
                .ifPresent(state -> {
                    filter = state.search();
                    state.criteria().forEach((key, criterion) -> filterCriteria.put(key, criterion.copy()));
                }));
    }

    /**
     * Bean lookup that works with or without a Spring context. Without a
     * context the service is absent, which disables persistence instead of
     * throwing. The bean is looked up on every call.
     */
    protected Optional<UserUiStateService> uiStateService() {
        if (ApplicationContextProvider.getApplicationContext() == null) {
            return Optional.empty();
        }
        return Optional.of(ApplicationContextProvider.getBean(UserUiStateService.class));
    }

    /**
     * Only the reset item and custom menu items count here. Optional-column choice alone does not
     * make the header appear in createPrimaryLayout.
     */
    private boolean hasActionMenu() {
        var header = configuration.getHeaderConfiguration();
        return hasColumnResetItem() || !header.getMenuItems().isEmpty();
    }

    /**
     * The reset entry needs both the configuration flag and at least one data column in the grid.
     */
    private boolean hasColumnResetItem() {
        return configuration.getHeaderConfiguration().isColumnResetButton() && !grid.getDataColumns().isEmpty();
    }

    /**
     * Rebuilds only when the device class changes. Example: built for large, then onResize(true)
     * removes the menu and rebuilds it without the reset and column entries, and a second
     * onResize(true) returns early. Before the header exists nothing happens, and the null-Boolean
     * state stays so the first real build still runs.
     */
    private void refreshActionMenu(boolean smallDevice) {
        if (header == null) {
            return;
        }
        if (actionMenuBuiltForSmallDevice != null && actionMenuBuiltForSmallDevice == smallDevice) {
            return;
        }
        actionMenuBuiltForSmallDevice = smallDevice;

        if (actionMenu != null) {
            header.remove(actionMenu);
            actionMenu = null;
            resetLayoutItem = null;
        }

        // Column choice and reset are hidden on small devices while custom items always stay, so
        // with no custom items a small device gets no menu at all.
        boolean showResetItem = hasColumnResetItem() && !smallDevice;
        boolean showColumnChoice = !grid.getOptionalColumns().isEmpty() && !smallDevice;
        boolean hasCustomItems = !configuration.getHeaderConfiguration().getMenuItems().isEmpty();
        if (showResetItem || showColumnChoice || hasCustomItems) {
            header.add(createActionMenu(showResetItem, showColumnChoice));
        }
    }

    /**
     * The auto start margin pushes the menu to the far end of the header row, and flex-shrink 0
     * keeps it from being squeezed. Sub-items appear as columns, then reset, then the custom items
     * in configured order.
     */
    private MenuBar createActionMenu(boolean showResetItem, boolean showColumnChoice) {
        MenuBar menuBar = new MenuBar();
        menuBar.addThemeVariants(MenuBarVariant.TERTIARY);
        menuBar.getStyle().set("margin-inline-start", "auto");
        menuBar.getStyle().set("flex-shrink", "0");

        MenuItem root = menuBar.addItem(LineAwesomeIcon.ELLIPSIS_V_SOLID.create());
        // The root item shows only an icon, so the aria-label supplies its accessible name.
        root.getElement().setAttribute("aria-label", Translations.translate("menu.actions"));
        SubMenu subMenu = root.getSubMenu();

        var header = configuration.getHeaderConfiguration();

        if (showColumnChoice) {
            addColumnChoice(subMenu);
        }
        if (showResetItem) {
            resetLayoutItem = subMenu.addItem(Translations.translate("button.reset.columns"),
                    event -> resetViewLayout());
        }

        // Each custom entry runs its configured action when clicked, and its optional icon is
        // placed before the text.
        for (MasterDetailWithDetailsConfiguration.MenuItemConfiguration item : header.getMenuItems()) {
            MenuItem menuItem = subMenu.addItem(item.getText(),
                    event -> item.getAction().run());
            if (item.getIcon() != null) {
                menuItem.addComponentAsFirst(item.getIcon());
            }
        }

        actionMenu = menuBar;
        return menuBar;
    }

    /**
     * The map is cleared first so entries from a discarded menu are not resynced later. The click
     * listener reads the item's checked state and passes it to the persister, which records
     * whether that column is shown.
     */
    private void addColumnChoice(SubMenu subMenu) {
        columnChoiceItems.clear();
        SubMenu columnsMenu = subMenu.addItem(Translations.translate("button.columns")).getSubMenu();
        for (Grid.Column<O> column : grid.getOptionalColumns()) {
            MenuItem item = columnsMenu.addItem(column.getHeaderText());
            item.setCheckable(true);
            item.setChecked(grid.isColumnShown(column));
            item.addClickListener(event ->
                    columnStatePersister.setColumnShown(column, item.isChecked()));
            columnChoiceItems.put(column, item);
        }
    }

    /**
     * Per overview class, like the filter key, with its own prefix.
     */
    private String columnStateKey() {
        return "masterdetail.columns:" + overviewClass.getName();
    }

    /**
     * Same per-class pattern, under the splitter prefix; protected so it can be read from outside
     * this class.
     */
    protected String splitterStateKey() {
        return "masterdetail.splitter:" + overviewClass.getName();
    }

    /**
     * After the persister resets, the check marks are read back from the grid so the menu matches
     * the restored columns.
     */
    protected void resetViewLayout() {
        columnStatePersister.reset();
        columnChoiceItems.forEach((column, item) -> item.setChecked(grid.isColumnShown(column)));
    }

    /**
     * Dialog rows track only fields currently shown in this dialog through the two local maps.
     * Criteria changes are written to filterCriteria, saved and applied to the grid only on Apply
     * or Reset, while opening and adding rows can already insert default criteria for missing
     * keys.
     */
    private void openFilterDialog(MasterDetailWithDetailsConfiguration.FilterButtonConfiguration config) {
        List<ResolvedFilterField> fields = resolveFilterFields();
        ResponsiveDialog dialog = new ResponsiveDialog(
                Optional.ofNullable(config.getDialogTitle()).orElse(Translations.translate("button.filter")),
                760, null);
        Map<String, FilterFieldEditor> editorsByKey = new LinkedHashMap<>();
        Map<String, Component> rowsByKey = new LinkedHashMap<>();
        VerticalLayout activeFilters = new VerticalLayout();
        activeFilters.setPadding(false);
        activeFilters.setWidthFull();
        activeFilters.addClassName("filter-fields");

        // Field picker: choosing a field adds its row. Picker items are re-derived
        // from the resolved fields minus the ones already active.
        ComboBox<ResolvedFilterField> fieldPicker = new ComboBox<>();
        fieldPicker.setPlaceholder(Translations.translate("filter.add.field"));
        fieldPicker.setItemLabelGenerator(ResolvedFilterField::getLabel);
        fieldPicker.setClearButtonVisible(true);
        fieldPicker.setWidthFull();

        // The picker always lists the resolved fields that have no row yet, so a field can be
        // added at most once.
        Runnable refreshPickerItems = () -> fieldPicker.setItems(
                fields.stream().filter(f -> !editorsByKey.containsKey(f.getKey())).toList());

        // Ignores a field that already has a row. The remove button only drops the row from the
        // dialog; the field's criterion returns to its default when Apply runs, because that field
        // then has no editor.
        Consumer<ResolvedFilterField> addFilterRow = field -> {
            if (editorsByKey.containsKey(field.getKey())) {
                return;
            }
            // Reuses the stored criterion so the editor opens with the current operator and
            // values, and creates a default one if none exists.
            FilterCriterion criterion = filterCriteria.computeIfAbsent(field.getKey(), k -> field.defaultCriterion());
            FilterFieldEditor editor = new FilterFieldEditor(field, criterion);
            Button removeButton = new Button(LineAwesomeIcon.TIMES_SOLID.create());
            removeButton.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.LUMO_ICON);
            HorizontalLayout row = new HorizontalLayout(editor.getComponent(), removeButton);
            row.setWidthFull();
            row.setAlignItems(FlexComponent.Alignment.END);
            row.setFlexGrow(1, editor.getComponent());
            removeButton.addClickListener(event -> {
                activeFilters.remove(row);
                editorsByKey.remove(field.getKey());
                rowsByKey.remove(field.getKey());
                refreshPickerItems.run();
            });
            editorsByKey.put(field.getKey(), editor);
            rowsByKey.put(field.getKey(), row);
            activeFilters.add(row);
            refreshPickerItems.run();
        };

        // Clearing the picker fires another value change with null, which the null check ignores,
        // and the picker returns to its placeholder for the next choice.
        fieldPicker.addValueChangeListener(event -> {
            ResolvedFilterField selected = event.getValue();
            if (selected != null) {
                addFilterRow.accept(selected);
                fieldPicker.clear();
            }
        });

        // Pre-populate rows for fields that already carry an active criterion.
        for (ResolvedFilterField field : fields) {
            // Rows are opened for criteria that report isActive, which is a different test from
            // the default comparison behind the filter button's highlighting.
            FilterCriterion current = filterCriteria.get(field.getKey());
            if (current != null && current.isActive()) {
                addFilterRow.accept(field);
            }
        }
        // Runs even when no row was prefilled, so the picker gets its initial items.
        refreshPickerItems.run();

        VerticalLayout content = new VerticalLayout(fieldPicker, activeFilters);
        content.setPadding(false);
        content.setWidthFull();
        dialog.setContent(content);

        // Reset returns every resolved field to its default criterion, saves and refreshes at
        // once, and leaves the dialog open with no rows.
        Button resetButton = new Button(
                Optional.ofNullable(config.getResetButtonTitle()).orElse(Translations.translate("button.reset")),
                event -> {
                    activeFilters.removeAll();
                    editorsByKey.clear();
                    rowsByKey.clear();
                    fields.forEach(field -> filterCriteria.put(field.getKey(), field.defaultCriterion()));
                    refreshPickerItems.run();
                    updateFilterButtonStyle();
                    saveFilterState();
                    refreshGrid();
                });
        Button applyButton = new Button(
                Optional.ofNullable(config.getApplyButtonTitle()).orElse(Translations.translate("button.apply")),
                event -> {
                    // Example: rows for name and city, with city removed before Apply. name's
                    // editor writes into its stored criterion and city is replaced by its default.
                    // Fields never shown are reset to defaults as well.
                    for (ResolvedFilterField field : fields) {
                        FilterFieldEditor editor = editorsByKey.get(field.getKey());
                        if (editor != null) {
                            editor.applyTo(filterCriteria.computeIfAbsent(field.getKey(), k -> field.defaultCriterion()));
                        } else {
                            filterCriteria.put(field.getKey(), field.defaultCriterion());
                        }
                    }
                    updateFilterButtonStyle();
                    saveFilterState();
                    refreshGrid();
                    dialog.close();
                });
        applyButton.addThemeVariants(ButtonVariant.PRIMARY);
        // Enter triggers Apply from anywhere in the dialog.
        applyButton.addClickShortcut(Key.ENTER);
        dialog.addLeftFooterComponent(resetButton);
        dialog.addRightFooterComponent(applyButton);
        dialog.open();
    }

    /**
     * Does nothing until the filter button exists. Otherwise the SUCCESS and PRIMARY variants mark
     * that some criterion differs from its default.
     */
    private void updateFilterButtonStyle() {
        if (filterButton == null) {
            return;
        }
        if (hasActiveFilter()) {
            filterButton.addThemeVariants(ButtonVariant.SUCCESS, ButtonVariant.PRIMARY);
        } else {
            filterButton.removeThemeVariants(ButtonVariant.SUCCESS, ButtonVariant.PRIMARY);
        }
    }

    /**
     * Only resolved fields are checked, so restored criteria for keys no longer resolved never
     * highlight the button. Calling it also resolves and caches the fields.
     */
    private boolean hasActiveFilter() {
        for (ResolvedFilterField field : resolveFilterFields()) {
            if (isDifferentFromDefault(field, filterCriteria.get(field.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing criterion counts as unchanged. Operator, value, second value and value list are
     * each compared with null-safe equality against a freshly built default.
     */
    private boolean isDifferentFromDefault(ResolvedFilterField field, FilterCriterion current) {
        if (current == null) {
            return false;
        }
        FilterCriterion def = field.defaultCriterion();
        return !Objects.equals(current.getOperator(), def.getOperator())
                || !Objects.equals(current.getValue(), def.getValue())
                || !Objects.equals(current.getValue2(), def.getValue2())
                || !Objects.equals(current.getValues(), def.getValues());
    }

    /**
     * With a no-data component the grid and that component swap visibility: an empty list hides
     * the grid and shows the component. Without one, only the items are set.
     */
    public void setGridItems(List<O> items) {
        getGrid().setItems(items);
        if (getNoDataComponent() != null) {
            getGrid().setVisible(!items.isEmpty());
            getNoDataComponent().setVisible(items.isEmpty());
        }
    }

    /**
     * Null unless createNoDataComponent returned a component during createGridLayout.
     */
    public Component getNoDataComponent() {
        return noDataComponent;
    }

    /**
     * Wraps the editor's cancel, delete and save events. The externally set handler runs first and
     * is read at event time, so the setters may be called after this method. A stopped event skips
     * the default. Otherwise a non-empty origin navigates back there; if there is none, cancel
     * returns to the grid-only state and save or delete clear, hide and refresh. A DeleteException
     * or SaveException from the external handler propagates and skips all default steps.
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
                if (deleteHandler != null) {
                    deleteHandler.onDelete(deleteEvent);
                }
                if (!deleteEvent.isStopPropagation()) {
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

        editorView.setSaveHandler(new SaveHandler<>() {
            @Override
            public void onSave(SaveEvent<T> saveEvent) throws SaveException {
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
     * Requires createEditorLayout to have created the editor view first.
     */
    public void clearForm() {
        editorView.clear();
    }

    /**
     * Deselecting first means that, in single mode with a row selected, the listener sees null
     * and, without a custom handler or suppression, runs showGridOnly. A refreshGridHandler can
     * stop propagation so that it reloads data itself instead of refreshAll.
     */
    public void refreshGrid() {
        deselectGrid();

        RefreshGridEvent actionEvent = new RefreshGridEvent();
        if (refreshGridHandler != null) {
            refreshGridHandler.onRefresh(actionEvent);
        }
        if(!actionEvent.isStopPropagation()) {
            grid.getDataProvider().refreshAll();
        }
    }

    /**
     * select(null) clears a single selection, and in multi mode the multi-select view is cleared
     * explicitly as well.
     */
    private void deselectGrid() {
        grid.select(null);
        if (grid.getSelectionMode() == Grid.SelectionMode.MULTI) {
            grid.asMultiSelect().clear();
        }
    }

    /**
     * The selection is copied before deselecting because deselecting fires the listener, which
     * overwrites selectedItems with an empty set. Single mode reselects one element of the copy.
     * refreshGridHandler is not consulted here, and the reselect fires the listeners again, so the
     * default single-select path shows the editor again.
     */
    public void refreshGridAndReselectItems() {
        if (selectedItems == null || selectedItems.isEmpty()) {
            grid.getDataProvider().refreshAll();
            return;
        }

        Set<O> copyOfSelectedItems = Set.copyOf(selectedItems);
        deselectGrid();
        grid.getDataProvider().refreshAll();
        if (grid.getSelectionMode() == Grid.SelectionMode.MULTI) {
            grid.asMultiSelect().select(copyOfSelectedItems);
        } else if (!copyOfSelectedItems.isEmpty()) {
            grid.select(copyOfSelectedItems.iterator().next());
        }
    }

    /**
     * Deselects, reloads, then selects the given row, which fires the selection listener for that
     * row.
     */
    public void refreshGridAndSelectItem(O item) {
        deselectGrid();
        grid.getDataProvider().refreshAll();
        selectGridItem(item);
    }

    /**
     * Single-row selection through the grid.
     */
    private void selectGridItem(O item) {
        grid.select(item);
    }

    @Override
    public void onResize(boolean smallDevice) {
        // On small devices the header spreads its items evenly and the search field takes the
        // spare width. On larger ones items start at the left and the search field gets a fixed
        // 400-pixel width.
        grid.onResize(smallDevice);
        refreshActionMenu(smallDevice);
        if(smallDevice) {
            if(header != null) {
                header.setJustifyContentMode(FlexComponent.JustifyContentMode.EVENLY);
                if(searchField != null) {
                    header.setFlexGrow(1, searchField);
                }
            }
        } else {
            if(header != null) {
                header.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
                if(searchField != null) {
                    header.setFlexGrow(0, searchField);
                    searchField.setWidth(400, Unit.PIXELS);
                }
            }
        }
    }

    /**
     * Requires createEditorLayout first. A null model, or one whose bean is null, clears the grid
     * selection so the grid no longer points at a row the editor isn't showing.
     */
    public void setEditorModel(DetailModel<T> model) {
        editorView.setModel(model);
        if(editorView.getBean() == null) {
            deselectGrid();
        }
    }

    /**
     * Null until createEditorLayout runs.
     */
    public V getEditorView() {
        return editorView;
    }

    /**
     * Read at event time by the delete wrapper from createEditorLayout, so it may be set or
     * replaced later. A null value leaves only the default follow-up.
     */
    public void setDeleteHandler(DeleteHandler<T> deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    /**
     * Read at event time by the save wrapper. It may stop propagation or throw SaveException to
     * keep the editor open.
     */
    public void setSaveHandler(SaveHandler<T> saveHandler) {
        this.saveHandler = saveHandler;
    }

    /**
     * Read at event time by the cancel wrapper; stopping propagation keeps the current screen.
     */
    public void setCancelHandler(CancelHandler cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    /**
     * Consulted by refreshGrid only, not by the reselecting refresh variants.
     */
    public void setRefreshGridHandler(RefreshGridHandler refreshGridHandler) {
        this.refreshGridHandler = refreshGridHandler;
    }

    /**
     * Consulted only on the default single-select path, that is, when no singleSelectHandler is
     * set.
     */
    public void setShowDetailsHandler(ShowDetailsHandler showDetailsHandler) {
        this.showDetailsHandler = showDetailsHandler;
    }

    /**
     * Same instance as the protected grid field.
     */
    public ResponsiveGrid<O> getGrid() {
        return grid;
    }

    /**
     * Reads the items through the grid's generic data view into a new list.
     */
    public List<O> getGridItems() {
        return grid.getGenericDataView().getItems().toList();
    }

    public void setSingleSelectHandler(SingleSelectHandler<O> singleSelectHandler) {
        this.singleSelectHandler = singleSelectHandler;
    }

    public void setMultiSelectHandler(MultiSelectHandler<O> multiSelectHandler) {
        this.multiSelectHandler = multiSelectHandler;
    }

    /**
     * Asks ResponsiveLayout directly, independently of the last value passed to onResize.
     */
    public boolean isSmallDevice() {
        return ResponsiveLayout.isSmallDevice();
    }

    /**
     * Shows the given model in the editor directly, without using the eventing.
     */
    public void showDetail(DetailModel<T> model) {
        // Inline display goes through setEditorModel, so a model without a bean also clears the
        // grid selection.
        setEditorModel(model);
    }

    /**
     * Passing null takes the deselect branch in setEditorModel.
     */
    public void hideDetail() {
        setEditorModel(null);
    }

    /**
     * The free-text search string, kept separate from the structured filter
     * fields.
     */
    public String getFilter() {
        // May hold a value restored from saved state even before the search field is built.
        return filter;
    }

    /**
     * Example: null or "" gives false, while "  " gives true because whitespace is not trimmed.
     */
    public boolean hasFilter() {
        return filter != null && !filter.isEmpty();
    }

    /**
     * Raw filter values keyed by field. {@link #getFilterCriteria()} also
     * carries the chosen operators.
     */
    public Map<String, Object> getFilterValues() {
        // Resolving first guarantees each resolved field has an entry. Only the primary value is
        // copied, so second values and value lists are left out, and keys restored but no longer
        // resolved are still included.
        resolveFilterFields();
        Map<String, Object> values = new HashMap<>();
        filterCriteria.forEach((key, criterion) -> values.put(key, criterion.getValue()));
        return values;
    }

    /**
     * The resolved filter fields: configured fields plus, when "All columns" is
     * on, every inferable grid column (minus excluded ones).
     */
    public java.util.List<ResolvedFilterField> getFilterFields() {
        // Returns the cached list itself, so changes to it affect this view.
        return resolveFilterFields();
    }

    /**
     * The current criterion per field key. These carry the operator and
     * value(s) chosen in the filter dialog and are persisted through the
     * UI state service.
     */
    public Map<String, FilterCriterion> getFilterCriteria() {
        // Returns the live map rather than a copy. Direct changes affect filtering and button
        // styling but are saved only when filterGrid or the dialog saves state.
        resolveFilterFields();
        return filterCriteria;
    }

    /**
     * Changes the new button only if the header has already been built. The flag is also passed on
     * when the editor is shown inline from a row selection.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if(newButton != null) {
            newButton.setVisible(!readOnly);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Affects only the single-select listener, and it stays in effect until it is switched off
     * again.
     */
    public void suppressGridSelectionHandler(boolean suppressGridSelectionHandler) {
        this.suppressGridSelectionHandler = suppressGridSelectionHandler;
    }

}
