package be.tallenex.vaadincommon.core.config.configoptions;

import com.vaadin.flow.component.AbstractField;

import java.io.Serializable;

/**
 * Builds the editor control for a single config option.
 */
@FunctionalInterface
public interface ConfigControlProvider extends Serializable {

    /**
     * @param option the config option the control edits
     * @param targetEntityId the id of the entity the value is scoped to
     * @return the editor control
     */
    AbstractField<?, ?> create(ConfigOption option, Long targetEntityId);
}
