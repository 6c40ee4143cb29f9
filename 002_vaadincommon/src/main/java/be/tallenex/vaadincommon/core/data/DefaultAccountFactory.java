/*
 * Default AccountFactory that creates an Account from its name alone.
 */
package be.tallenex.vaadincommon.core.data;

public class DefaultAccountFactory implements AccountFactory {
  @Override
  public Account buildAccount(String name) {
    return new Account(name);
  }
}
