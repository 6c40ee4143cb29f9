package be.tallenex.vaadincommon.core;

import be.tallenex.vaadincommon.core.router.RouteResolver;

import org.springframework.stereotype.Component;

/**
 * Application-wide settings shared by the common views: the title the application sets at
 * startup, the subtitle, the registration route and the default route (or a resolver for it) to
 * which the empty root path is forwarded. Not to be confused with Spring's ApplicationContext.
 */
@Component
public class ApplicationContext {
	private String title;
	private String subTitle;
	private String registrationRoute = "register";
	private String defaultRoute;
	private RouteResolver defaultRouteResolver;

	/**
	 * Lookup for code that is not injected; needs the Spring context to be started.
	 */
	public static ApplicationContext applicationContext() {
		return ApplicationContextProvider.getBean(ApplicationContext.class);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Null when the application sets none.
	 */
	public String getSubTitle() {
		return subTitle;
	}

	public String getRegistrationRoute() {
		return registrationRoute;
	}

	public String getDefaultRoute() {
		return defaultRoute;
	}

	/**
	 * When set, its route wins over getDefaultRoute unless it resolves to null.
	 */
	public RouteResolver getDefaultRouteResolver() {
		return defaultRouteResolver;
	}
}
