package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.core.ui.components.responsive.ResponsiveComponent;
import be.tallenex.vaadincommon.core.ui.styling.ApplicationStylingConfig;
import be.tallenex.vaadincommon.core.util.StringUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.Renderer;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@StyleSheet("context://styles/responsive-grid.css")
public class ResponsiveGrid<T> extends Grid<T> implements HasResponsiveHandlers {

    /**
     * Null until a mobile renderer is added; that column stays hidden until onResize reports a
     * small device.
     */
    private Column<T> mobileColumn;
    /**
     * Only columns added through this class's addColumn overloads and add*Column methods get an
     * entry here. Other columns, and the mobile column itself, never appear in the mobile card.
     */
    private Map<Column<T>, DynamicValueProvider<T>> valueProviders = new HashMap<>();
    private boolean useDefaultMobileTemplateStyling = true;

    /**
     * Flag to keep track of the previous value for the parameter smallDevice, passed to {@link #onResize(boolean)} method.
     * This flag is initially <code>null</code>.
     */
    private Boolean previousSmallDevice;

    /**
     * Holds the user's hide or show choice apart from the column's visible flag, because onResize
     * overwrites that flag and must restore it afterwards.
     */
    private final Set<Column<T>> hiddenColumns = new HashSet<>();
    /**
     * Keeps registration order, so getOptionalColumns lists columns in the order they were
     * configured.
     */
    private final Map<Column<T>, Boolean> optionalColumns = new LinkedHashMap<>();

    public ResponsiveGrid(final Class<T> beanType, final boolean autoCreateColumns) {
        super(beanType, autoCreateColumns);
        this.addThemeName("responsive");

        final ApplicationStylingConfig styling = ApplicationContextProvider.getBean(ApplicationStylingConfig.class);

        final String smallDeviceClassName = styling.getResponsiveGridClassName();
        // When no class name is configured, none is added.
        Optional.ofNullable(smallDeviceClassName).ifPresent(this::addClassName);
    }

    /**
     * If specified, this renderer will be used when presenting the {@link Grid} on smaller devices.
     * Makes no assumptions about this {@link Grid}'s related T.  The renderer
     * will be responsible for handling all of the display details, such as
     * visibility.
     *
     * @param delegateRenderer The renderer for the mobile column.
     */
    public void addMobileCellRenderer(final Renderer<T> delegateRenderer) {
        this.mobileColumn = addColumn(delegateRenderer);
        this.mobileColumn.setVisible(false);
    }

    /**
     * Enables the responsive behaviour for this grid, that is, on a mobile devices, the columns
     * shown in the grid will be replaced by a 'card' style layout.
     *
     * @return this grid.
     */
    public ResponsiveGrid<T> enableMobileCards() {
        // A renderer set earlier with addMobileCellRenderer is kept; the default card template is
        // used only when none exists.
        if(mobileColumn == null) {
            addMobileCellRenderer(new ComponentRenderer<>(this::getMobileTemplate));
        }

        ResponsiveComponent.makeResponsive(this);
        return this;
    }

    /**
     * @return Returns the {@link Column} that represents the mobile layout for this {@link Grid}.
     */
    public Column<T> getMobileColumn() {
        return mobileColumn;
    }

    public int getMobileColumnIndex() {
        // Returns -1 when no mobile column has been added.
        return mobileColumn == null ? -1 : getColumns().indexOf(mobileColumn);
    }

    /**
     * @param column The column to check.
     * @return Indicates if the {@link Column} is the mobile layout column.
     */
    private boolean isMobileColumn(final Column<T> column) {
        return column != null && column.equals(mobileColumn);
    }

    /**
     * Configures a column as optional, that is, the user will be able to hide/show the column
     * for this entity type.
     * @param column The column to configure.
     * @param visibleByDefault Signals if the column must be visible by default.
     * @return The configured column.
     */
    public Column<T> optionalColumn(final Column<T> column, final boolean visibleByDefault) {
        // Configuring the same column again replaces its default but keeps its original position
        // in the list.
        optionalColumns.put(column, visibleByDefault);
        setColumnHidden(column, !visibleByDefault);
        return column;
    }

    /**
     * @return Returns a list of all optional columns.
     */
    public List<Column<T>> getOptionalColumns() {
        return new ArrayList<>(optionalColumns.keySet());
    }

    /**
     * @return Indicates if the column is visible by default; columns not configured as optional always are.
     */
    public boolean isOptionalColumnVisibleByDefault(final Column<T> column) {
        // Columns never passed to optionalColumn report true.
        return optionalColumns.getOrDefault(column, true);
    }

    /**
     * @return Indicates if the given column is currently being shown.
     */
    public boolean isColumnShown(final Column<T> column) {
        // Reflects the user's choice, not actual visibility: on small devices this can be true
        // while the column is hidden.
        return !hiddenColumns.contains(column);
    }

