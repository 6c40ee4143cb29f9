package be.tallenex.vaadincommon.session;

import be.tallenex.vaadincommon.security.AuthenticatedUser;

import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.spring.annotation.VaadinSessionScope;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * One instance per Vaadin session. It holds the signed-in user, the client time zone and optional
 * app-specific content.
 */
@Component
@VaadinSessionScope
public class SessionContext {

	private boolean initialized;
	private AuthenticatedUser authenticatedUser;
	/**
	 * Default time zone ID until setClientTimeZone is called.
	 */
	private String clientTimeZone = "Europe/Brussels";
	private SessionContextContent content;

	@Autowired
	public SessionContext(AuthenticatedUser authenticatedUser) {
		this.authenticatedUser = authenticatedUser;
	}

	/**
	 * Works only on a thread with a current VaadinService; elsewhere getCurrent() returns null.
	 */
	public static SessionContext sessionContext() {
		return VaadinService.getCurrent().getInstantiator().getOrCreate(SessionContext.class);
	}

	public AuthenticatedUser getAuthenticatedUser() {
		return authenticatedUser;
	}

	public void setAuthenticatedUser(AuthenticatedUser authenticatedUser) {
		this.authenticatedUser = authenticatedUser;
	}

	/**
	 * Clears the content and the initialized flag but keeps the user and time zone.
	 */
	public void cleanup() {
		content = null;
		initialized = false;
	}

	/**
	 * Content is stored as given; isInitialized becomes true even when content is null.
	 */
	public void initialize(SessionContextContent content) {
		this.content = content;
		this.initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public void setClientTimeZone(String clientTimeZone) {
		this.clientTimeZone = clientTimeZone;
	}


	public String getClientTimeZone() {
		return clientTimeZone;
	}

	public SessionContextContent getContent() {
		return content;
	}
}
