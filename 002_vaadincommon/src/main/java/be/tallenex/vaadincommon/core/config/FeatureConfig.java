package be.tallenex.vaadincommon.core.config;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;

import org.springframework.stereotype.Component;

/**
 * Which optional features are switched on. The licence feature follows {@code license.enabled},
 * read through {@link CommonApplicationProperties}.
 */
@Component
public class FeatureConfig {

    private final License license;

    public FeatureConfig(CommonApplicationProperties applicationProperties) {
        this.license = new License(applicationProperties.isLicenseEnabled());
    }

    public License getLicense() {
        return license;
    }

    /**
     * The licence feature switch.
     */
    public static class License {
        private final boolean enabled;

        License(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
