/*
 * Builds a new Account from a name; implementations decide how.
 */
package be.tallenex.vaadincommon.core.data;

public interface AccountFactory {
  Account buildAccount(String name);
}
