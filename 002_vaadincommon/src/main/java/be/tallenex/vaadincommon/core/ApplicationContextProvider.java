package be.tallenex.vaadincommon.core;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to Spring's application context for code that is not a bean (components, static
 * helpers). Spring hands the context over while it creates this bean.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {
	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/**
	 * Null before Spring has started (for example in plain unit tests).
	 */
	public static ApplicationContext getApplicationContext() {
		return context;
	}

	/**
	 * Fails with an IllegalStateException before Spring has started.
	 */
	public static <T> T getBean(Class<T> type) {
		if (context == null) {
			throw new IllegalStateException("Spring application context not available yet");
		}
		return context.getBean(type);
	}
}
