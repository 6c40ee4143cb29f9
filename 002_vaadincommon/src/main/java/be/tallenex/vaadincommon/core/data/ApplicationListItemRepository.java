package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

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
}
