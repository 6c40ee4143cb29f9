package be.tallenex.vaadincommon.core.data;

/**
 * a User Group Factory returns a new instance of a concrete User Group, so subclasses of User Group can be built.
 */
public interface UserGroupFactory {

    UserGroup buildUserGroup();
}
