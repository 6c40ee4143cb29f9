package be.tallenex.vaadincommon.core.data;

/**
 * Default factory implementation for AccountRole creation.
 * 
 * <p>Creates minimal AccountRole entities with just an Account reference.
 */
public class DefaultAccountRoleFactory implements AccountRoleFactory {
    
    /**
     * Only the account is set; every other AccountRole field keeps the entity's own default.
     */
    @Override
    public AccountRole buildAccountRole(Account account) {
        AccountRole accountRole = new AccountRole();
        accountRole.setAccount(account);
        return accountRole;
    }
}
