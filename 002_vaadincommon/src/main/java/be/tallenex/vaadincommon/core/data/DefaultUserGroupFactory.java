/*
 * Default UserGroupFactory returning a new, empty UserGroup on each call.
 */
package be.tallenex.vaadincommon.core.data;

public class DefaultUserGroupFactory implements UserGroupFactory {
  @Override
  public UserGroup buildUserGroup() {
    return new UserGroup();
  }
}
