/*
 * Group queries scoped to an account, plus queries on group memberships and roles.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserGroupRepository extends AbstractRepository<UserGroup> {

  Page<UserGroup> findByAccount(Account account, Pageable pageable);

  Page<UserGroup> findByAccountAndNameContainingIgnoreCase(Account account, String term, Pageable pageable);

  /**
   * Lists a member's groups in membership id order, whatever status each membership has.
   */
  @Query("select m.group from UserGroupMembership m where m.accountUser.id = :accountUserId order by m.id asc")
  List<UserGroup> findByMemberAccountUserIdOrderByMembershipId(@Param("accountUserId") Long accountUserId);

  /**
   * Gives the names of groups that carry the role, sorted alphabetically.
   */
  @Query("select g.name from UserGroup g join g.accountRoles r where r.id = :accountRoleId order by g.name")
  List<String> findNamesByAccountRoleId(@Param("accountRoleId") Long accountRoleId);

  /**
   * Each row pairs a role name with one of that role's permissions, across every role of the
   * group. The list is empty if the group has no roles.
   */
  @Query("select r.name, p from UserGroup g join g.accountRoles r join r.permissions p where g.id = :id")
  List<Object[]> findRolePermissionsById(@Param("id") Long id);
}
