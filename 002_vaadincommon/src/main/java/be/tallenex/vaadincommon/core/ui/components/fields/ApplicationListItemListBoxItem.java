package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ListBoxItem;

import java.io.Serializable;
import java.util.Objects;

/**
 * One application list item as a combo box entry. Entries are equal when their ids are, so an entry
 * built afresh for a value matches the loaded entry with the same id.
 */
public class ApplicationListItemListBoxItem implements ListBoxItem, Serializable {

    private final Long id;
    private final String value;
    private final String label;
    private final Integer displayOrder;

    public ApplicationListItemListBoxItem(Long id, String value, String label, Integer displayOrder) {
        this.id = id;
        this.value = value;
        this.label = label;
        this.displayOrder = displayOrder;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The label, or the item's value (its code) when the item has no label.
     */
    @Override
    public String getCaption() {
        return label != null && !label.isBlank() ? label : value;
    }

    public String getLabel() {
        return label;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationListItemListBoxItem that = (ApplicationListItemListBoxItem) o;
        // Entries without an id (not saved yet) only equal themselves.
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
