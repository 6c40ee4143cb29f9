/*
 * Binds the aura.color-schemes entries from Spring configuration into a mutable list, which stays
 * empty when nothing is set.
 */
package be.tallenex.vaadincommon.core.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "aura")
@Data
public class ColorSchemeProperties {
    private List<String> colorSchemes = new ArrayList<>();

}