    public void setColumnHidden(final Column<T> column, final boolean hidden) {
        if(hidden) {
            hiddenColumns.add(column);
        }
        else {
            hiddenColumns.remove(column);
        }

        // column visibility is only handled on non-small devices, as we can't have more than one column displayed
        // on small devices anyway
        column.setVisible(!hidden && !Boolean.TRUE.equals(previousSmallDevice));
    }

    @Override
    public void onResize(final boolean smallDevice) {
        if(mobileColumn != null) {
            mobileColumn.setVisible(smallDevice);
        }

        for (Column<T> column : this.getColumns()) {
            if(!isMobileColumn(column)) {
                // On small devices every data column is hidden; on large ones each column's user
                // choice from hiddenColumns is restored.
                column.setVisible(!smallDevice && !hiddenColumns.contains(column));
            }
        }

        final ApplicationStylingConfig styling = ApplicationContextProvider.getBean(ApplicationStylingConfig.class);

        final GridVariant smallDeviceThemeVariant = styling.getResponsiveGridSmallDeviceThemeVariant();
        // Apply the configured small-device theme variant, unless the default mobile styling is disabled
        if (useDefaultMobileTemplateStyling) {
            // When default styling is off, the variant is neither added nor removed.
            if (smallDevice) {
                Optional.ofNullable(smallDeviceThemeVariant).ifPresent(this::addThemeVariants);
            } else {
                Optional.ofNullable(smallDeviceThemeVariant).ifPresent(this::removeThemeVariants);
            }
        }

        // Only call refreshAll when something has changed, to avoid unnecessary DataProvider refreshes
        if(previousSmallDevice != null && previousSmallDevice != smallDevice) {
            this.getDataProvider().refreshAll();
        }

        // Stored after the refresh check so it still holds the old value during that comparison;
        // setColumnHidden reads it later.
        previousSmallDevice = smallDevice;
    }

    /**
     * @return Returns a list of all columns, excluding the mobile column.
     */
    public List<Column<T>> getDataColumns() {
        final List<Column<T>> dataColumns = new ArrayList<>();

        for (Column<T> column : getColumns()) {
            if(!isMobileColumn(column)) {
                dataColumns.add(column);
            }
        }

        return dataColumns;
    }

    /**
     * @return Returns a list of columns that may be used for filtering, excluding the mobile column.
     */
    public List<Column<T>> getFilterableColumns() {
        final List<Column<T>> filterable = new ArrayList<>();

        for (Column<T> column : getDataColumns()) {
            // Columns without a key, such as those added without setKey, are left out.
            if(column.getKey() != null) {
                filterable.add(column);
            }
        }

        return filterable;
    }

    /**
     * Builds one card per item, taking entries in column order. Columns without a registered
     * provider, null values and values that are not a Component, String or Number are skipped.
     */
    public Component getMobileTemplate(final T t) {
        final VerticalLayout layout = new VerticalLayout();
        layout.addClassName("mobile-cell");
        layout.setPadding(false);
        layout.setSpacing(false);

        final List<Column<T>> dataColumns = getDataColumns();
        dataColumns.forEach(c -> {
            // Return only ends this column's step, like continue; with no providers the card stays
            // empty.
            if(valueProviders.isEmpty()) {
                return;
            }

            final DynamicValueProvider<T> dynamicValueProvider = valueProviders.get(c);
            if(dynamicValueProvider != null) {
                // A responsive value provider takes precedence, then a responsive component, then
                // a plain value, then a plain component.
                if(dynamicValueProvider.hasResponsiveValueProvider()) {
                    final ResponsiveValueProvider<T, ?> valueProvider = dynamicValueProvider.getResponsiveValueProvider();
                    final Object value = valueProvider.apply(t);
                    if(value != null) {
                        if(value instanceof Component) {
                            // Responsive providers supply their own header per item instead of the
                            // column header text.
                            addMobileCellEntry(layout, valueProvider.getMobileHeaderText(t, c), c.getHeaderComponent(), (Component)value);
                        }
                        else if(value instanceof String || value instanceof Number) {
                            addMobileCellEntry(layout, valueProvider.getMobileHeaderText(t, c), c.getHeaderComponent(), String.valueOf(value));
                        }
                    }
                }
                else if(dynamicValueProvider.hasResponsiveComponentProvider()) {
                    final ResponsiveComponentProvider<T> componentProvider = dynamicValueProvider.getResponsiveComponentProvider();
                    final Component component = componentProvider.get(t);
                    if(component != null) {
                        addMobileCellEntry(layout, componentProvider.getMobileHeaderText(t, c), c.getHeaderComponent(), component);
                    }
                }
                else if(dynamicValueProvider.hasValueProvider()) {
                    final ValueProvider<T, ?> valueProvider = dynamicValueProvider.getValueProvider();
                    final Object value = valueProvider.apply(t);
                    if(value != null) {
                        if(value instanceof Component) {
                            addMobileCellEntry(layout, c.getHeaderText(), c.getHeaderComponent(), (Component)value);
                        }
                        else if(value instanceof String || value instanceof Number) {
                            addMobileCellEntry(layout, c.getHeaderText(), c.getHeaderComponent(), String.valueOf(value));
                        }
                    }
                }
                else if(dynamicValueProvider.hasComponentProvider()) {
                    final ComponentProvider<T> componentProvider = dynamicValueProvider.getComponentProvider();
                    final Component component = componentProvider.get(t);
                    if(component != null) {
                        addMobileCellEntry(layout, c.getHeaderText(), c.getHeaderComponent(), component);
                    }
                }
            }
        });

        return layout;
    }

