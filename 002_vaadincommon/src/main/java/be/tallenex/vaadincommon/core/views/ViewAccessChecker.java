package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.security.AccessDeniedException;
import be.tallenex.vaadincommon.core.security.AccessDeniedException.Code;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.security.SystemAccountAllowed;
import be.tallenex.vaadincommon.core.security.SystemAccountDenied;
import be.tallenex.vaadincommon.core.security.SystemAccountRequired;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.session.SessionLicenseDetails;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.SubscriptionConfigurationView;
import be.tallenex.vaadincommon.core.views.usermanagement.license.LicenseView;

import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.server.menu.MenuEntry;

import jakarta.annotation.security.DenyAll;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Checks whether a view may be opened by the current user: it evaluates the security annotations on the view class
 * (roles and permit/deny-all), the (optional) license requirements and the system-account restrictions.
 */
@Component
public class ViewAccessChecker {

    private final AuthenticatedUser authenticatedUser;
    private final CommonApplicationProperties applicationProperties;
    private final LicenseService licenseService;
    private final Supplier<SessionContext> session;
    private final Clock clock;

    /**
     * Maximum age of the member-license copy in the session: an older copy is re-fetched on navigation.
     */
    static final Duration LICENCE_COPY_MAX_AGE = Duration.ofSeconds(60);

    @Autowired
    public ViewAccessChecker(AuthenticatedUser authenticatedUser, CommonApplicationProperties applicationProperties,
                             LicenseService licenseService) {
        // Production wiring reads the live session context and the UTC clock; the package-private
        // constructor lets tests supply both.
        this(authenticatedUser, applicationProperties, licenseService, SessionContext::sessionContext, Clock.systemUTC());
    }

    // Package-private for unit tests.
    ViewAccessChecker(AuthenticatedUser authenticatedUser, CommonApplicationProperties applicationProperties,
                      LicenseService licenseService, Supplier<SessionContext> session, Clock clock) {
        this.authenticatedUser = authenticatedUser;
        this.applicationProperties = applicationProperties;
        this.licenseService = licenseService;
        this.session = session;
        this.clock = clock;
    }

    public boolean hasAccess(MenuEntry menuEntry) {
        Class<? extends com.vaadin.flow.component.Component> viewClass = menuEntry.menuClass();
        return hasAccessToView(viewClass);
    }

    public Optional<UserDetails> getUserDetails() {
        return authenticatedUser.getUserDetails();
    }

    /**
     * Only an AccessDeniedException turns into false; any other exception still propagates.
     */
    public boolean hasAccessToView(Class<?> viewClass) {
        try {
            verifyAccessToView(viewClass);
            return true;
        } catch (AccessDeniedException e) {
            return false;
        }
    }

    /**
     * Only the first annotated type is checked: the view itself, then its superclasses up to
     * Object, then the interfaces the view itself declares. Annotations on further types are
     * ignored, and interfaces of superclasses are never searched.
     */
    public void verifyAccessToView(Class<?> viewClass) throws AccessDeniedException {
        if (hasSecurityAnnotation(viewClass)) {
            checkAnnotation(viewClass);
            return;
        }
        Class<?> superClass = viewClass.getSuperclass();
        while (superClass != null && superClass != Object.class) {
            if (hasSecurityAnnotation(superClass)) {
                checkAnnotation(superClass);
                return;
            }
            superClass = superClass.getSuperclass();
        }
        Class<?>[] interfaces = viewClass.getInterfaces();
        for (Class<?> iface : interfaces) {
            if (hasSecurityAnnotation(iface)) {
                checkAnnotation(iface);
                return;
            }
        }
        // No security annotation anywhere means any authenticated user may open the view.
        if (authenticatedUser.getUserDetails().isEmpty()) {
            throw new AccessDeniedException(Code.USER_MISSING, "No user found.");
        }
    }

    private boolean hasSecurityAnnotation(Class<?> clazz) {
        return clazz.isAnnotationPresent(RolesAllowed.class)
               || clazz.isAnnotationPresent(PermitAll.class)
               || clazz.isAnnotationPresent(DenyAll.class)
               || clazz.isAnnotationPresent(AnonymousAllowed.class)
               || clazz.isAnnotationPresent(RequiresValidLicense.class)
               || clazz.isAnnotationPresent(SystemAccountRequired.class)
               || clazz.isAnnotationPresent(SystemAccountAllowed.class)
               || clazz.isAnnotationPresent(SystemAccountDenied.class);
    }

