package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.services.UserUiStateService;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.state.ColumnStateJsonCodec;

import com.vaadin.flow.component.grid.ColumnReorderEvent;
import com.vaadin.flow.component.grid.Grid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists a {@link ResponsiveGrid}'s column configuration - shown optional columns, order and
 * user-resized widths - as JSON under a per-grid key through the {@link UserUiStateService}, and
 * restores it when {@link #install() installed}.
 */
public final class GridColumnStatePersister<T> {

    private static final Logger log = LoggerFactory.getLogger(GridColumnStatePersister.class);

    private final ResponsiveGrid<T> grid;
    private final String stateKey;
    private final Supplier<Optional<UserUiStateService>> serviceSupplier;

    /**
     * Columns in their order at install time, the reference order for a fresh default layout.
     */
    private List<Grid.Column<T>> defaultColumnOrder;
    private Map<Grid.Column<T>, ColumnDefault> columnDefaults = new LinkedHashMap<>();
    /**
     * A stable persistence id per column: its key, or its index among the data columns when unkeyed.
     */
    private final Map<Grid.Column<T>, String> columnStateIds = new LinkedHashMap<>();
    /**
     * Persistence ids of the columns the user resized (cf. {@link #saveAfterResize}); only their
     * width is persisted.
     */
    private final Set<String> resizedColumnIds = new LinkedHashSet<>();
    /**
     * Set while we are applying a saved state so the events it triggers are not re-saved.
     */
    private boolean restoringColumnState;

    /**
     * The supplier is queried on every save, restore and reset. An empty Optional skips
     * persistence, while layout changes still apply.
     */
    public GridColumnStatePersister(ResponsiveGrid<T> grid, String stateKey,
                                    Supplier<Optional<UserUiStateService>> serviceSupplier) {
        this.grid = grid;
        this.stateKey = stateKey;
        this.serviceSupplier = serviceSupplier;
    }

    /**
     * Wires the grid: captures the defaults, enables reordering and resizing, restores the persisted
     * state and registers the save listeners.
     */
    public void install() {
        // Must come first, so reset() returns to the layout defined in code rather than a restored
        // one.
        captureColumnDefaults();
        grid.setColumnReorderingAllowed(true);
        grid.getDataColumns().forEach(column -> column.setResizable(true));
        // Restored before the listeners are added, so applying saved state cannot trigger a save.
        restoreColumnState();
        grid.addColumnReorderListener(this::onColumnsReordered);
        // Records which column the user resized, so only its width is persisted.
        grid.addColumnResizeListener(event ->
            saveAfterResize(event.getResizedColumn()));
    }

    /**
     * Shows or hides one of the grid's {@linkplain ResponsiveGrid#getOptionalColumns() optional}
     * columns and persists the new configuration. A column that is not optional is ignored.
     */
    public void setColumnShown(Grid.Column<T> column, boolean shown) {
        if (!grid.getOptionalColumns().contains(column)) {
            return;
        }
        grid.setColumnHidden(column, !shown);
        // Hiding the last column makes another column last. That column gets a flex grow so the
        // grid stays filled.
        keepLastColumnFilling();
        saveColumnState();
    }

    public void reset() {
        // The guard keeps the width and order changes below from being saved mid-reset.
        restoringColumnState = true;
        try {
            columnDefaults.forEach((column, def) -> {
                column.setFlexGrow(def.flexGrow());
                column.setWidth(def.width());
                column.setAutoWidth(def.autoWidth());
            });
            if (defaultColumnOrder != null) {
                grid.setColumnOrder(defaultColumnOrder);
            }
            grid.getOptionalColumns().forEach(column -> grid.setColumnHidden(column, !grid.isOptionalColumnVisibleByDefault(column)));
            // Re-run the layout so the re-applied defaults are measured again.
            grid.recalculateColumnWidths();
        } finally {
            restoringColumnState = false;
        }
        // After a reset no width is persisted until the user resizes a column again.
        resizedColumnIds.clear();
        // Overwrites the stored state with an empty string.
        serviceSupplier.get().ifPresent(service -> service.putRaw(stateKey, ""));
    }

    /**
     * Marks {@code resizedColumn} as resized by the user and persists the configuration. Only the
     * widths of columns the user resized are stored.
     */
    void saveAfterResize(Grid.Column<T> resizedColumn) {
        // Width changes made while applying state also raise resize events. They are ignored here.
        if (restoringColumnState) {
            return;
        }
        String id = columnStateIds.get(resizedColumn);
        // A column without an id, one that was not a data column at install, still triggers a
        // save, but its width is never stored.
        if (id != null) {
            resizedColumnIds.add(id);
        }
        saveColumnState();
    }

    /**
     * Snapshots the grid layout as found before any user change, so {@link #reset()} can restore it,
     * and assigns the persistence ids. Must run before persisted state is applied.
     */
    private void captureColumnDefaults() {
        defaultColumnOrder = new ArrayList<>(grid.getColumns());
        columnDefaults = new LinkedHashMap<>();
        columnStateIds.clear();
        int index = 0;
        for (Grid.Column<T> column : grid.getDataColumns()) {
            columnDefaults.put(column, new ColumnDefault(column.getWidth(), column.getFlexGrow(), column.isAutoWidth()));
            // A key "name" gives "k:name", and an unkeyed third data column gives "i:2". The index
            // counts keyed columns too, so adding a data column before an unkeyed one shifts its
            // id.
            columnStateIds.put(column, column.getKey() != null ? "k:" + column.getKey() : "i:" + index);
            index++;
        }
    }

    private Map<String, Grid.Column<T>> columnsByStateId() {
        Map<String, Grid.Column<T>> byId = new LinkedHashMap<>();
        columnStateIds.forEach((column, id) -> byId.put(id, column));
        return byId;
    }

    private void onColumnsReordered(ColumnReorderEvent<T> event) {
        if (restoringColumnState) {
            return;
        }
        // Apply the reordered columns to the grid; the guard keeps events raised meanwhile from
        // being handled again.
        restoringColumnState = true;
        try {
            grid.setColumnOrder(event.getColumns());
        } catch (RuntimeException e) {
            log.warn("Could not apply reordered columns to the grid: {}", e.getMessage());
        } finally {
            restoringColumnState = false;
        }
        // Saves the order from the event rather than reading the grid, which may not have taken
        // it.
        saveColumnState(event.getColumns());
    }

    private void saveColumnState() {
        saveColumnState(grid.getColumns());
    }

    /**
     * Stores the given column order, the widths of the user-resized columns and the shown state of
     * the optional columns as JSON, identified by their persistence ids. No-op while a saved state
     * is being applied.
     */
    private void saveColumnState(List<Grid.Column<T>> orderedColumns) {
        if (restoringColumnState) {
            return;
        }
        serviceSupplier.get().ifPresent(service -> {
            List<String> order = new ArrayList<>();
            Map<String, String> widths = new LinkedHashMap<>();
            for (Grid.Column<T> column : orderedColumns) {
                String id = columnStateIds.get(column);
                // Columns without a persistence id are left out of the saved order.
                if (id == null) {
                    continue;
                }
                order.add(id);
                // Persist the width only for columns the user resized; see resizedColumnIds.
                String width = column.getWidth();
                // A null or blank width is not stored even for a resized column.
                if (resizedColumnIds.contains(id) && width != null && !width.isBlank()) {
                    widths.put(id, width);
                }
            }
            Map<String, Boolean> shown = new LinkedHashMap<>();
            for (Grid.Column<T> column : grid.getOptionalColumns()) {
                String id = columnStateIds.get(column);
                if (id != null) {
                    shown.put(id, grid.isColumnShown(column));
                }
            }
            service.putRaw(stateKey, ColumnStateJsonCodec.encode(order, widths, shown));
        });
    }

    /**
     * Applies the user's persisted column configuration, if any. Unknown ids are ignored. No-op
     * when nothing was saved.
     */
    private void restoreColumnState() {
        serviceSupplier.get()
                .ifPresent(service -> service.getRaw(stateKey)
                        .flatMap(ColumnStateJsonCodec::decode)
                        .ifPresent(this::applyColumnState));
    }

    private void applyColumnState(ColumnStateJsonCodec.ColumnState state) {
        restoringColumnState = true;
        try {
            Map<String, Grid.Column<T>> byId = columnsByStateId();
            // Treat every saved width as a user-resized one, so later saves keep persisting it.
            resizedColumnIds.addAll(state.widths().keySet());
            // A saved width replaces the auto width and the flex grow of the column.
            state.widths().forEach((id, width) -> {
                Grid.Column<T> column = byId.get(id);
                if (column != null) {
                    column.setAutoWidth(false);
                    column.setWidth(width);
                    // Flex grow 0 stops the grid from stretching the restored width.
                    column.setFlexGrow(0);
                }
            });
            if (!state.order().isEmpty()) {
                applyColumnOrder(state.order(), byId);
            }
            List<Grid.Column<T>> optional = grid.getOptionalColumns();
            state.shown().forEach((id, shown) -> {
                Grid.Column<T> column = byId.get(id);
                // Saved visibility applies only to columns that are still optional.
                if (column != null && optional.contains(column)) {
                    grid.setColumnHidden(column, !shown);
                }
            });
            // Done after the order and visibility are applied, since both change the last visible
            // column.
            keepLastColumnFilling();
            // Re-run the layout once all widths are applied.
            grid.recalculateColumnWidths();
        } finally {
            restoringColumnState = false;
        }
    }

    /**
     * Gives the last visible data column a flex grow - its default one when positive, otherwise 1 -
     * so it fills the remaining width.
     */
    private void keepLastColumnFilling() {
        List<Grid.Column<T>> dataColumns = grid.getDataColumns();
        for (int i = dataColumns.size() - 1; i >= 0; i--) {
            Grid.Column<T> column = dataColumns.get(i);
            if (column.isVisible()) {
                ColumnDefault def = columnDefaults.get(column);
                // Default flex 2 stays 2, and default 0 becomes 1. A column that was last earlier
                // keeps the flex it was given.
                column.setFlexGrow(def != null && def.flexGrow() > 0 ? def.flexGrow() : 1);
                return;
            }
        }
    }

    /**
     * Applies the persisted column order. Unknown ids are dropped; the saved columns take the
     * positions they occupy in the grid in their saved order, while columns absent from the saved
     * order keep their position.
     */
    private void applyColumnOrder(List<String> order, Map<String, Grid.Column<T>> byId) {
        // Example: grid [A,B,C,D] with saved order [C,A]. The slots of A and C (0 and 2) take C
        // then A, giving [C,B,A,D].
        Deque<Grid.Column<T>> ordered = new ArrayDeque<>();
        for (String id : order) {
            Grid.Column<T> column = byId.get(id);
            if (column != null) {
                ordered.add(column);
            }
        }
        Set<Grid.Column<T>> reordered = new HashSet<>(ordered);
        List<Grid.Column<T>> result = new ArrayList<>();
        for (Grid.Column<T> column : grid.getColumns()) {
            result.add(reordered.contains(column) ? ordered.poll() : column);
        }
        grid.setColumnOrder(result);
    }

    /**
     * The layout a column had before any user customization, used by {@link #reset()} to restore it.
     */
    private record ColumnDefault(String width, int flexGrow, boolean autoWidth) {
    }
}
