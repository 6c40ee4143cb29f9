package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Queries for the items of an ApplicationList. The Like lookup uses the label as a pattern as
 * given, so callers add their own % wildcards. Paged variants take the list id rather than the
 * entity.
 */
public interface ApplicationListItemRepository extends AbstractRepository<ApplicationListItem> {

    /**
     * Find all items for a specific list
     */
    List<ApplicationListItem> findByList(ApplicationList list);

    /**
     * Find all active items for a specific list
     */
    List<ApplicationListItem> findByListAndActiveTrue(ApplicationList list);

    /**
     * Find all active items for a specific list, ordered by display order
     */
    List<ApplicationListItem> findByListAndActiveTrueOrderByDisplayOrderAsc(ApplicationList list);

    /**
     * Find an item by list and value
     */
    Optional<ApplicationListItem> findByListAndValue(ApplicationList list, String value);

    /**
     * Check if an item exists for a list by its value
     */
    boolean existsByListAndValue(ApplicationList list, String value);

    /**
     * Find all items for a specific list by list ID
     */
    Page<ApplicationListItem> findByListId(Long listId, Pageable pageable);

    /**
     * Find all items for a specific list by list ID with label filter
     */
    Page<ApplicationListItem> findByListIdAndLabelLikeIgnoreCase(Long listId, String label, Pageable pageable);

    /**
     * Items of the list whose value, with surrounding spaces removed, equals the given
     * (normalized) code.
     */
    @Query("SELECT i FROM ApplicationListItem i WHERE i.list = :list AND TRIM(i.value) = :value")
    List<ApplicationListItem> findByListAndNormalizedValue(@Param("list") ApplicationList list, @Param("value") String value);

    List<ApplicationListItem> findByList_AccountIdAndList_CodeAndActive(Long accountId, String listCode, boolean active);

    List<ApplicationListItem> findByList_AccountIdAndList_CodeAndValue(Long accountId, String listCode, String value);

    /**
     * The display order after the highest one in the list: 1 for a list without ranked items.
     */
    @Query("SELECT COALESCE(MAX(i.displayOrder), 0) + 1 FROM ApplicationListItem i WHERE i.list = :list")
    Integer nextDisplayOrder(@Param("list") ApplicationList list);

    /**
     * Rows of {@code [id, value, displayOrder, list id]}, one per item with one of the ids.
     */
    @Query("SELECT i.id, i.value, i.displayOrder, i.list.id FROM ApplicationListItem i WHERE i.id IN :ids")
    List<Object[]> findResourceRowsByIdIn(@Param("ids") List<Long> ids);

    /**
     * The default texts of every item.
     */
    @Query("SELECT new be.tallenex.vaadincommon.core.data.ApplicationListItemDefaultRow(i.id, l.code, i.value, i.label, i.description) "
            + "FROM ApplicationListItem i JOIN i.list l")
    List<ApplicationListItemDefaultRow> findCacheRows();

    /**
     * The default texts of one item; empty when the item does not exist.
     */
    @Query("SELECT new be.tallenex.vaadincommon.core.data.ApplicationListItemDefaultRow(i.id, l.code, i.value, i.label, i.description) "
            + "FROM ApplicationListItem i JOIN i.list l WHERE i.id = :itemId")
    List<ApplicationListItemDefaultRow> findCacheRowsById(@Param("itemId") Long itemId);

    /**
     * The default texts of the items with this value in lists with this code.
     */
    @Query("SELECT new be.tallenex.vaadincommon.core.data.ApplicationListItemDefaultRow(i.id, l.code, i.value, i.label, i.description) "
            + "FROM ApplicationListItem i JOIN i.list l WHERE l.code = :listCode AND i.value = :value ORDER BY i.id")
    List<ApplicationListItemDefaultRow> findCacheRowsByListCodeAndValue(@Param("listCode") String listCode, @Param("value") String value);
}
