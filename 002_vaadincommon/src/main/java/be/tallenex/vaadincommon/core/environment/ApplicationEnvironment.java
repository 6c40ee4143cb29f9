package be.tallenex.vaadincommon.core.environment;

/**
 * The environment the application is running in.
 */
public enum ApplicationEnvironment {
    /**
     * Constant names are compared as text with the stored database stamp, so renaming a constant
     * stops existing stamps from matching.
     */
    LOCAL,
    DEVELOPMENT,
    TESTING,
    PRODUCTION
}
