/*
 * User lookups by identity fields, by account membership and by paged filters. Some queries use an
 * entity graph so that accountUsers arrive with the users.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserRepository extends AbstractRepository<User> {

  /**
   * With the memberships, which the system administrator's user screen shows after the lookup (as
   * do the pages below).
   */
  @EntityGraph(attributePaths = "accountUsers", type = EntityGraph.EntityGraphType.LOAD)
  Optional<User> findByUuid(String uuid);

  Optional<User> findByUsername(String username);

  /**
   * findByUsername matches exactly, while this variant ignores case.
   */
  Optional<User> findByUsernameIgnoreCase(String username);

  /**
   * Compares lower-cased usernames and reads only the flag. The result is empty when no user
   * matches.
   */
  @Query("SELECT u.passwordChangeRequired FROM User u WHERE LOWER(u.username) = LOWER(:username)")
  Optional<Boolean> isPasswordChangeRequired(@Param("username") String username);

  Optional<User> findByEmailIgnoreCase(String email);

  Optional<User> findByForgotPasswordToken(String forgotPasswordToken);

  /**
   * A null filter returns all users of the account. Otherwise the filter goes into LIKE unchanged,
   * so the caller supplies the wildcards, for example "%an%" matches "Jan".
   */
  @Query("select u from User u join u.accountUsers m where m.account = :account and (:filter is null or lower(u.firstName) like lower(:filter) or lower(u.lastName) like lower(:filter))")
  Page<User> findByAccountAndNameLikeIgnoreCase(@Param("account") Account account, @Param("filter") String filter, Pageable pageable);
  /**
   * Returns the users who have a membership in the given account, despite the method name.
   */
  @Query("select u from User u join u.accountUsers m where m.account = :account")
  Page<User> findByAccountId(@Param("account") Account account, PageRequest pageable);

  /**
   * Follows accountUsers and then account to the account id.
   */
  List<User> findByAccountUsers_Account_Id(Long accountUserAccountId);

  /**
   * Pages through all users and loads their accountUsers in the same fetch.
   */
  @EntityGraph(attributePaths = "accountUsers", type = EntityGraph.EntityGraphType.LOAD)
  Page<User> findBy(Pageable pageable);

  /**
   * Derived Like adds no wildcards, so the filter needs them to match anything other than the
   * whole username.
   */
  @EntityGraph(attributePaths = "accountUsers", type = EntityGraph.EntityGraphType.LOAD)
  Page<User> findByUsernameLikeIgnoreCase(String stringFilter, Pageable pageable);

  Optional<User> findByEmail(String email);
}
