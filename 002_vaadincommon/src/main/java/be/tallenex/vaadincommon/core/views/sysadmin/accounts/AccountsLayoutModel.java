package be.tallenex.vaadincommon.core.views.sysadmin.accounts;

import be.tallenex.vaadincommon.core.data.Account;

import java.util.List;

/**
 * Holds the accounts loaded by initModel. The value stays null until initModel sets it.
 */
public class AccountsLayoutModel {

  private List<Account> accounts;

  public List<Account> getAccounts() {
    return accounts;
  }

  public void setAccounts(List<Account> accounts) {
    this.accounts = accounts;
  }
}
