package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.views.AccessDeniedView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.router.QueryParameters;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * LicenseCheckInitListener runs ViewAccessChecker before each navigation and forwards a
 * refusal to access-denied with its reason: a system-account view for an ordinary account
 * (DEFAULT), and, once license.required is on, a licensed view for an account without a
 * licence (LICENSE_MISSING), also at the root route for a member who may open no menu view.
 */
class AccessGateTest extends SignInTestBase {

    @Autowired
    CommonApplicationProperties properties;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    AccountUserRepository accountUserRepository;

    @Test
    void refusalsForwardToAccessDeniedWithTheirReason() throws Throwable {
        String email = uniqueEmail("gate");
        AccountUser admin = userManagementService.registerUser(email, "gate-password-1");
        jdbc.update("DELETE FROM license WHERE account_id = ?", admin.getAccount().getId());
        signIn(email);

        // accounts is a system-account screen: an ordinary account is refused before its roles are looked at.
        assertThat(reasonFor("accounts")).isEqualTo("DEFAULT");
        assertThat(reasonFor("hello-world")).isNull();
        // A reason that names no refusal opens the page with the generic text.
        UI.getCurrent().navigate("access-denied", QueryParameters.of("reason", "license_missing"));
        assertThat(getCurrentView()).isInstanceOf(AccessDeniedView.class);

        ReflectionTestUtils.setField(properties, "licenseRequired", true);
        try {
            reopenUi();
            assertThat(reasonFor("hello-world")).isEqualTo("LICENSE_MISSING");
        } finally {
            ReflectionTestUtils.setField(properties, "licenseRequired", false);
        }
    }

    @Test
    void aMemberWithoutAnyViewItMayOpenIsRefusedAtTheRootRoute() throws Throwable {
        AccountUser admin = userManagementService.registerUser(uniqueEmail("gate-admin"), "gate-password-1");
        jdbc.update("DELETE FROM license WHERE account_id = ?", admin.getAccount().getId());
        String email = uniqueEmail("gate-user");
        User user = userService.saveUser(userService.createUser(email, "{noop}x"));
        accountUserRepository.save(new AccountUser(user, admin.getAccount(), Role.USER, MembershipStatus.ACTIVE, null));
        ReflectionTestUtils.setField(properties, "licenseRequired", true);
        try {
            signIn(email);
            assertThat(reasonFor("")).isEqualTo("LICENSE_MISSING");
        } finally {
            ReflectionTestUtils.setField(properties, "licenseRequired", false);
        }
    }

    /** Navigates as the browser would; the refusal's reason, or null when the view opened. */
    private String reasonFor(String route) {
        UI.getCurrent().navigate(route);
        if (!(getCurrentView() instanceof AccessDeniedView)) {
            return null;
        }
        Map<String, List<String>> query = UI.getCurrent().getActiveViewLocation().getQueryParameters().getParameters();
        return query.getOrDefault("reason", List.of("none")).getFirst();
    }
}
