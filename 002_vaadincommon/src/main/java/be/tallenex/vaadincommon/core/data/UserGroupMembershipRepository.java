/*
 * Membership lookups by user, by group, by both, or by user and status.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserGroupMembershipRepository extends JpaRepository<UserGroupMembership, Long> {

  List<UserGroupMembership> findByAccountUser(AccountUser accountUser);

  /**
   * The unique user-group constraint allows at most one match, so the result fits in an Optional.
   */
  Optional<UserGroupMembership> findByAccountUserAndGroup(AccountUser accountUser, UserGroup group);

  List<UserGroupMembership> findByGroup(UserGroup group);

  List<UserGroupMembership> findByAccountUserAndStatus(AccountUser accountUser, MembershipStatus status);
}
