/*
 * Completes a sign-in that was parked until its second factor passes, and handles only POST
 * requests to the verify path. It reads the parked authentication from the existing session
 * through MfaSessionState, looks up the matching user and checks the login-attempt block. It then
 * either confirms a pending enrolment, which yields recovery codes, or checks a code against the
 * enrolled factor. On success it clears the parked state, rotates the session id, stores the
 * parked authentication as the security context and redirects. On failure it records the attempt
 * and sends the user back to /mfa. The filter never calls the chain, so every matching request
 * ends here.
 */
package be.tallenex.vaadincommon.core.security.mfa;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.LoginAttemptListener;
import be.tallenex.vaadincommon.core.security.LoginAttemptService;
import be.tallenex.vaadincommon.core.security.SecurityAlerts;
import be.tallenex.vaadincommon.core.security.SlidingRememberMeServices;
import be.tallenex.vaadincommon.core.services.UserService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Handles the second step of login: {@code POST /mfa/verify}. When the second factor passes, the
 * parked sign-in is established in a fresh session; when it fails, the parked sign-in stays parked.
 */
public class MfaVerificationFilter extends OncePerRequestFilter {

    private static final Logger logger = LoggerFactory.getLogger(MfaVerificationFilter.class);

    /**
     * Compared with the servlet path, so the context path is not part of it.
     */
    static final String VERIFY_PATH = "/mfa/verify";
    static final String RECOVERY_CODES_PAGE = "/mfa/recovery-codes";

    private final MfaService mfaService;
    private final UserService userService;
    private final LoginAttemptService loginAttemptService;
    private final SecurityAlerts securityAlerts;
    private final SlidingRememberMeServices rememberMeServices;
    /**
     * Writes the security context into the HTTP session, so later requests see the completed
     * login. It is built here rather than injected.
     */
    private final HttpSessionSecurityContextRepository contextRepository = new HttpSessionSecurityContextRepository();

    public MfaVerificationFilter(MfaService mfaService,
                                 UserService userService,
                                 LoginAttemptService loginAttemptService,
                                 SecurityAlerts securityAlerts,
                                 SlidingRememberMeServices rememberMeServices) {
        this.mfaService = mfaService;
        this.userService = userService;
        this.loginAttemptService = loginAttemptService;
        this.securityAlerts = securityAlerts;
        this.rememberMeServices = rememberMeServices;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Filters only when the method is POST and the servlet path is exactly /mfa/verify. For
        // example, GET /mfa/verify and POST /mfa/verify/ both pass through untouched.
        return !"POST".equals(request.getMethod()) || !VERIFY_PATH.equals(request.getServletPath());
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain chain)
            throws ServletException, IOException {

        // With false, a request that has no session does not get one; it ends up at /login below.
        HttpSession session = request.getSession(false);
        Authentication pending = session == null ? null : MfaSessionState.pending(session);
        // The lookup ignores case, so the parked name does not have to match the stored username's
        // case.
        Optional<User> user = pending == null
                ? Optional.empty()
                : userService.findByUsernameIgnoreCase(pending.getName());
        if (user.isEmpty()) {
            // No parked sign-in or no matching user: nothing to verify and nothing to sign in.
            redirect(request, response, "/login");
            return;
        }
        String username = pending.getName();
        String ip = request.getRemoteAddr();

        // Checked before the code is read, so a blocked username or IP gets no attempt and no
        // further failure is recorded.
        if (loginAttemptService.isBlocked(username, ip)) {
            redirect(request, response, "/mfa?blocked");
            return;
        }

        String code = request.getParameter("code");
        String enrolmentSecret = MfaSessionState.enrolmentSecret(session);
        List<String> recoveryCodes = null;
        boolean accepted;
        // The enrolment path is taken only while a generated secret is waiting and the user is not
        // yet enrolled. For an already enrolled user, a leftover secret is ignored and the normal
        // check applies.
        if (enrolmentSecret != null && !mfaService.isEnrolled(user.get())) {
            // An empty Optional means the code did not confirm the secret; accepted then follows
            // from whether any recovery codes came back.
            recoveryCodes = mfaService.confirmEnrolment(user.get(), enrolmentSecret, code).orElse(null);
            accepted = recoveryCodes != null;
        } else {
            accepted = mfaService.verify(user.get(), code);
        }

        if (!accepted) {
            refuse(request, response, username, ip);
            return;
        }

        // Verified: clear the block, drop the parked state and establish the session for real.
        loginAttemptService.recordSuccess(username);
        // Both values are read before the two clear calls remove them; clearPending also drops the
        // enrolment secret.
        String continueUrl = MfaSessionState.continueUrl(session);
        boolean remember = MfaSessionState.isRememberMeRequested(session);
        MfaSessionState.clearPending(session);
        MfaSessionState.clearRememberMe(session);

        // Guard against session fixation before privileges are granted.
        request.changeSessionId();
        // Fetches the session again after the id change, so the writes below go to the current
        // session.
        session = request.getSession();

        // A fresh context holds only the parked authentication, and saving it through the
        // repository persists it in the session for later requests.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(pending);
        SecurityContextHolder.setContext(context);
        contextRepository.saveContext(context, request, response);

        // Recorded after the id change, so the verified mark sits on the rotated session.
        MfaSessionState.markVerified(session, username);
        if (remember) {
            rememberMeServices.issueAfterSecondFactor(request, response, pending);
        }

        // Recovery codes exist only when an enrolment was just confirmed. They are left in the
        // session for the recovery-codes page to take once, and the continue URL is not used in
        // that case.
        if (recoveryCodes != null) {
            MfaSessionState.setRecoveryCodes(session, recoveryCodes);
            redirect(request, response, RECOVERY_CODES_PAGE);
        } else {
            redirect(request, response, continueUrl != null ? continueUrl : "/");
        }
    }

    private void refuse(HttpServletRequest request, HttpServletResponse response, String username, String ip)
            throws IOException {
        // The username is masked before logging; the IP is logged as is.
        logger.warn("Failed second factor for '{}' from {}", LoginAttemptListener.mask(username), ip);

        LoginAttemptService.FailureOutcome outcome = loginAttemptService.recordFailure(username, ip);
        securityAlerts.failedLogin();
        if (outcome.ipBlocked()) {
            securityAlerts.ipBlocked(ip);
        }
        // A block on either the username or the IP gives ?blocked; otherwise the redirect carries
        // ?error.
        boolean blocked = outcome.usernameBlocked() || outcome.ipBlocked();
        redirect(request, response, "/mfa" + (blocked ? "?blocked" : "?error"));
    }

    private static void redirect(HttpServletRequest request, HttpServletResponse response, String path)
            throws IOException {
        // Every path, including a stored continue URL, is treated as relative to the application
        // and prefixed with the context path.
        response.sendRedirect(request.getContextPath() + path);
    }
}
