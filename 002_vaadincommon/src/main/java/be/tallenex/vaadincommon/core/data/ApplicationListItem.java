/*
 * Maps one list entry and resolves its texts per locale. The translations are loaded with the item
 * and searched in memory by exact locale string; a missing translation, or a null label or
 * description in it, falls back to the item's own texts. Translations are added and removed
 * through this item and are saved or deleted with it.
 */
package be.tallenex.vaadincommon.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * One entry of an ApplicationList: a code (value) with a default label and description, and
 * optional translations of both per locale.
 */
@Entity
@Table(name = "application_list_item")
public class ApplicationListItem extends AbstractEntity {

    /**
     * Required owner; JsonIgnore keeps it out of JSON, so serializing a list's items does not
     * recurse back into the list.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "list_id", nullable = false)
    @JsonIgnore
    private ApplicationList list;

    private String value;

    private String label;

    @Column(length = 1000)
    private String description;

    /**
     * Nullable rank; ApplicationList's comparator puts null ranks last when the list sorts by
     * rank.
     */
    private Integer displayOrder;

    /**
     * New items start active; the column is not nullable.
     */
    @Column(nullable = false)
    private boolean active = true;

    // Saved and deleted with the item; removing one from the set deletes its row.
    @OneToMany(mappedBy = "applicationListItem", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private Set<ApplicationListItemTranslation> translations = new HashSet<>();

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public ApplicationListItem() {
    }

    /**
     * Sets only this side of the relation; an already loaded list's items set does not contain the
     * new item unless it is added there too.
     */
    public ApplicationListItem(final ApplicationList list, final String value, final String label,
                               final String description, final Integer displayOrder) {
        this.list = list;
        this.value = value;
        this.label = label;
        this.description = description;
        this.displayOrder = displayOrder;
    }

    /**
     * The label, or the value when the item has no label.
     */
    public String getDisplayLabel() {
        // For example, an item with value "BE" and no label returns "BE".
        return label != null ? label : value;
    }

    /**
     * The label translated to the locale, falling back to {@link #getDisplayLabel()}.
     */
    public String getDisplayLabel(final String locale) {
        ApplicationListItemTranslation translation = findTranslation(locale);
        // A translation whose label is null falls through as well, so a locale with only a
        // translated description still gets the label, or the value when the label is also null.
        return translation != null && translation.getLabel() != null ? translation.getLabel() : getDisplayLabel();
    }

    /**
     * The description translated to the locale, falling back to the item's own description.
     */
    public String getDescriptionForLocale(final String locale) {
        ApplicationListItemTranslation translation = findTranslation(locale);
        // Unlike the label, this does not fall back to the value, so it returns null when neither
        // text is set.
        return translation != null && translation.getDescription() != null ? translation.getDescription() : description;
    }

    /**
     * Adds without checking for an existing translation of the locale; an unsaved translation has
     * no id and equals only itself, so a second one for the same locale is kept beside the first.
     */
    public void addTranslation(final String locale, final String label, final String description) {
        translations.add(new ApplicationListItemTranslation(this, locale, label, description));
    }

    public void removeTranslation(final String locale) {
        // Removes every translation of the locale; orphan removal then deletes their rows when the
        // change is flushed.
        translations.removeIf(translation -> translation.getLocale().equals(locale));
    }

    /**
     * Scans the loaded set and returns null when the locale has no translation; if several share
     * the locale, which one is returned is not defined, because a HashSet has no order.
     */
    private ApplicationListItemTranslation findTranslation(final String locale) {
        return translations.stream()
                .filter(translation -> translation.getLocale().equals(locale))
                .findFirst()
                .orElse(null);
    }

    public ApplicationList getList() {
        return list;
    }

    public void setList(final ApplicationList list) {
        this.list = list;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(final Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public Set<ApplicationListItemTranslation> getTranslations() {
        return translations;
    }
}
