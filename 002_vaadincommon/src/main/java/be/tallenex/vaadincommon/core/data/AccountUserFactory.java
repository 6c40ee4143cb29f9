/*
 * Builds an AccountUser from a user, account, role, status and inviting user.
 */
package be.tallenex.vaadincommon.core.data;

public interface AccountUserFactory {
  AccountUser buildAccountUser(
      User user,
      Account account,
      Role defaultAdmin,
      MembershipStatus active,
      User currentUser
  );
}
