/*
 * Stops a login form submission early when LoginAttemptService reports that the submitted username
 * or the client address is blocked. It redirects to the login page with the error and blocked
 * flags instead of passing the request on. Every other request continues down the filter chain
 * unchanged.
 */
package be.tallenex.vaadincommon.core.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Refuses the login form's submission while the username or address is blocked,
 * before Spring Security looks at the credentials, and redirects back to the login page.
 */
public class LoginThrottleFilter extends OncePerRequestFilter {

    private static final Logger logger = LoggerFactory.getLogger(LoginThrottleFilter.class);

    static final String LOGIN_PROCESSING_PATH = "/login";

    private final LoginAttemptService loginAttemptService;

    public LoginThrottleFilter(LoginAttemptService loginAttemptService) {
        this.loginAttemptService = loginAttemptService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // Only a POST to the login path is checked. getServletPath leaves out the context path, so
        // a login posted under any context path still matches.
        if ("POST".equals(request.getMethod())
                && LOGIN_PROCESSING_PATH.equals(request.getServletPath())
                && loginAttemptService.isBlocked(request.getParameter("username"), request.getRemoteAddr())) {
            logger.debug("Login attempt from {} refused: username or IP is blocked", request.getRemoteAddr());
            // The redirect keeps the context path. The return skips the rest of the chain, so
            // authentication never sees this request and it is not counted as another failure.
            response.sendRedirect(request.getContextPath() + "/login?error&blocked");
            return;
        }
        chain.doFilter(request, response);
    }
}
