/*
 * Sets this app's title on the injected core application context while Spring creates this
 * configuration bean during context startup.
 */
package be.tallenex.vaadincommon.emptyapp.config;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.emptyapp.ApplicationConstants;

import org.springframework.context.annotation.Configuration;

/**
 * The default application context configuration.
 */
@Configuration
public class ApplicationConfig {

    public ApplicationConfig(ApplicationContext applicationContext) {
        applicationContext.setTitle(ApplicationConstants.TITLE);
    }

}
