package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.ListBoxItem;

import java.util.Objects;

/**
 * A membership (AccountUser) as a selectable entry: its id and the caption shown. Two items with
 * the same id are equal, so a selection built from ids matches the loaded items.
 */
public class AccountUserListItem implements ListBoxItem {

    private final Long id;

    private final String caption;

    public AccountUserListItem(final Long id, final String caption) {
        this.id = id;
        this.caption = caption;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof AccountUserListItem other && Objects.equals(id, other.id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
