/*
 * Puts one Spring Security authentication carrying every admin role into the thread's security
 * context, then switches only the session's account id between -1 and 1 and asks ViewAccessChecker
 * about three views each time. Because the roles stay the same, the opposite answers for
 * HelloWorldView and UsersView can come only from the account id. The context is cleared after
 * each test so the admin does not carry over.
 */
package be.tallenex.vaadincommon.app.security;

import be.tallenex.vaadincommon.app.SharedTestContext;
import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.views.helloworld.HelloWorldView;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.views.ViewAccessChecker;
import be.tallenex.vaadincommon.core.views.security.ChangePasswordView;
import be.tallenex.vaadincommon.core.views.sysadmin.users.UsersView;

import com.vaadin.browserless.SpringBrowserlessTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.test.context.ActiveProfiles;

/**
 * The system account and its views, and the access gate's system-account annotations: a session on the system account (id -1) opens only the views marked
 * SystemAccountRequired or SystemAccountAllowed, and a session on another account none marked
 * SystemAccountRequired.
 */
@SpringBootTest
@ActiveProfiles("test")
class SystemAccountAccessTest extends SpringBrowserlessTest implements SharedTestContext {

    @Autowired ViewAccessChecker checker;

    @AfterEach
    void logout() {
        // SecurityContextHolder keeps its context per thread by default, so without this the
        // authenticated admin would stay in place for any later test that runs on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void systemAccountSessionIsRefusedViewsWithoutTheSystemAccountAnnotations() {
        // All three roles are granted so that no refusal below can come from a missing role. The
        // password is never checked because the token is built as already authenticated.
        UserDetails admin = User.withUsername("sysadmin").password("unused").roles("SYSTEM_ADMIN", "ADMIN", "USER").build();
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        SessionContext session = SessionContext.sessionContext();

        // On account -1, HelloWorldView is refused despite the roles, while ChangePasswordView and
        // UsersView open.
        session.setAccountId(-1L);
        assertThat(checker.hasAccessToView(HelloWorldView.class)).isFalse();
        assertThat(checker.hasAccessToView(ChangePasswordView.class)).isTrue();
        assertThat(checker.hasAccessToView(UsersView.class)).isTrue();

        // Same authentication on account 1: the answers flip for HelloWorldView and UsersView, and
        // ChangePasswordView opens in both cases.
        session.setAccountId(1L);
        assertThat(checker.hasAccessToView(HelloWorldView.class)).isTrue();
        assertThat(checker.hasAccessToView(ChangePasswordView.class)).isTrue();
        assertThat(checker.hasAccessToView(UsersView.class)).isFalse();
    }
}
