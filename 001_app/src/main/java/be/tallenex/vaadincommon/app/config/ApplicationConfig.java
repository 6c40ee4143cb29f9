/*
 * Spring configuration whose constructor writes the application title into the core
 * ApplicationContext once, when the bean is created.
 */
package be.tallenex.vaadincommon.app.config;

import be.tallenex.vaadincommon.app.ApplicationConstants;
import be.tallenex.vaadincommon.core.ApplicationContext;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationConfig {	
	public ApplicationConfig(ApplicationContext applicationContext) {
		applicationContext.setTitle(ApplicationConstants.TITLE);
		
	}
}
