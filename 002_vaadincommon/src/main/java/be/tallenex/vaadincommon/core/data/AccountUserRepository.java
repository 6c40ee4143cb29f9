package be.tallenex.vaadincommon.core.data;

import be.tallenex.vaadincommon.core.dto.AccountUserOverviewDTO;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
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

  List<AccountUser> findByAccountId(Long accountId);

  Optional<AccountUser> findByAccountIdAndUser_Id(Long accountId, Long userId);

  /**
   * A membership m (its user u) takes a seat when it is ACTIVE, its user may log in (active not
   * false) and it does not hold SYSTEM_ADMIN; see UserGroupService.takesSeat.
   */
  String TAKES_SEAT = " m.status = 'ACTIVE'"
      + " AND (u.active IS NULL OR u.active = TRUE)"
      + " AND NOT EXISTS (SELECT r FROM AccountUser a JOIN a.roles r WHERE a = m AND r = 'SYSTEM_ADMIN') ";

  @Query("SELECT COUNT(m) FROM AccountUser m JOIN m.user u WHERE m.account.id = :accountId AND" + TAKES_SEAT)
  long countActiveSeats(@Param("accountId") Long accountId);

  /**
   * Seats taken by members with an ACTIVE membership in the group.
   */
  @Query("SELECT COUNT(m) FROM AccountUser m JOIN m.user u WHERE m.account.id = :accountId AND" + TAKES_SEAT
      + "AND EXISTS (SELECT g FROM UserGroupMembership g WHERE g.accountUser = m AND g.group.id = :groupId AND g.status = 'ACTIVE')")
  long countActiveSeatsInGroup(@Param("accountId") Long accountId, @Param("groupId") Long groupId);

  /**
   * Seats taken by members without an ACTIVE membership in any of the given groups.
   */
  @Query("SELECT COUNT(m) FROM AccountUser m JOIN m.user u WHERE m.account.id = :accountId AND" + TAKES_SEAT
      + "AND NOT EXISTS (SELECT g FROM UserGroupMembership g WHERE g.accountUser = m AND g.group.id IN :groupIds AND g.status = 'ACTIVE')")
  long countActiveSeatsOutsideGroups(@Param("accountId") Long accountId, @Param("groupIds") Collection<Long> groupIds);

  /**
   * Memberships that hold the account role directly.
   */
  @Query("SELECT COUNT(m) FROM AccountUser m JOIN m.accountRoles r WHERE r.id = :accountRoleId")
  long countByAccountRoleId(@Param("accountRoleId") Long accountRoleId);

  /**
   * The status of the membership and the active flag of its user.
   */
  @Query("SELECT new be.tallenex.vaadincommon.core.data.SessionMembershipRow(m.status, u.active) "
      + "FROM AccountUser m JOIN m.user u WHERE m.id = :accountUserId")
  Optional<SessionMembershipRow> findSessionMembershipRow(@Param("accountUserId") Long accountUserId);

  String OVERVIEW = "SELECT new be.tallenex.vaadincommon.core.dto.AccountUserOverviewDTO("
      + "m.id, m.uuid, u.name, u.firstName, u.lastName, u.phone, u.email, u.username, m.status) "
      + "FROM AccountUser m JOIN m.user u ";

  /**
   * A null active flag applies no status filter; true keeps the ACTIVE memberships, false the
   * others.
   */
  String ACTIVE_FILTER = " AND (:active IS NULL"
      + " OR (:active = TRUE AND m.status = 'ACTIVE')"
      + " OR (:active = FALSE AND m.status <> 'ACTIVE'))";

  @Query(OVERVIEW + "WHERE m.account.id = :accountId" + ACTIVE_FILTER)
  Page<AccountUserOverviewDTO> findOverviewDTOsByAccountId(
      @Param("accountId") Long accountId,
      @Param("active") @Nullable Boolean active,
      Pageable pageable
  );

  /**
   * The filter is matched as a LIKE pattern as given (callers add the % wildcards) against the
   * user's name, first name, last name, username and email, ignoring case.
   */
  @Query(OVERVIEW + "WHERE m.account.id = :accountId"
      + " AND (LOWER(u.name) LIKE LOWER(:filter) OR LOWER(u.firstName) LIKE LOWER(:filter)"
      + " OR LOWER(u.lastName) LIKE LOWER(:filter) OR LOWER(u.username) LIKE LOWER(:filter)"
      + " OR LOWER(u.email) LIKE LOWER(:filter))" + ACTIVE_FILTER)
  Page<AccountUserOverviewDTO> findOverviewDTOsByAccountIdAndFilter(
      @Param("accountId") Long accountId,
      @Param("filter") String filter,
      @Param("active") @Nullable Boolean active,
      Pageable pageable
  );

  @Query(OVERVIEW + "WHERE m.uuid = :uuid")
  Optional<AccountUserOverviewDTO> findOverviewDTOByUuid(@Param("uuid") String uuid);

  /**
   * Rows of [membership id, group name], one per group membership of the given memberships.
   */
  @Query("SELECT g.accountUser.id, g.group.name FROM UserGroupMembership g WHERE g.accountUser.id IN :ids")
  List<Object[]> findGroupNamesByAccountUserIds(@Param("ids") Collection<Long> ids);

  /**
   * Rows of [membership id, account role name] for the roles the memberships hold directly.
   */
  @Query("SELECT m.id, r.name FROM AccountUser m JOIN m.accountRoles r WHERE m.id IN :ids")
  List<Object[]> findAccountRoleNamesByAccountUserIds(@Param("ids") Collection<Long> ids);

  /**
   * Rows of [membership id, account role name] for the roles the memberships get through their
   * ACTIVE group memberships.
   */
  @Query("SELECT g.accountUser.id, r.name FROM UserGroupMembership g JOIN g.group ug JOIN ug.accountRoles r "
      + "WHERE g.accountUser.id IN :ids AND g.status = 'ACTIVE'")
  List<Object[]> findGroupAccountRoleNamesByAccountUserIds(@Param("ids") Collection<Long> ids);

  @Query("SELECT g.group.name FROM UserGroupMembership g WHERE g.accountUser.uuid = :uuid")
  List<String> findGroupNamesByUuid(@Param("uuid") String uuid);

  @Query("SELECT r.name FROM AccountUser m JOIN m.accountRoles r WHERE m.uuid = :uuid")
  List<String> findAccountRoleNamesByUuid(@Param("uuid") String uuid);

  @Query("SELECT r.name FROM UserGroupMembership g JOIN g.group ug JOIN ug.accountRoles r "
      + "WHERE g.accountUser.uuid = :uuid AND g.status = 'ACTIVE'")
  List<String> findGroupAccountRoleNamesByUuid(@Param("uuid") String uuid);

  @Query("SELECT r.name FROM AccountUser m JOIN m.accountRoles r WHERE m.id = :id")
  List<String> findDirectAccountRoleNamesById(@Param("id") Long id);

  /**
   * Rows of [account role name, group name] for the roles the membership gets through its ACTIVE
   * group memberships.
   */
  @Query("SELECT r.name, ug.name FROM UserGroupMembership g JOIN g.group ug JOIN ug.accountRoles r "
      + "WHERE g.accountUser.id = :id AND g.status = 'ACTIVE'")
  List<Object[]> findGroupAccountRoleEntriesById(@Param("id") Long id);

  /**
   * Rows of [account role name, permission], one per permission of a role the membership holds
   * directly.
   */
  @Query("SELECT r.name, p FROM AccountUser m JOIN m.accountRoles r JOIN r.permissions p WHERE m.id = :id")
  List<Object[]> findDirectRolePermissionsById(@Param("id") Long id);

  /**
   * Rows of [account role name, group name, permission], one per permission of a role the
   * membership gets through an ACTIVE group membership.
   */
  @Query("SELECT r.name, ug.name, p FROM UserGroupMembership g JOIN g.group ug JOIN ug.accountRoles r JOIN r.permissions p "
      + "WHERE g.accountUser.id = :id AND g.status = 'ACTIVE'")
  List<Object[]> findActiveGroupRolePermissionsById(@Param("id") Long id);
}
