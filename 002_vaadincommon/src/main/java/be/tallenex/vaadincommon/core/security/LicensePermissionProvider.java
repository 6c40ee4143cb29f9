package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;

import java.util.Set;

/**
 * Provides the set of permissions that can be granted to account users
 * based on the account's license and product configuration.
 */
public interface LicensePermissionProvider {

    /**
     * Returns the set of permission strings that can be granted for the given account.
     */
    Set<String> getGrantablePermissions(Account account);

    /**
     * Returns the set of permission strings that can be granted for the given account and license.
     * <p>
     * Default implementation delegates to {@link #getGrantablePermissions(Account)}.
     */
    default Set<String> getGrantablePermissions(Account account, License license) {
        // The license is not used here. Implementations that grant permissions per license have to
        // override this overload too.
        return getGrantablePermissions(account);
    }
}
