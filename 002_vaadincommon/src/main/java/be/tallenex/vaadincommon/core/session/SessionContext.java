package be.tallenex.vaadincommon.core.session;

import be.tallenex.vaadincommon.core.config.configoptions.ContextProperties;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;

import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.spring.annotation.VaadinSessionScope;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * One instance per Vaadin session. It holds the signed-in user, the selected membership (account,
 * user and account user ids, account name), its configuration properties and licence details, the
 * client time zone and optional app-specific content.
 */
@Component
@VaadinSessionScope
public class SessionContext {

	private boolean initialized;
	private AuthenticatedUser authenticatedUser;
	/**
	 * Null until the browser answers the time zone request (setClientTimeZone).
	 */
	private String clientTimeZone;
	private SessionContextContent content;
	private Long accountId;
	private Long userId;
	private Long accountUserId;
	private String accountName;
	private ContextProperties properties;
	private SessionLicenseDetails licenseDetails;
	private Instant licenseDetailsRefreshedAt;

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

	/**
	 * Account id -1 is the system account.
	 */
	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getAccountUserId() {
		return accountUserId;
	}

	public void setAccountUserId(Long accountUserId) {
		this.accountUserId = accountUserId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Null until the selected membership has been loaded, for example when not logged in.
	 */
	public ContextProperties getProperties() {
		return properties;
	}

	public void setProperties(ContextProperties properties) {
		this.properties = properties;
	}

	public SessionLicenseDetails getLicenseDetails() {
		return licenseDetails;
	}

	/**
	 * Also records the moment of the refresh, read back through getLicenseDetailsRefreshedAt.
	 */
	public void setLicenseDetails(SessionLicenseDetails licenseDetails) {
		this.licenseDetails = licenseDetails;
		this.licenseDetailsRefreshedAt = Instant.now();
	}

	/**
	 * Null while no licence details have been set.
	 */
	public Instant getLicenseDetailsRefreshedAt() {
		return licenseDetailsRefreshedAt;
	}

	/**
	 * Whether the signed-in user holds SYSTEM_ADMIN in the selected membership.
	 */
	public boolean isSystemAdmin() {
		return hasRole(Role.SYSTEM_ADMIN);
	}

	/**
	 * Whether the signed-in user holds ADMIN in the selected membership.
	 */
	public boolean isAccountAdmin() {
		return hasRole(Role.ADMIN);
	}

	/**
	 * Reads the current authorities, which follow the selected membership; the role matches as
	 * written or with the "ROLE_" prefix.
	 */
	private boolean hasRole(Role role) {
		return authenticatedUser != null && authenticatedUser.getUserDetails()
				.map(user -> user.getAuthorities().stream()
						.anyMatch(a -> role.name().equals(a.getAuthority()) || ("ROLE_" + role.name()).equals(a.getAuthority())))
				.orElse(false);
	}
}
