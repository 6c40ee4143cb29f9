/*
 * Removes every row of push_subscription during a sanitization run.
 */
package be.tallenex.vaadincommon.core.environment;

import org.springframework.stereotype.Component;

/**
 * Deletes all web-push subscriptions.
 */
@Component
public class PushSubscriptionSanitizer implements ProductionDataSanitizer {

    @Override
    public void sanitize(SanitizationContext ctx) {
        // The delete is unconditional, so a repeated run simply removes zero rows.
        int rows = ctx.getJdbcTemplate().update("delete from push_subscription");
        ctx.logRows("deleted web-push subscriptions", rows);
    }

    @Override
    public int getOrder() {
        // Runs after the sanitizers with orders 10, 20 and 30.
        return 40;
    }
}
