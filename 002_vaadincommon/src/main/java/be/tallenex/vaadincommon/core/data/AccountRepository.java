package be.tallenex.vaadincommon.core.data;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AccountRepository extends AbstractRepository<Account> {
  List<Account> findByCreatedBy(User createdBy);

  /**
   * The underscore makes this a property path. It returns the accounts that have an AccountUser
   * row for this user.
   */
  List<Account> findByAccountUsers_User(User user);

  /**
   * The name is matched as a LIKE pattern as given, so a partial match needs % wildcards.
   */
  Page<Account> findByNameLikeIgnoreCase(String name, Pageable pageable);


}
