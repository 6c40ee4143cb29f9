/*
 * Default UserFactory creating either an empty User or one with a username and an already-encoded
 * password.
 */
package be.tallenex.vaadincommon.core.data;

public class DefaultUserFactory implements UserFactory {

  @Override
  public User buildUser() {
    return new User();
  }

  @Override
  public User buildUser(String username, String encodedPassword) {
    return new User(username, encodedPassword);
  }

}
