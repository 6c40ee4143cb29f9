/*
 * Maps one row of application_list_item_translation to its item. ApplicationListItem owns the set
 * of translations, saves and deletes them with itself, and picks a translation by exact locale
 * string.
 */
package be.tallenex.vaadincommon.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * The label and description of an ApplicationListItem in one locale.
 */
@Entity
@Table(name = "application_list_item_translation")
public class ApplicationListItemTranslation extends AbstractEntity {

    /**
     * JsonIgnore keeps the item out of JSON, so serializing an item's translations does not
     * recurse back into the item.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "application_list_item_id", nullable = false)
    @JsonIgnore
    private ApplicationListItem applicationListItem;

    /**
     * Required and at most 20 characters long.
     */
    @Column(nullable = false, length = 20)
    private String locale;

    /**
     * May be null; ApplicationListItem then uses its own label instead.
     */
    private String label;

    @Column(length = 1000)
    private String description;

    public ApplicationListItemTranslation() {
    }

    /**
     * Does not add itself to the item's translations set; ApplicationListItem.addTranslation
     * builds the translation and adds it in one step.
     */
    public ApplicationListItemTranslation(final ApplicationListItem applicationListItem, final String locale,
                                          final String label, final String description) {
        this.applicationListItem = applicationListItem;
        this.locale = locale;
        this.label = label;
        this.description = description;
    }

    /**
     * The item and the locale have no setters, so they are fixed once the translation is built.
     */
    public ApplicationListItem getApplicationListItem() {
        return applicationListItem;
    }

    public String getLocale() {
        return locale;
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
}
