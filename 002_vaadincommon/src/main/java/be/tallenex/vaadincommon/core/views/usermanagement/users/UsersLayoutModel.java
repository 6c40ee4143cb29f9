package be.tallenex.vaadincommon.core.views.usermanagement.users;

import be.tallenex.vaadincommon.core.data.Account;

/**
 * Holds the session's account, loaded by initModel. The value stays null until initModel sets it.
 */
public class UsersLayoutModel {

    private Account account;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