    private void addMobileCellEntry(final VerticalLayout layout, final String header, final Component headerComponent, final String value) {
        // Empty strings add no entry at all, not even the header.
        if(StringUtils.isEmpty(value)) {
            return;
        }

        final Div entry = addCellEntry(layout, header, headerComponent);
        entry.add(createCellEntryValueSpan(value));
    }

    private void addMobileCellEntry(final VerticalLayout layout, final String header, final Component headerComponent, final Component value) {
        if(value == null) {
            return;
        }

        final Div entry = addCellEntry(layout, header, headerComponent);
        entry.add(createCellEntryValueSpan(value));
    }

    private Component createCellEntryValueSpan(final String value) {
        final Span valueSpan = new Span();
        valueSpan.add(value);
        valueSpan.addClassName("value");
        return valueSpan;
    }

    private Component createCellEntryValueSpan(final Component value) {
        final Span valueSpan = new Span();
        valueSpan.add(value);
        valueSpan.addClassName("value");
        return valueSpan;
    }

    private Div addCellEntry(final VerticalLayout layout, final String headerText, final Component headerComponent) {

        final Div entry = new Div();
        layout.add(entry);
        // Header text wins over the header component; with neither, the entry holds only the
        // value.
        if(StringUtils.isNotEmpty(headerText)) {
            // Example: a 200-character header is cut via StringUtil.truncate at 150 before ": " is
            // appended.
            final String header = StringUtil.truncate(headerText, 150) + ": ";
            final Span label = new Span(header);
            label.addClassName("label");
            entry.add(label);
        }
        else if(headerComponent != null) {
            final Span label = new Span();
            label.add(headerComponent);
            label.addClassName("label");
            entry.add(label);
        }

        return entry;
    }

    @Override
    public Column<T> addColumn(final ValueProvider<T, ?> valueProvider) {
        final Column<T> column = super.addColumn(valueProvider);
        // Registering the provider lets getMobileTemplate render this column in the card.
        this.valueProviders.put(column, new DynamicValueProvider<>(valueProvider));
        return column;
    }

    @Override
    public <V extends Component> Column<T> addComponentColumn(final ValueProvider<T, V> componentProvider) {
        final Column<T> column = super.addComponentColumn(componentProvider);
        this.valueProviders.put(column, new DynamicValueProvider<>(componentProvider));
        return column;
    }

    /**
     * Adds a new column to this {@link Grid}, whose cells are rendered by the given component provider.
     * @param componentProvider The component provider.
     * @return The created {@link Column}.
     */
    public Column<T> addColumn(final ComponentProvider<T> componentProvider) {
        // The renderer calls the provider once per item rendered.
        final Column<T> column = super.addColumn(new ComponentRenderer<>(componentProvider::get));
        this.valueProviders.put(column, new DynamicValueProvider<>(componentProvider));
        return column;
    }

    public Column<T> addResponsiveValueColumn(final ResponsiveValueProvider<T, ?> valueProvider) {
        // Calling super skips this class's addColumn override, so the column is registered only
        // once, as a responsive provider.
        final Column<T> column = super.addColumn(valueProvider);
        this.valueProviders.put(column, new DynamicValueProvider<>(valueProvider));
        return column;
    }

    public Column<T> addResponsiveComponentColumn(final ResponsiveComponentProvider<T> componentProvider) {
        // The component is built per item by the renderer; the provider is kept so the card can
        // build it again with its own header.
        final Column<T> column = super.addColumn(new ComponentRenderer<>(componentProvider::get));
        this.valueProviders.put(column, new DynamicValueProvider<>(componentProvider));
        return column;
    }

    /**
     * Read on each onResize call, so a change takes effect at the next resize notification.
     */
    public void setUseDefaultMobileTemplateStyling(final boolean useDefaultMobileTemplateStyling) {
        this.useDefaultMobileTemplateStyling = useDefaultMobileTemplateStyling;
    }
}