    /**
     * Pure decision of the tenant-license gate. A valid membership-assigned license always passes. Otherwise the
     * account-base license decides: none → {@code LICENSE_MISSING}; present → an account admin may proceed when
     * {@code adminMaySkip}, and everyone else is refused with {@code LICENSE_NOT_ASSIGNED}.
     *
     * @param memberLicenceValid the member-assigned license is valid (always grants)
     * @param accountLicenceValid the account-base license is valid
     * @param isAccountAdmin the holder has the {@code ADMIN} role on the account
     * @param adminMaySkip the annotation allows the account-base license to suffice for an account admin
     * @return the access-denied code, or {@code null} when access is granted
     */
    static AccessDeniedException.Code licenceRefusal(boolean memberLicenceValid, boolean accountLicenceValid,
                                                     boolean isAccountAdmin, boolean adminMaySkip) {
        return licenceRefusal(memberLicenceValid, () -> accountLicenceValid, isAccountAdmin, adminMaySkip);
    }

    /** Lazy account-licence variant: {@code accountLicenceValid} is only evaluated when the membership licence does not grant. */
    static AccessDeniedException.Code licenceRefusal(boolean memberLicenceValid, BooleanSupplier accountLicenceValid,
                                                     boolean isAccountAdmin, boolean adminMaySkip) {
        // The order matters: a valid member licence grants without consulting the account licence,
        // so the supplier is not called then.
        if (memberLicenceValid) {
            return null;
        }
        if (!accountLicenceValid.getAsBoolean()) {
            return Code.LICENSE_MISSING;
        }
        // Example: the account licence is valid and the user is an account admin. With
        // adminMaySkip they pass; without it they get LICENSE_NOT_ASSIGNED.
        return (isAccountAdmin && adminMaySkip) ? null : Code.LICENSE_NOT_ASSIGNED;
    }

    /**
     * Decides, for a view class carrying {@code @RequiresValidLicense}, whether the holder holds a valid license. The
     * member's assigned license grants first; otherwise the account-base license decides via the not-assigned policy.
     *
     * @return the denial code, or {@code null} when access is granted
     */
    Code licenceRefusalFor(Long accountId, Long userId, boolean adminMaySkip) {
        // Without both an account and a user id the licence gate does not apply and access is
        // granted here.
        if (accountId == null || userId == null) {
            return null;
        }
        if (memberLicenceValid(accountId, userId)) {
            return null;
        }
        // The member licence is already known to be invalid here. The admin test uses the
        // logged-in user's authorities, so "ADMIN" or "ROLE_ADMIN" counts.
        return licenceRefusal(false,
                () -> accountLicenceValid(accountId),
                getUserDetails().map(user -> hasAnyRole(user, new String[]{"ADMIN"})).orElse(false),
                adminMaySkip);
    }

    /**
     * The member-licence validity. On the member's own session (same account and user) the session copy
     * ({@link SessionLicenseDetails}) is used and re-fetched only when missing or older than
     * {@link #LICENCE_COPY_MAX_AGE}. A session acting on another member never reuses the session copy.
     */
    private boolean memberLicenceValid(Long accountId, Long userId) {
        SessionContext context = session.get();
        boolean ownSession = context != null && accountId != null && accountId.equals(context.getAccountId())
                && userId != null && userId.equals(context.getUserId());
        // The session copy belongs to the session's own member, so it must not answer for a
        // different account or user.
        if (!ownSession) {
            // another member: never reuse the session's copy — read the details directly.
            return licenseService.getCurrentLicenseDetailsForMember(accountId, userId).isLicenseValid();
        }
        SessionLicenseDetails copy = context.getLicenseDetails();
        Instant refreshedAt = context.getLicenseDetailsRefreshedAt();
        // The copy is refreshed when it is missing or its age has reached the limit. A copy
        // refreshed at second 0 is reused at second 59 and fetched again at second 60.
        if (copy == null || refreshedAt == null || !clock.instant().isBefore(refreshedAt.plus(LICENCE_COPY_MAX_AGE))) {
            copy = licenseService.getCurrentLicenseDetailsForMember(accountId, userId);
            context.setLicenseDetails(copy);
        }
        return copy.isLicenseValid();
    }

