/*
 * JPA entity linking a User to an Account, with a membership status, a set of fixed Role values,
 * account-specific AccountRole entries, the inviting user and the member's group memberships. The
 * full constructor fills defaults through the private setRole, so a new membership starts with one
 * role (USER when none is given) and ACTIVE status when none is given. Group memberships are built
 * through a UserGroupMembershipFactory and held in a set that cascades every operation and removes
 * orphans, so an entry taken out of it is deleted on flush. A unique constraint on user and
 * account allows at most one membership per user per account.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.CascadeType;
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
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

@Entity
@Table(name = "account_user", uniqueConstraints = @UniqueConstraint(name = "ux_account_user", columnNames = {"user_id", "account_id"}))
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AccountUser extends AbstractEntity {

  // Constructors
  public AccountUser() {
  }

  // The no-argument constructor leaves roles null, while this one always sets a one-element role
  // set. Example: role null and status null give roles {USER} and status ACTIVE.
  public AccountUser(User user, Account account, @Nullable Role role,
                     @Nullable MembershipStatus status, User invitedBy) {
    this.user = user;
    this.account = account;
    this.setRole(role);
    this.status = status != null ? status : MembershipStatus.ACTIVE;
    this.invitedBy = invitedBy;
  }

  @ManyToOne(optional = false)
  @JoinColumn(name = "user_id", nullable = false)
  private User user;

  @ManyToOne(optional = false)
  @JoinColumn(name = "account_id", nullable = false)
  private Account account;

  // Stored as enum names in the account_user_roles table and loaded eagerly with the row.
  @Enumerated(EnumType.STRING)
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "account_user_roles", joinColumns = @JoinColumn(name = "account_user_id"))
  @Column(name = "roles")
  private Set<Role> roles;

  // The account's own roles held by this member, loaded with the row like the fixed roles above.
  @ManyToMany(fetch = FetchType.EAGER)
  @JoinTable(name = "account_user_account_roles",
      joinColumns = @JoinColumn(name = "account_user_id"),
      inverseJoinColumns = @JoinColumn(name = "account_role_id"))
  private Set<AccountRole> accountRoles = new HashSet<>();

  // Defaults to ACTIVE, so an entity built with the no-argument constructor still fills the
  // non-null column.
  @Enumerated(EnumType.STRING)
  @Column(nullable = false)
  private MembershipStatus status = MembershipStatus.ACTIVE;

  @ManyToOne
  @JoinColumn(name = "invited_by")
  private User invitedBy;

  // Final, so callers change the collection in place rather than replacing it.
  @OneToMany(mappedBy = "accountUser", cascade = CascadeType.ALL, orphanRemoval = true)
  private final Set<UserGroupMembership> userGroupMemberships = new HashSet<>();

  // Replaces any roles already held with a fresh set holding just the one role.
  private void setRole(@Nullable Role role) {
    this.roles = new HashSet<>();
    roles.add(role != null ? role : Role.USER);
  }

  public User getUser() {
    return user;
  }

  public Account getAccount() {
    return account;
  }

  public MembershipStatus getStatus() {
    return status;
  }

  public void setStatus(MembershipStatus status) {
    this.status = status;
  }

  public User getInvitedBy() {
    return invitedBy;
  }

  public Set<Role> getRoles() {
    return roles;
  }

  // Swaps in the caller's set as a whole; later changes to that set change this membership's
  // roles.
  public void setRoles(Set<Role> roles) {
    this.roles = roles;
  }

  public Set<AccountRole> getAccountRoles() {
    return accountRoles;
  }

  public void setAccountRoles(Set<AccountRole> accountRoles) {
    this.accountRoles = accountRoles;
  }

  // The new membership is added only to this member's set; the group's own memberships set is not
  // touched here.
  public void addUserGroupMembership(
          UserGroupMembershipFactory entityFactory,
      UserGroup group,
      GroupRole role,
      MembershipStatus status,
      User invitedBy
  ) {
    UserGroupMembership m = entityFactory.buildUserGroupMembership(
        this,
        group,
        role,
        status,
        invitedBy
    );

    userGroupMemberships.add(m);
  }

  // Removes the link from both sides: this member's memberships in the group, and the group's
  // entries pointing back at this member. Orphan removal then deletes the removed rows on flush.
  public void removeUserGroupMembership(UserGroup group) {
    userGroupMemberships.removeIf(m -> m.getGroup().equals(group));
    group.getMemberships().removeIf(m -> m.getAccountUser().equals(this));
  }

  // Returns the live set, so changes made through it are persisted with this entity.
  public Set<UserGroupMembership> getUserGroupMemberships() {
    return userGroupMemberships;
  }
}
