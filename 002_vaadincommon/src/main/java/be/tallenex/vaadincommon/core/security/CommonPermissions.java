/*
 * Holds the permission names the common library defines, exposed as one immutable set.
 */
package be.tallenex.vaadincommon.core.security;

import java.util.Set;

/**
 * Permissions registered by the common library itself.
 */
public final class CommonPermissions {

    public static final String LOGIN_AS_USER = "users.login-as";

    /**
     * Set.of is immutable, so callers of getAll cannot alter it.
     */
    private static final Set<String> ALL = Set.of(
            LOGIN_AS_USER
    );

    private CommonPermissions() {
    }

    public static Set<String> getAll() {
        return ALL;
    }
}
