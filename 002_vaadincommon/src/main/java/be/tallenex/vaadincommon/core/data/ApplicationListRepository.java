package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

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

    Optional<ApplicationList> findByCodeAndAccount(String code, Account account);

    Optional<ApplicationList> findByCodeAndAccountId(String code, Long accountId);

    Optional<ApplicationList> findByAccountIdAndCode(Long accountId, String code);

    /**
     * The list with this code that belongs to no account.
     */
    Optional<ApplicationList> findByCodeAndAccountIsNull(String code);

    boolean existsByCodeAndAccountId(String code, Long accountId);

    boolean existsByCodeAndAccountIsNull(String code);

    List<ApplicationList> findByAccountId(Long accountId);

    /**
     * One page of the account's lists as a plain List, without a total count.
     */
    List<ApplicationList> findByAccountId(Long accountId, PageRequest pageRequest);

    /**
     * The name is matched as a LIKE pattern as given, so a partial match needs % wildcards.
     */
    List<ApplicationList> findByAccountIdAndNameLikeIgnoreCase(Long accountId, String name, PageRequest pageRequest);

    @Query("SELECT l.code FROM ApplicationList l WHERE l.account.id = :accountId")
    List<String> findCodesByAccountId(@Param("accountId") Long accountId);
}
