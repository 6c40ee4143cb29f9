/*
 * A stored link between an AccountUser and a UserGroup, with the member's roles and status and the
 * user who sent the invite. The unique constraint allows at most one row per user-group pair, so
 * adding a duplicate fails in the database. The constructor fills in defaults, and only the role
 * set can be changed after creation.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.annotation.Nullable;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Link table between an AccountUser and a UserGroup.
 */
@Entity
@Table(name = "user_group_membership", uniqueConstraints = {
    @UniqueConstraint(name = "ux_user_group_member", columnNames = {"account_user_id", "user_group_id"})
})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class UserGroupMembership extends AbstractEntity {

  // Required: the database refuses a membership row that has no account user.
  @ManyToOne(optional = false)
  @JoinColumn(name = "account_user_id", nullable = false)
  private AccountUser accountUser;

  @ManyToOne(optional = false)
  @JoinColumn(name = "user_group_id", nullable = false)
  private UserGroup group;

  // Stored as enum names in a separate table. SUBSELECT fetching loads the roles of all
  // memberships from one query with a single extra query, not one query per membership.
  @Enumerated(EnumType.STRING)
  @Fetch(FetchMode.SUBSELECT)
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "user_group_membership_roles", joinColumns = @JoinColumn(name = "user_group_membership_id"))
  @Column(name = "roles")
  private Set<GroupRole> roles;

  // The field starts as ACTIVE, and the constructor keeps ACTIVE when it is given a null status.
  @Enumerated(EnumType.STRING)
  @Column(nullable = false)
  private MembershipStatus status = MembershipStatus.ACTIVE;

  @ManyToOne
  @JoinColumn(name = "invited_by")
  private User invitedBy;

  public UserGroupMembership() {
  }

  // A null role becomes MEMBER and a null status becomes ACTIVE. For example, (user, group, null,
  // null, inviter) gives roles {MEMBER} with status ACTIVE.
  public UserGroupMembership(AccountUser accountUser, UserGroup group, GroupRole role,
                             MembershipStatus status, User invitedBy) {
    this.accountUser = accountUser;
    this.group = group;
    setRole(role);
    this.status = status != null ? status : MembershipStatus.ACTIVE;
    this.invitedBy = invitedBy;
  }

  // Always builds a new set holding exactly one role, so any earlier roles are replaced.
  private void setRole(@Nullable GroupRole role) {
    this.roles = new HashSet<>();
    this.roles.add((role != null) ? role : GroupRole.MEMBER);
  }

  public AccountUser getAccountUser() {
    return accountUser;
  }

  public UserGroup getGroup() {
    return group;
  }

  public MembershipStatus getStatus() {
    return status;
  }

  public User getInvitedBy() {
    return invitedBy;
  }

  public Set<GroupRole> getRoles() {
    return roles;
  }

  // Replaces the whole set. The no-argument constructor leaves roles null until a set is supplied
  // here or loaded from the database.
  public void setRoles(Set<GroupRole> roles) {
    this.roles = roles;
  }
}
