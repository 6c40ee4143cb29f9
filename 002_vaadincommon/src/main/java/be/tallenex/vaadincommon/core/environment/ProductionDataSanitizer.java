package be.tallenex.vaadincommon.core.environment;

/**
 * A single pass of destructive, non-production-only data cleanup. All implementations of this interface are discovered
 * automatically by {@link EnvironmentGuard} and executed in a single transaction, ordered ascending by {@link #getOrder()}.
 *
 * <p>To protect a new piece of sensitive or non-prod-only data, implement this interface as a new Spring {@code @Component}.
 */
public interface ProductionDataSanitizer {

    /**
     * Performs the cleanup on the database. Must be idempotent: it may run again when a previous attempt failed before the
     * environment stamp could be written.
     */
    void sanitize(SanitizationContext ctx);

    /**
     * Sanitizers are executed ascending by this value.
     */
    default int getOrder() {
        // The default of 100 places sanitizers without their own order after the built-in ones (10
        // to 40).
        return 100;
    }
}
