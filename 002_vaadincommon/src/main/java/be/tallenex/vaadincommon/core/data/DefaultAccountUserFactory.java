package be.tallenex.vaadincommon.core.data;

/**
 * Default AccountUserFactory passing its arguments unchanged to the AccountUser constructor, which
 * applies USER and ACTIVE for null role or status.
 */
public class DefaultAccountUserFactory implements AccountUserFactory {
  @Override
  public AccountUser buildAccountUser(
      User userBase,
      Account account,
      Role role,
      MembershipStatus status,
      User invitedBy
  ) {
    return new AccountUser(userBase, account, role, status, invitedBy);
  }
}
