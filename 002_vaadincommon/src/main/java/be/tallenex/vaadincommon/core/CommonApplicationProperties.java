/*
 * Holds application settings that Spring injects from configuration properties: mail addresses,
 * the application URL and context path, token table creation, license flags, password and
 * registration rules and link lifetimes. The admin mail, URL, context and sender placeholders
 * carry no default, while the others fall back to the defaults written in their placeholders. Code
 * running in a Vaadin context reaches the component through the static accessor.
 */
package be.tallenex.vaadincommon.core;

import be.tallenex.vaadincommon.core.services.RegistrationMode;

import com.vaadin.flow.server.VaadinService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CommonApplicationProperties {
	@Value("${application.mail.admin}")
	private String adminEmail;

	@Value("${application.url}")
	private String applicationUrl;

	@Value("${application.context}")
	private String applicationContext;

	@Value("${application.mail.sender}")
	private String emailSenderAddress;

	@Value("${security.jdbc-token-repository.create-table-on-startup:false}")
	private Boolean createJdbcTokenRepositoryTableOnStartup;

	@Value("${license.enabled:false}")
	private Boolean licenseEnabled;

	@Value("${license.required:false}")
	private Boolean licenseRequired;

	@Value("${security.password.min-length:8}")
	private int passwordMinLength;

	/**
	 * The property text is converted to a RegistrationMode constant, DIRECT when unset.
	 */
	@Value("${application.registration.mode:DIRECT}")
	private RegistrationMode registrationMode;

	@Value("${application.registration.activation-expiry-hours:48}")
	private int activationTokenExpiryHours;

	@Value("${security.password.reset-expiry-hours:24}")
	private int resetTokenExpiryHours;

	/**
	 * Resolves through the current Vaadin service's instantiator, so it needs a current
	 * VaadinService.
	 */
	public static CommonApplicationProperties commonApplicationProperties() {
		return VaadinService.getCurrent()
													  .getInstantiator()
													  .getOrCreate(CommonApplicationProperties.class);
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public String getApplicationContext() {
		return applicationContext;
	}

	public String getApplicationUrl() {
		return applicationUrl;
	}

	public String getFullApplicationUrl() {
		// The two values are joined with no separator, so any slash must be in the configured
		// values; "host" and "/app" give "host/app".
		return applicationUrl + applicationContext;
	}

	public String getFullApplicationUrl(String postfix) {
		// The postfix is appended the same way, directly after the context.
		return getFullApplicationUrl() + postfix;
	}

	public String getEmailSenderAddress() {
		return emailSenderAddress;
	}

	/**
	 * Unboxes the Boolean field, which defaults to false when the property is unset.
	 */
	public boolean getCreateJdbcTokenRepositoryTableOnStartup() {
		return createJdbcTokenRepositoryTableOnStartup;
	}

	public boolean isLicenseRequired() {
		return licenseRequired;
	}

	public boolean isLicenseEnabled() {
		return licenseEnabled;
	}

	/**
	 * 0 or less switches the minimum off.
	 */
	public int getPasswordMinLength() {
		return passwordMinLength;
	}

	public RegistrationMode getRegistrationMode() {
		return registrationMode;
	}

	/**
	 * Lifetime of an activation link; 0 or less means it does not expire.
	 */
	public int getActivationTokenExpiryHours() {
		return activationTokenExpiryHours;
	}

	/**
	 * Lifetime of a password reset link; 0 or less means it does not expire.
	 */
	public int getResetTokenExpiryHours() {
		return resetTokenExpiryHours;
	}
}
