/*
 * Default UserGroupMembershipFactory of the kind AccountUser.addUserGroupMembership takes; it
 * hands its five arguments unchanged to the UserGroupMembership constructor.
 */
package be.tallenex.vaadincommon.core.data;

public class DefaultUserGroupMembershipFactory implements UserGroupMembershipFactory {
  @Override
  public UserGroupMembership buildUserGroupMembership(
      AccountUser accountUser,
      UserGroup group,
      GroupRole role,
      MembershipStatus status,
      User invitedBy
  ) {
    return new UserGroupMembership(
        accountUser,
        group,
        role,
        status,
        invitedBy
    );
  }

}
