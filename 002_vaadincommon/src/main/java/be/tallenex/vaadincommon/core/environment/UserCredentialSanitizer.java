package be.tallenex.vaadincommon.core.environment;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Resets the credentials of all users so that no production passwords or outstanding forgot-password tokens survive on a
 * non-production database. All user passwords are reset to the value of the {@code application.sanitization.password}
 * property, or — when that property is not set — to a random value that is logged at WARN level.
 * {@code password_change_required} is cleared for every user.
 */
@Component
public class UserCredentialSanitizer implements ProductionDataSanitizer {

    private static final Logger logger = LoggerFactory.getLogger(UserCredentialSanitizer.class);

    @Value("${application.sanitization.password:}")
    private String sanitizationPassword;

    @Override
    public void sanitize(SanitizationContext ctx) {
        // A blank property counts as unset.
        String password = sanitizationPassword;
        if (password == null || password.isBlank()) {
            // The generated password appears only in this log line. Without it, nobody can log in
            // until the users are reset again.
            password = UUID.randomUUID().toString();
            logger.warn("No 'application.sanitization.password' configured; all user passwords were reset to generated password: {}", password);
        }
        // The password is hashed once, and the same hash, salt included, is written to every user.
        String hash = new BCryptPasswordEncoder().encode(password);
        // There is no WHERE clause, so every row in users is affected.
        int rows = ctx.getJdbcTemplate().update(
                "update users set hashed_password = ?, forgot_password_token = null, password_change_required = ?",
                hash, false);
        ctx.logRows("reset user passwords and cleared forgot-password tokens", rows);
    }

    @Override
    public int getOrder() {
        // Lowest order, so credentials are reset before any other pass.
        return 10;
    }
}
