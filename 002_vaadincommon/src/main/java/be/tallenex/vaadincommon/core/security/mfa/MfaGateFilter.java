package be.tallenex.vaadincommon.core.security.mfa;

import com.vaadin.flow.server.HandlerHelper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Keeps authenticated users who are <b>not</b> yet verified for a second factor away from every page
 * but the gate (see {@link MfaSessionState}). Users who need no second factor are marked verified for
 * the session and pass through; anonymous requests are left alone.
 * <p>
 * For a user who must verify, the authentication is parked in the session and swapped for an
 * anonymous, MFA-pending one. For a page request the interrupted URL is remembered as an app-relative
 * path; the gate and the login pages are never remembered as targets.
 */
public class MfaGateFilter extends OncePerRequestFilter {

    /**
     * Where an MFA-pending user is routed. A page request elsewhere is redirected here.
     */
    static final String CODE_PAGE = "/mfa";

    private final MfaService mfaService;

    public MfaGateFilter(MfaService mfaService) {
        this.mfaService = mfaService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        HttpSession session = request.getSession(false);
        // Only an authenticated, non-anonymous user with an existing session who is not yet
        // verified for this username counts as pending. getSession(false) never creates a session,
        // so sessionless requests pass through untouched.
        boolean pending = auth != null && !(auth instanceof AnonymousAuthenticationToken)
                && auth.isAuthenticated() && session != null
                && !MfaSessionState.isVerified(session, auth.getName());
        if (!pending) {
            chain.doFilter(request, response);
            return;
        }
        // Also false when MFA is off, the username is null or the user cannot be found. Marking
        // verified means later requests in this session skip the service call.
        if (!mfaService.requiresVerification(auth.getName())) {
            // No second factor needed: remember that for the rest of the session
            MfaSessionState.markVerified(session, auth.getName());
            chain.doFilter(request, response);
            return;
        }

        // Page detection must come before the swap, because continueUrl reads the request as it
        // was.
        boolean page = isPageRequest(request);
        // Remember where they were going — but only for page navigation. API calls, asset loads and
        // Vaadin's own traffic say nothing about the user's destination.
        MfaSessionState.park(session, auth, page ? continueUrl(request) : null);
        // Swap in an anonymous authentication, so nothing behind the gate sees a logged-in user.
        // The real authentication waits in the session.
        session.removeAttribute("SPRING_SECURITY_CONTEXT");
        // This runs after park and after the session context is removed. Otherwise the real
        // authentication could be lost, or restored from the session on the next request.
        SecurityContextHolder.setContext(new SecurityContextImpl(new AnonymousAuthenticationToken(
                "mfa-pending", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"))));

        if (page) {
            // CODE_PAGE is app-relative, so the context path is prefixed. For example, "/shop" +
            // "/mfa" gives "/shop/mfa".
            response.sendRedirect(request.getContextPath() + CODE_PAGE);
            return;
        }
        // Anything else goes on as an anonymous request and is allowed or denied as such.
        chain.doFilter(request, response);
    }

    /**
     * A GET on an actual page — not an API or asset call and not Vaadin's own traffic.
     */
    private static boolean isPageRequest(HttpServletRequest request) {
        String path = request.getServletPath();
        // Only GET counts, so a POST or other method from a pending user is never redirected; it
        // continues anonymously.
        return "GET".equals(request.getMethod())
                && !path.startsWith("/api/") && !path.startsWith("/VAADIN/")
                && !HandlerHelper.isFrameworkInternalRequest("/*", request);
    }

    /**
     * The interrupted URL as an app-relative path (servlet path plus path info, with the query string) —
     * or {@code null} when there is no sensible destination: the landing page, the gate, the login
     * pages, or a path starting with {@code //}.
     */
    private static String continueUrl(HttpServletRequest request) {
        // Servlet path and path info are concatenated, for example "/app" + "/orders/7" gives
        // "/app/orders/7". A null path info adds nothing.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        // A value starting with "//" is read by browsers as a scheme-relative URL to another host,
        // not an app path. startsWith also excludes anything beginning "/mfa" or "/login", such as
        // "/login-help".
        if (path.isEmpty() || "/".equals(path) || path.startsWith(CODE_PAGE)
                || path.startsWith("/login") || path.startsWith("//")) {
            return null;
        }
        // For example, "/orders/7" with query "tab=2" becomes "/orders/7?tab=2"; without a query,
        // just "/orders/7".
        return path + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    }
}
