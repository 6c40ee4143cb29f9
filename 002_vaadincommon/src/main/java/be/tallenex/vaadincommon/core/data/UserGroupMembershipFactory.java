package be.tallenex.vaadincommon.core.data;

/**
 * a User Group Membership Factory returns a new instance of a concrete User Group Membership,
 * so subclasses of User Group Membership can be built.
 */
public interface UserGroupMembershipFactory {

    /**
     * The arguments mirror the UserGroupMembership constructor, including its null defaults.
     */
    UserGroupMembership buildUserGroupMembership(AccountUser accountUser, UserGroup group, GroupRole role,
                                                 MembershipStatus status, User invitedBy);
}
