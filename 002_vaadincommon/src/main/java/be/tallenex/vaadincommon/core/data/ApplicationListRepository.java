package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;

/**
 * Lookup of application lists by code or name. The name pattern is used as given, so a partial
 * match needs % wildcards.
 */
public interface ApplicationListRepository extends AbstractRepository<ApplicationList> {

    /**
     * Find an application list by its code
     */
    Optional<ApplicationList> findByCode(String code);

    /**
     * Check if a list with the given code exists
     */
    boolean existsByCode(String code);

    /**
     * Returns one page as a plain List, without a total count.
     */
    List<ApplicationList> findAllBy(PageRequest pageRequest);

    /**
     * Find application lists by name (case-insensitive partial match)
     */
    List<ApplicationList> findByNameLikeIgnoreCase(String name, PageRequest pageRequest);
}
