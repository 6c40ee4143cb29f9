package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.data.AccountUser;

import java.util.List;

/**
 * Decides which permissions a selected account membership yields.
 */
public interface AuthoritiesResolver {

    /**
     * Resolves the permission set for the given selected membership.
     */
    List<String> resolve(AccountUser accountUser);
}
