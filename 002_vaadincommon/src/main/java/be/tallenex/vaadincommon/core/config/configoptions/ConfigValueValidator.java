package be.tallenex.vaadincommon.core.config.configoptions;

import java.io.Serializable;
import java.util.Optional;

/**
 * Pluggable validator for a config option's value.
 * Returns an {@link Optional} of an error message when the value doesn't
 * conform, or {@link Optional#empty()} when it does.
 */
public interface ConfigValueValidator extends Serializable {

    /**
     * Implementations are Serializable and must hold only serializable state.
     */
    Optional<String> validate(String value);
}
