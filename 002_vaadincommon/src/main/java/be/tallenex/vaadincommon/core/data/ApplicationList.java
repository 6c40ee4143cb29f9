package be.tallenex.vaadincommon.core.data;

import be.tallenex.vaadincommon.core.ui.components.fields.ApplicationListItemListBoxItem;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * A named list of selectable values (its items), owned by an account. Lists without an account are
 * shared. The sort order decides how the items are presented.
 */
@Entity
@Table(name = "application_list")
public class ApplicationList extends AbstractEntity {

    @ManyToOne
    @JoinColumn(name = "account_id")
    private Account account;

    @Column(nullable = false)
    private String code;

    private String name;

    @Column(length = 1000)
    private String description;

    // Loaded with the list, because views count and sort the items outside a transaction. Deleted
    // with the list.
    @OneToMany(mappedBy = "list", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
    private Set<ApplicationListItem> items = new HashSet<>();

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ApplicationListSortOrder sortOrder = ApplicationListSortOrder.BY_RANK;

    public ApplicationList() {
    }

    public ApplicationList(final Account account, final String code, final String name, final String description) {
        this.account = account;
        this.code = code;
        this.name = name;
        this.description = description;
    }

    /**
     * Orders list box entries of this list's items the way the list's sort order asks for.
     */
    public Comparator<ApplicationListItemListBoxItem> createComparator() {
        return createComparator(ApplicationListItemListBoxItem::getLabel, ApplicationListItemListBoxItem::getDisplayOrder);
    }

    /**
     * Orders anything that carries an item's label and rank. BY_NAME sorts by label, ignoring case;
     * BY_RANK sorts by rank and then by label. Missing labels and ranks come last.
     */
    public <T> Comparator<T> createComparator(final Function<? super T, String> label, final Function<? super T, Integer> rank) {
        Comparator<T> byLabel = Comparator.comparing(label, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        if (sortOrder == ApplicationListSortOrder.BY_NAME) {
            return byLabel;
        }
        Comparator<T> byRank = Comparator.comparing(rank, Comparator.nullsLast(Comparator.naturalOrder()));
        return byRank.thenComparing(byLabel);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(final Account account) {
        this.account = account;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Set<ApplicationListItem> getItems() {
        return items;
    }

    public ApplicationListSortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(final ApplicationListSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
}
