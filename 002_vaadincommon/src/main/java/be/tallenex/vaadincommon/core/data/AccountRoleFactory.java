package be.tallenex.vaadincommon.core.data;

/**
 * Builds a new AccountRole for an account, so subclasses of AccountRole can be built.
 */
public interface AccountRoleFactory {

    AccountRole buildAccountRole(Account account);
}
