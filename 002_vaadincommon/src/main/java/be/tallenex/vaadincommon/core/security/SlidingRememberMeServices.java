package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.security.mfa.MfaSessionState;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

/**
 * Persistent-token remember-me whose validity slides: every remembered login renews the token and
 * the cookie for the full validity period. It is aware of the second factor:
 * <ul>
 *   <li>a user who still has to pass a second factor gets no token at the password step; the wish
 *   to be remembered is noted in the session and the token is issued by
 *   {@link #issueAfterSecondFactor} once the second factor passed;</li>
 *   <li>a token issued that way is trusted, so a remembered login with it counts as verified for
 *   the second factor; any other remembered login still meets the second-factor gate.</li>
 * </ul>
 */
public class SlidingRememberMeServices extends PersistentTokenBasedRememberMeServices {

    private final PersistentTokenRepository tokenRepository;
    private final MfaService mfaService;

    public SlidingRememberMeServices(String key, UserDetailsService userDetailsService,
                                     PersistentTokenRepository tokenRepository, MfaService mfaService) {
        super(key, userDetailsService, tokenRepository);
        this.tokenRepository = tokenRepository;
        this.mfaService = mfaService;
    }

    @Override
    protected void onLoginSuccess(HttpServletRequest request, HttpServletResponse response,
                                  Authentication successfulAuthentication) {
        if (mfaService.requiresVerification(successfulAuthentication.getName())) {
            // No token before the second factor: MfaVerificationFilter issues it afterwards.
            MfaSessionState.requestRememberMe(request.getSession());
            return;
        }
        super.onLoginSuccess(request, response, successfulAuthentication);
    }

    @Override
    protected UserDetails processAutoLoginCookie(String[] cookieTokens, HttpServletRequest request,
                                                 HttpServletResponse response) {
        // The parent checks the series and token, renews the token and resets the cookie.
        UserDetails user = super.processAutoLoginCookie(cookieTokens, request, response);
        if (mfaService.isTrustedRememberedLogin(cookieTokens[0])) {
            MfaSessionState.markVerified(request.getSession(), user.getUsername());
        }
        return user;
    }

    /**
     * Issues the remember-me token for a sign-in whose second factor just passed, and trusts its
     * series for the second factor.
     */
    public void issueAfterSecondFactor(HttpServletRequest request, HttpServletResponse response,
                                       Authentication authentication) {
        String username = authentication.getName();
        PersistentRememberMeToken token = new PersistentRememberMeToken(username, generateSeriesData(),
                generateTokenData(), new Date());
        try {
            tokenRepository.createNewToken(token);
            mfaService.trustRememberedLogin(token.getSeries(), username);
            setCookie(new String[] { token.getSeries(), token.getTokenValue() }, getTokenValiditySeconds(),
                    request, response);
        } catch (RuntimeException ex) {
            // As at a plain login: the sign-in stands, it is just not remembered.
            logger.error("Failed to save persistent token ", ex);
        }
    }
}
