package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;

/**
 * Host policy deciding whether license purchases are allowed.
 */
@FunctionalInterface
public interface LicensePurchasePolicy {

    /**
     * Whether the current caller may purchase a license for the given account.
     */
    boolean purchasesAllowed(Account forAccount);
}
