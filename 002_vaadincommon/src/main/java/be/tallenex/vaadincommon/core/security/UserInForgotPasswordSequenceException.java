package be.tallenex.vaadincommon.core.security;

import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Thrown while loading a user who requested a new password and has not set one yet. It is a
 * {@link UsernameNotFoundException}, so a password login fails as bad credentials and a
 * remember-me login is dropped, as for an unknown user.
 */
public class UserInForgotPasswordSequenceException extends UsernameNotFoundException {

    public UserInForgotPasswordSequenceException(String message) {
        super(message);
    }
}
