package be.tallenex.vaadincommon.core.data;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;

public interface AccountUserRepository extends  AbstractRepository<AccountUser> {

  /**
   * LikeIgnoreCase uses the filter as a pattern as given, so a partial match needs % wildcards
   * from the caller.
   */
  Page<AccountUser> findByAccountIdAndUserNameLikeIgnoreCase(
      Long accountId,
      @Param("filter") String filter,
      Pageable pageable
  );

  Page<AccountUser> findByAccountId(Long accountId, Pageable pageable);
}
