package be.tallenex.vaadincommon.core.environment;

import jakarta.annotation.PostConstruct;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Typed access to the mandatory <code>application.environment</code> property.
 * No default is provided: if the property is missing or not one of the accepted values, the application refuses to start.
 */
@Component
public class EnvironmentProperties {

    private static final String PROPERTY_KEY = "application.environment";

    /**
     * The empty default lets a missing property reach validate(), which gives a clear message
     * instead of a placeholder resolution error.
     */
    @Value("${application.environment:}")
    private String environmentValue;

    private ApplicationEnvironment environment;

    /** Used by Spring. */
    public EnvironmentProperties() {
    }

    /** Creates an instance with a known environment, without property resolution. */
    public EnvironmentProperties(ApplicationEnvironment environment) {
        // Both fields are set, so a later validate() call re-parses the same name and keeps the
        // same environment.
        this.environment = environment;
        this.environmentValue = environment.name();
    }

    @PostConstruct
    void validate() {
        if (environmentValue == null || environmentValue.isBlank()) {
            throw new IllegalStateException("Required property '" + PROPERTY_KEY + "' is not set. "
                    + "Set it to one of: LOCAL, DEVELOPMENT, TESTING, PRODUCTION.");
        }
        try {
            // Matching trims and upper-cases with Locale.ROOT, so " production " is accepted. ROOT
            // avoids locale-specific case rules.
            environment = ApplicationEnvironment.valueOf(environmentValue.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Invalid value '" + environmentValue + "' for property '" + PROPERTY_KEY
                    + "'. Valid values: LOCAL, DEVELOPMENT, TESTING, PRODUCTION.");
        }
    }

    /** Sets the raw value before it is validated. */
    void setEnvironmentValue(String environmentValue) {
        this.environmentValue = environmentValue;
    }

    /**
     * Null only on a Spring-created instance before validate() has run.
     */
    public ApplicationEnvironment getEnvironment() {
        return environment;
    }

    public boolean isProduction() {
        return environment == ApplicationEnvironment.PRODUCTION;
    }
}
