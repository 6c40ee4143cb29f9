package be.tallenex.vaadincommon.core.environment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Clears the values of all configuration options that look like they hold a secret (token/password/api key by default) for the
 * target environment. The name patterns are configurable through {@code application.sanitization.configuration-name-patterns}
 * (comma separated SQL LIKE patterns).
 * The reserved {@code system.environment} stamp is never touched.
 */
@Component
public class ConfigurationValueSanitizer implements ProductionDataSanitizer {

    /**
     * The default patterns are SQL LIKE patterns matched against the lower-cased option name. For
     * example, '%api%key%' matches both 'mail.api-key' and 'apikey'.
     */
    @Value("${application.sanitization.configuration-name-patterns:%token%,%secret%,%password%,%api%key%}")
    private String namePatterns;

    @Override
    public void sanitize(SanitizationContext ctx) {
        List<String> patterns = buildPatterns();
        // An empty list would produce 'and ()', which is invalid SQL, so the pass does nothing
        // instead.
        if (patterns.isEmpty()) {
            return;
        }

        // There is one bound placeholder per pattern. Two patterns give "lower(name) like ? or
        // lower(name) like ?".
        String where = patterns.stream()
                .map(pattern -> "lower(name) like ?")
                .collect(Collectors.joining(" or "));

        // The parentheses are required because AND binds tighter than OR. Without them, the stamp
        // exclusion would guard only the first pattern, and the stamp row could be cleared.
        String sql = "update configuration set value = null where name <> 'system.environment' and (" + where + ")";

        int rows = ctx.getJdbcTemplate().update(sql, patterns.toArray());
        ctx.logRows("cleared secret-like configuration values " + patterns, rows);
    }

    /**
     * Entries are lower-cased to match lower(name). Blank entries such as the middle one in "a,,b"
     * are dropped. A null or all-blank property yields an empty list.
     */
    List<String> buildPatterns() {
        if (namePatterns == null) {
            return List.of();
        }
        return Arrays.stream(namePatterns.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(String::toLowerCase)
                .toList();
    }

    /** Overrides the configured name patterns. */
    void setNamePatterns(String namePatterns) {
        this.namePatterns = namePatterns;
    }

    @Override
    public int getOrder() {
        // Runs after credentials (10) and remember-me tokens (20).
        return 30;
    }
}
