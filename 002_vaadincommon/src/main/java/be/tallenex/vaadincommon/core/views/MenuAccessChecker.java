/*
 * Decides whether the current user may open a view class. It finds the first security or license
 * annotation on the class itself, then on its superclasses, then on the interfaces the class
 * declares directly, and applies the rules for that one class. hasAccess and hasAccessToView turn
 * the AccessDeniedException from verifyAccessToView into a boolean. checkAnnotation applies the
 * license configuration first, then the anonymous, permit-all, role and deny-all rules, and
 * finally requires a logged-in user.
 */
package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.security.AccessDeniedException;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.SubscriptionConfigurationView;
import be.tallenex.vaadincommon.core.views.usermanagement.license.LicenseView;

import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.server.menu.MenuEntry;

import jakarta.annotation.security.DenyAll;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;

import java.util.Optional;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class MenuAccessChecker {

    private final AuthenticatedUser authenticatedUser;
    private final CommonApplicationProperties applicationProperties;
    private final LicenseService licenseService;

    public MenuAccessChecker(AuthenticatedUser authenticatedUser, CommonApplicationProperties applicationProperties, LicenseService licenseService) {
        this.authenticatedUser = authenticatedUser;
        this.applicationProperties = applicationProperties;
        this.licenseService = licenseService;
    }

    /**
     * Uses the view class recorded on the menu entry, so menu visibility follows the same rules as
     * hasAccessToView.
     */
    public boolean hasAccess(MenuEntry menuEntry) {
        Class<? extends com.vaadin.flow.component.Component> viewClass = menuEntry.menuClass();
        return hasAccessToView(viewClass);
    }

    public Optional<UserDetails> getUserDetails() {
        return authenticatedUser.getUserDetails();
    }

    /**
     * Only AccessDeniedException is mapped to false; any other exception from the checks still
     * propagates.
     */
    public boolean hasAccessToView(Class<?> viewClass) {
        try {
            verifyAccessToView(viewClass);
            return true;
        } catch (AccessDeniedException e) {
            return false;
        }
    }

    public void verifyAccessToView(Class<?> viewClass) throws AccessDeniedException {
        // annotations are not inherited by object instances, we must traverse hierarchy
        if (hasSecurityAnnotation(viewClass)) {
            checkAnnotation(viewClass);
            return;
        }
        // No annotation found, try to find it on parent class
        Class<?> superClass = viewClass.getSuperclass();
        // The nearest annotated ancestor wins, so annotations higher up the chain are ignored;
        // Object is never inspected.
        while (superClass != null && superClass != Object.class) {
            if (hasSecurityAnnotation(superClass)) {
                checkAnnotation(superClass);
                return;
            }
            superClass = superClass.getSuperclass();
        }

        // Only interfaces declared directly on viewClass are searched, not those of its
        // superclasses or superinterfaces.
        Class<?>[] interfaces = viewClass.getInterfaces();
        for (Class<?> iface : interfaces) {
            if (hasSecurityAnnotation(iface)) {
                checkAnnotation(iface);
                return;
            }
        }

        // No annotations found
        if (authenticatedUser.get().isEmpty()) {
            // With no annotation anywhere, any logged-in user passes.
            throw new AccessDeniedException(AccessDeniedException.Code.USER_MISSING, "No user found.");
        }
    }

    /**
     * A class carrying only RequiresValidLicense also counts, so it ends the search and still
     * needs a logged-in user at the end of checkAnnotation.
     */
    private boolean hasSecurityAnnotation(Class<?> clazz) {
        return clazz.isAnnotationPresent(RolesAllowed.class)
                || clazz.isAnnotationPresent(PermitAll.class)
                || clazz.isAnnotationPresent(DenyAll.class)
                || clazz.isAnnotationPresent(AnonymousAllowed.class)
                || clazz.isAnnotationPresent(RequiresValidLicense.class);
    }

    /**
     * The first failing check wins. The license check runs before the anonymous check, so an
     * anonymous view that also requires a license can still be blocked. A view with both
     * AnonymousAllowed and RolesAllowed returns before its roles are checked. On a class with no
     * annotations, only the license rules and the final user check apply.
     */
    public void checkAnnotation(Class<?> viewClass) throws AccessDeniedException {
        // When licensing is disabled, the subscription configuration and license views and their
        // subclasses are denied.
        if (!applicationProperties.isLicenseEnabled()
                && (SubscriptionConfigurationView.class.isAssignableFrom(viewClass) || LicenseView.class.isAssignableFrom(viewClass))) {
            throw new AccessDeniedException();
        }

        if (!applicationProperties.isLicenseRequired()) {
            // The license view is unavailable when no license is required
            if (LicenseView.class.isAssignableFrom(viewClass)) {
                throw new AccessDeniedException();
            }
        } else {
            // The license is looked up for the session's account on every call.
            if (viewClass.isAnnotationPresent(RequiresValidLicense.class)) {
                if (!licenseService.getCurrentLicenseDetailsForAccountById(SessionContext.sessionContext().getAccountId())
                        .isLicenseValid()) {
                    throw new AccessDeniedException(AccessDeniedException.Code.LICENSE_MISSING,
                            "No valid license found. Please contact your administrator.");
                }
            }
        }

        if (viewClass.isAnnotationPresent(AnonymousAllowed.class)) { // Anonym allowed
            // Anonymous views are always accessible
            return;
        } else if (viewClass.isAnnotationPresent(PermitAll.class)) {
            // When a user is present, the checks continue, so RolesAllowed and DenyAll on the same
            // class still apply.
            if (getUserDetails().isEmpty()) {
                throw new AccessDeniedException(AccessDeniedException.Code.USER_MISSING, "No user found.");
            }
        }

        RolesAllowed rolesAllowed = viewClass.getAnnotation(RolesAllowed.class);
        if (rolesAllowed != null) {
            String[] allowedRoles = rolesAllowed.value();
            // A missing user maps to false, so it is reported as ROLE_MISSING rather than
            // USER_MISSING.
            if (!getUserDetails().map(user -> hasAnyRole(user, allowedRoles)).orElse(false)) {
                String msg = "No valid role found. Please contact your administrator. Allowed roles: "
                        + String.join(", ", allowedRoles) + ".";
                throw new AccessDeniedException(AccessDeniedException.Code.ROLE_MISSING, msg);
            }
        }

        // This is reached only when any roles check passed, so a class with both annotations
        // reports RIGHTS_MISSING only to users holding an allowed role.
        if (viewClass.isAnnotationPresent(DenyAll.class)) {
            throw new AccessDeniedException(AccessDeniedException.Code.RIGHTS_MISSING,
                    "No valid rights found. Please contact your administrator.");
        }

        // If we reached here, all annotation checks passed; a user is still required.
        if (getUserDetails().isEmpty()) {
            throw new AccessDeniedException(AccessDeniedException.Code.USER_MISSING, "No user found.");
        }
    }

    /**
     * Role ADMIN matches authority ADMIN or ROLE_ADMIN, but role ROLE_ADMIN does not match
     * authority ADMIN. An empty roles array matches nothing, so an empty RolesAllowed denies
     * everyone.
     */
    private boolean hasAnyRole(UserDetails user, String[] roles) {
        return user.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(authority -> {
                    for (String role : roles) {
                        if (authority.equals(role) || authority.equals("ROLE_" + role)) {
                            return true;
                        }
                    }
                    return false;
                });
    }
}
