package be.tallenex.vaadincommon.core.data;

import java.util.List;

public interface AccountRepository extends AbstractRepository<Account> {
  List<Account> findByCreatedBy(User createdBy);

  /**
   * The underscore makes this a property path. It returns the accounts that have an AccountUser
   * row for this user.
   */
  List<Account> findByAccountUsers_User(User user);


}
