package be.tallenex.vaadincommon.ui.components;

import be.tallenex.vaadincommon.util.StringUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.Renderer;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@CssImport("/generated/jar-resources/styles/responsive-grid.css")
public class ResponsiveGrid<T> extends Grid<T> {
    private int mobileColumnIndex;
    private Map<Column<T>, DynamicValueProvider<T>> valueProviders = new HashMap<>();
    private boolean useDefaultMobileTemplateStyling = true;

    /**
     * Creates a new grid for displaying items of the provided type, optionally creating columns for its properties.
     *
     * @param beanType          the bean type to use
     * @param autoCreateColumns {@code true} to create columns for all the properties found in the bean type, or
     *                          {@code false} to start without any columns
     */
    public ResponsiveGrid(Class<T> beanType, boolean autoCreateColumns) {
        super(beanType, autoCreateColumns);
        addThemeName("responsive");
    }

    /**
     * Adds a column for display in mobile mode
     */
    public void addMobileCellRenderer(Renderer<T> renderer) {
        // The index is the column count before adding, e.g. with 3 columns the mobile column lands
        // at index 3. Without this call the index stays 0 and the first column is treated as the
        // mobile one.
        mobileColumnIndex = this.getColumns().size();
        // This uses the Renderer overload, so no provider is recorded and the mobile column never
        // shows up in the mobile template.
        addColumn(renderer).setVisible(false);
    }

    public int getMobileColumnIndex() {
        return mobileColumnIndex;
    }

    private boolean isMobileColumn(int i) {
        return i == mobileColumnIndex;
    }

    /**
     * Toggles the visible columns when device goes from large to small or vice versa
     */
    public void onResize(boolean smallDevice) {
        List<Column<T>> columns = getColumns();
        // Fails on a grid without columns; a later call to addMobileCellRenderer moves the index,
        // and the earlier mobile column then counts as a data column.
        columns.get(mobileColumnIndex).setVisible(smallDevice);
        for (int i = 0; i < columns.size(); i++) {
            if (!isMobileColumn(i)) {
                columns.get(i).setVisible(!smallDevice);
            }
        }

        // With default styling off, the class and theme variant are neither added nor removed.
        if (useDefaultMobileTemplateStyling) {
            if (smallDevice) {
                addClassName("responsive-grid");
                addThemeVariants(GridVariant.LUMO_NO_ROW_BORDERS);
            } else {
                removeClassName("responsive-grid");
                removeThemeVariants(GridVariant.LUMO_NO_ROW_BORDERS);
            }
        }
    }

    private List<Column<T>> getDataColumns() {
        List<Column<T>> dataColumns = new ArrayList<>();
        List<Column<T>> columns = getColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (!isMobileColumn(i)) {
                dataColumns.add(columns.get(i));
            }
        }
        return dataColumns;
    }

    /**
     * Only columns added through the ValueProvider or ComponentProvider overloads appear; any
     * other column is skipped.
     */
    public Component getMobileTemplate(T t) {
        VerticalLayout layout = new VerticalLayout();
        layout.addClassName("mobile-cell");
        layout.setPadding(false);
        layout.setSpacing(false);
        List<Column<T>> dataColumns = getDataColumns();
        dataColumns.forEach(column -> {
            if (!valueProviders.isEmpty()) {
                DynamicValueProvider<T> dynamicValueProvider = valueProviders.get(column);

                if (dynamicValueProvider != null) {
                    if (dynamicValueProvider.hasValueProvider()) {
                        ValueProvider<T, ?> valueProvider = dynamicValueProvider.getValueProvider();
                        Span label = new Span();
                        layout.add(label);

                        // Header "Name" and value "Ann" give "Name: Ann"; a null value leaves only
                        // "Name: ", and an empty header leaves only the value.
                        String text = "";
                        if (!StringUtils.isEmpty(column.getHeaderText())) {
                            text = text + column.getHeaderText() + ": ";
                        }

                        Object value = valueProvider.apply(t);
                        if (value != null) {
                            text = text + value;
                        }
                        // Capped through StringUtil.truncate at 150 characters.
                        label.add(StringUtil.truncate(text, 150));
                    } else if (dynamicValueProvider.hasComponentProvider()) {
                        ComponentProvider<T> componentProvider = dynamicValueProvider.getComponentProvider();
                        Span label = new Span();
                        layout.add(label);

                        String text = "";
                        if (!StringUtils.isEmpty(column.getHeaderText())) {
                            text = text + column.getHeaderText() + ": ";
                        }
                        // The header prefix and the provided component share one span.
                        label.add(text);
                        label.add(componentProvider.get(t));
                    }
                }
            }
        });

        return layout;
    }

    /**
     * Adds a column that uses a {@link ValueProvider} to generate cell content and remembers the provider for the
     * mobile template
     *
     * @param valueProvider the value provider to use
     * @return the created column
     */
    @Override
    public Column<T> addColumn(ValueProvider<T, ?> valueProvider) {
        Grid.Column<T> column = super.addColumn(valueProvider);
        // Keyed by the column object, so the mobile template can find the provider for each
        // column.
        valueProviders.put(column, new DynamicValueProvider<>(valueProvider));

        return column;
    }

    /**
     * Adds a new column with cells containing components generated by the given {@code componentProvider} and
     * remembers the provider for the mobile template
     *
     * @param componentProvider the provider method for generating components
     * @return the created column
     */
    public Grid.Column<T> addColumn(ComponentProvider<T> componentProvider) {
        Column<T> column = super.addColumn(new ComponentRenderer<>(componentProvider::get));
        valueProviders.put(column, new DynamicValueProvider<>(componentProvider));
        return column;
    }

    public void setUseDefaultMobileTemplateStyling(boolean useDefaultMobileTemplateStyling) {
        this.useDefaultMobileTemplateStyling = useDefaultMobileTemplateStyling;
    }
}
