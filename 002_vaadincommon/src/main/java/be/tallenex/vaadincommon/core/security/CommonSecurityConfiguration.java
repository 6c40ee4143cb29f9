/*
 * Builds the web security filter chain from several parts: public static-resource and API paths,
 * CSRF exemptions, a login throttle, sliding remember-me with a 14-day token, and two MFA filters.
 * Vaadin's configurer then adds its own rules, with LoginView as the login page. The one
 * remember-me services instance is handed both to the rememberMe configuration and to the MFA
 * verification filter. All collaborators are injected once and passed to filters created when the
 * chain is built.
 */
package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.security.mfa.MfaGateFilter;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.security.mfa.MfaVerificationFilter;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.usermanagement.login.LoginView;

import com.vaadin.flow.spring.security.VaadinSecurityConfigurer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;

@EnableWebSecurity
@Configuration
public class CommonSecurityConfiguration {

    // Key shared by the remember-me configurer and the remember-me services
    private static final String REMEMBER_ME_KEY = "REMEMBER_ME_KEY_PLACEHOLDER";

    private final PersistentTokenRepository persistentTokenRepository;
    private final LoginAttemptService loginAttemptService;
    private final UserDetailsService userDetailsService;
    private final MfaService mfaService;
    private final UserService userService;
    private final SecurityAlerts securityAlerts;

    public CommonSecurityConfiguration(PersistentTokenRepository persistentTokenRepository,
            LoginAttemptService loginAttemptService, UserDetailsService userDetailsService,
            MfaService mfaService, UserService userService, SecurityAlerts securityAlerts) {
        this.persistentTokenRepository = persistentTokenRepository;
        this.loginAttemptService = loginAttemptService;
        this.userDetailsService = userDetailsService;
        this.mfaService = mfaService;
        this.userService = userService;
        this.securityAlerts = securityAlerts;
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt with the library's default strength; stored hashes must be BCrypt-encoded to
        // match.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.authorizeHttpRequests(registry -> registry
                        .requestMatchers("/api/**", "/images/**", "/branding/**", "/icons/**", "/line-awesome/**", "/styles/**", "/styles.css", "/common-styles.css", "/aura/**", "/lumo/**").permitAll()
                        .requestMatchers(RegexRequestMatcher.regexMatcher("(?i)[^?]*\\.css(\\?.*)?")).permitAll()
                );

        // These paths accept POSTs without a CSRF token.
        http.csrf(csrf -> csrf.ignoringRequestMatchers("/api/**", "/mfa/verify"));
        // Placed before form-login processing so a throttled attempt can be stopped before
        // credentials are checked.
        http.addFilterBefore(new LoginThrottleFilter(loginAttemptService), UsernamePasswordAuthenticationFilter.class);

        // Remember-me tokens stay valid for 14 days
        SlidingRememberMeServices rememberMeServices = new SlidingRememberMeServices(REMEMBER_ME_KEY, userDetailsService, persistentTokenRepository, mfaService);
        // 14 × 24 × 60 × 60 = 1,209,600 seconds.
        rememberMeServices.setTokenValiditySeconds(14 * 24 * 60 * 60);
        http.rememberMe(rememberMe -> rememberMe.key(REMEMBER_ME_KEY).rememberMeServices(rememberMeServices));
        // Receives the same remember-me services instance, so MFA verification and remember-me
        // share one configuration.
        http.addFilterBefore(new MfaVerificationFilter(mfaService, userService, loginAttemptService, securityAlerts, rememberMeServices), UsernamePasswordAuthenticationFilter.class);
        // Runs after AnonymousAuthenticationFilter, so the gate sees a security context that holds
        // an authentication, an anonymous one if nothing else set it.
        http.addFilterAfter(new MfaGateFilter(mfaService), AnonymousAuthenticationFilter.class);

        // Applied after the custom matchers, so the permitAll rules above come before the rules
        // Vaadin adds.
        http.with(VaadinSecurityConfigurer.vaadin(), configurer -> configurer
                .loginView(LoginView.class));

        return http.build();
    }


}
