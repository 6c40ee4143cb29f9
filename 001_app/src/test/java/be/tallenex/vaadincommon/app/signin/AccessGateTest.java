package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.views.AccessDeniedView;

import com.vaadin.flow.component.UI;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Job 10: LicenseCheckInitListener runs ViewAccessChecker before each navigation and forwards a
 * refusal to access-denied with its reason: a system-account view for an ordinary account
 * (DEFAULT), and, once license.required is on, a licensed view for an account without a
 * licence (LICENSE_MISSING).
 */
class AccessGateTest extends SignInTestBase {

    @Autowired
    UserManagementService userManagementService;
    @Autowired
    CommonApplicationProperties properties;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void refusalsForwardToAccessDeniedWithTheirReason() throws Throwable {
        String email = uniqueEmail("gate");
        AccountUser admin = userManagementService.registerUser(email, "gate-password-1");
        jdbc.update("DELETE FROM license WHERE account_id = ?", admin.getAccount().getId());
        signIn(email);

        // accounts is a system-account screen: an ordinary account is refused before its roles are looked at.
        assertThat(reasonFor("accounts")).isEqualTo("DEFAULT");
        assertThat(reasonFor("hello-world")).isNull();

        ReflectionTestUtils.setField(properties, "licenseRequired", true);
        try {
            reopenUi();
            assertThat(reasonFor("hello-world")).isEqualTo("LICENSE_MISSING");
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