    /** Whether the account-base license of the given account is valid. */
    private boolean accountLicenceValid(Long accountId) {
        return licenseService.getCurrentLicenseDetailsForAccountById(accountId).isLicenseValid();
    }

    /**
     * Checks run in a fixed order: system account, licence feature switches, licence requirement,
     * anonymous, permit-all, roles, deny-all, and finally user presence. The first failure throws.
     */
    public void checkAnnotation(Class<?> viewClass) throws AccessDeniedException {
        //system account check
        if (isSystemAccount(SessionContext.sessionContext())) {
            if (viewClass.isAnnotationPresent(SystemAccountDenied.class)) {
                throw new AccessDeniedException();
            }
            // A system account may only open views marked as system-required or system-allowed.
            // Anonymous views are the exception, and they return before any licence or role check.
            if (!viewClass.isAnnotationPresent(SystemAccountRequired.class)
                    && !viewClass.isAnnotationPresent(SystemAccountAllowed.class)) {
                if (viewClass.isAnnotationPresent(AnonymousAllowed.class)) {
                    return;
                }
                throw new AccessDeniedException();
            }
        } else if (viewClass.isAnnotationPresent(SystemAccountRequired.class)) {
            throw new AccessDeniedException();
        }
        // isAssignableFrom also blocks subclasses of these views.
        if (!applicationProperties.isLicenseEnabled() && (
                SubscriptionConfigurationView.class.isAssignableFrom(viewClass)
                        || LicenseView.class.isAssignableFrom(viewClass))) {
            throw new AccessDeniedException();
        }
        // When a licence is not required, @RequiresValidLicense is not evaluated at all.
        if (!applicationProperties.isLicenseRequired()) {
            if (LicenseView.class.isAssignableFrom(viewClass)) {
                throw new AccessDeniedException();
            }
        } else {
            // A view requiring a valid tenant license is denied when the holder is not covered
            // (membership-assigned first, then the account-base + the not-assigned policy).
            RequiresValidLicense requires = viewClass.getAnnotation(RequiresValidLicense.class);
            if (requires != null) {
                Code refusal = licenceRefusalFor(SessionContext.sessionContext().getAccountId(),
                        SessionContext.sessionContext().getUserId(),
                        requires.accountLicenceSufficesForAdmin());
                if (refusal != null) {
                    throw new AccessDeniedException(refusal,
                            "No valid license for this user. Please contact your administrator.");
                }
            }
        }
        // This comes after the licence checks, so an anonymous view that also requires a licence
        // is still licence-checked.
        if (viewClass.isAnnotationPresent(AnonymousAllowed.class)) {
            return;
        }
        if (viewClass.isAnnotationPresent(PermitAll.class)) {
            if (getUserDetails().isEmpty()) {
                throw new AccessDeniedException(Code.USER_MISSING, "No user found.");
            }
        }
        // Roles are checked even when @PermitAll is present. Both annotations then have to pass.
        RolesAllowed rolesAllowed = viewClass.getAnnotation(RolesAllowed.class);
        if (rolesAllowed != null) {
            String[] allowedRoles = rolesAllowed.value();
            boolean hasRole = getUserDetails().map(userDetails -> hasAnyRole(userDetails, allowedRoles)).orElse(false);
            if (!hasRole) {
                throw new AccessDeniedException(Code.ROLE_MISSING,
                        "No valid role found. Please contact your administrator. Allowed roles: " + String.join(", ",
                                allowedRoles) + ".");
            }
        }
        // Deny-all is evaluated after roles, so a view with both fails with ROLE_MISSING for users
        // without the role and with RIGHTS_MISSING for everyone else.
        if (viewClass.isAnnotationPresent(DenyAll.class)) {
            throw new AccessDeniedException(Code.RIGHTS_MISSING,
                    "No valid rights found. Please contact your administrator.");
        }
        // Every non-anonymous view ends up requiring a logged-in user.
        if (getUserDetails().isEmpty()) {
            throw new AccessDeniedException(Code.USER_MISSING, "No user found.");
        }
    }

    private boolean isSystemAccount(SessionContext sessionContext) {
        if (sessionContext == null) {
            return false;
        }
        // Account id -1 marks the system account. A missing context or a missing account id is
        // never the system account.
        return sessionContext.getAccountId() != null && sessionContext.getAccountId() == -1L;
    }

    /**
     * Each role matches the authority either as written or with the "ROLE_" prefix. An empty roles
     * array never matches.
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
