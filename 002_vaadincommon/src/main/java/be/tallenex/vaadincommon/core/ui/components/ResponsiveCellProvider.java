package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.grid.Grid;

/**
 * A cell provider whose default mobile header equals the column's header text.
 */
public interface ResponsiveCellProvider<T> {

    /**
     * Returns the header text shown for the given column on a smaller device format; by default the
     * column's header text.
     */
    default String getMobileHeaderText(T t, Grid.Column<T> column) {
        return column.getHeaderText();
    }
}
