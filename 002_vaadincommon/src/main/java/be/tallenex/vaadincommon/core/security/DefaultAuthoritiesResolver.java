package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.UserGroupMembership;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of {@link AuthoritiesResolver}. Resolves authorities based
 * on the account user roles, account roles (permissions), and user group memberships.
 * <p>
 * For each permission in an account role, the resolved authorities include both
 * the "ROLE_"-prefixed variant (for {@code hasRole} checks) and the bare permission
 * name (for {@code hasAuthority} checks).
 * <p>
 * All permissions from account roles are used as authorities. For product-specific
 * behavior, extend this class and override {@link #resolve(AccountUser)}.
 */
public class DefaultAuthoritiesResolver implements AuthoritiesResolver {

    public static String createRoleAuthority(String roleName) {
        return "ROLE_" + roleName;
    }

    @Override
    public List<String> resolve(AccountUser accountUser) {
        // A LinkedHashSet drops an authority granted twice, for example directly and through a
        // group. It keeps the order of first addition: user roles, then account-role permissions,
        // then group permissions.
        Set<String> authorities = new LinkedHashSet<>();

        if (accountUser.getRoles() != null) {
            accountUser.getRoles().stream()
                    .map(r -> createRoleAuthority(r.name()))
                    .forEach(authorities::add);
        }

        if (accountUser.getAccountRoles() != null) {
            accountUser.getAccountRoles().stream()
                    .flatMap(ar -> ar.getPermissions().stream())
                    .forEach(perm -> {
                        // Both forms are added so the same permission passes a hasAuthority check
                        // on its bare name and a hasRole check on its "ROLE_" form.
                        authorities.add(perm);
                        authorities.add(createRoleAuthority(perm));
                    });
        }

        if (accountUser.getUserGroupMemberships() != null) {
            // Only ACTIVE memberships count. Groups whose account roles are null are skipped
            // instead of being streamed.
            accountUser.getUserGroupMemberships().stream()
                    .filter(m -> m.getStatus() == MembershipStatus.ACTIVE)
                    .map(UserGroupMembership::getGroup)
                    .filter(g -> g.getAccountRoles() != null)
                    .flatMap(g -> g.getAccountRoles().stream())
                    .flatMap(ar -> ar.getPermissions().stream())
                    .forEach(perm -> {
                        authorities.add(perm);
                        authorities.add(createRoleAuthority(perm));
                    });
        }

        // The result is a new list in the set's order, without duplicates.
        return new ArrayList<>(authorities);
    }
}
