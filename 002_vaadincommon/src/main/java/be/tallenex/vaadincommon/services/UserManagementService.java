/*
 * Runs registration and the forgot-password flow on top of an injected IUserService: passwords are
 * hashed with the PasswordEncoder before they reach the store, and mails go out through
 * EmailService with links built from the configured application URL. The reset flow needs
 * forgotPassword first, which stores a random token and mails a link containing it; validateToken
 * and setPassword then find the user by that token. The username doubles as the mail address
 * throughout.
 */
package be.tallenex.vaadincommon.services;

import be.tallenex.vaadincommon.CommonApplicationProperties;
import be.tallenex.vaadincommon.data.IUser;
import be.tallenex.vaadincommon.email.EmailService;
import be.tallenex.vaadincommon.i18n.CommonTranslations;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Service for managing users.
 */
@Service
public class UserManagementService {

	private final PasswordEncoder passwordEncoder;
	private final EmailService emailService;
	private final CommonApplicationProperties applicationProperties;
	private final IUserService userService;
	private final CommonTranslations i18nProvider;

	@Autowired
	public UserManagementService(PasswordEncoder passwordEncoder, EmailService emailService, CommonApplicationProperties applicationProperties, IUserService userService) {
		this.passwordEncoder = passwordEncoder;
		this.emailService = emailService;
		this.applicationProperties = applicationProperties;
		this.userService = userService;
		// Translations are built here rather than injected; only the mail subjects come from them,
		// the mail bodies are fixed text.
		this.i18nProvider = CommonTranslations.createCommonTranslations();
	}

	/**
	 * Returns false without sending any mail when the username is already taken, since
	 * registerUser signals that with null; the welcome mail is addressed to the username itself.
	 */
	public boolean registerUserAndSendNotification(String username, String password) {
		IUser user = registerUser(username, password);
		if (user == null) {
			return false;
		}
		emailService.sendSimpleMessage(username, i18nProvider.get("email.registration.subject"), "Beste, \n\nbedankt voor uw registratie bij " + applicationProperties.getFullApplicationUrl() + ".\n\nGr");
		return true;
	}

	public IUser registerUser(String username, String password) {
		Optional<IUser> existingUser = userService.findByUsername(username);
		if (existingUser.isPresent()) {
			return null;
		}
		// Only the encoded password is handed to the store; the instance returned by
		// userService.registerUser replaces the one from createUser and is what the caller
		// receives.
		String encodedPassword = passwordEncoder.encode(password);
		IUser user = userService.createUser(username, encodedPassword);
		user = userService.registerUser(user);
		return user;
	}

	public void forgotPassword(String email) throws UserException {
		Optional<IUser> userFromBackend = userService.findByUsername(email);
		if (!userFromBackend.isPresent()) {
			throw new UserException(UserExceptionType.NO_USER_EXISTS_WITH_EMAIL, "Er bestaat geen gebruiker met dit email adres.");
		} else {
			IUser user = userFromBackend.get();

			// The token has to be on the user and saved before the mail goes out, so the link in
			// the mail can be resolved through findByForgotPasswordToken.
			setForgotPasswordToken(user);

			userService.saveUser(user);

			emailService.sendSimpleMessage(email, i18nProvider.get("email.reset-password.subject"),
					"Beste gebruiker,\n\n"
							+ "u gaf aan dat u het wachtwoord bent vergeten voor " + email + ".\n"
							+ "Gelieve onderstaande link te gebruiken om een nieuw wachtwoord in te stellen.\n"
							+ applicationProperties.getFullApplicationUrl("/setpassword/" + user.getForgotPasswordToken())
							+ "\n\nGr"
			);
		}
	}

	/**
	 * Issues a fresh random UUID token; the old password keeps working until setPassword runs.
	 * Nothing is persisted here; the caller saves.
	 */
	public void setForgotPasswordToken(IUser user) {
		String token = UUID.randomUUID().toString();
		user.setForgotPasswordToken(token);
	}

	public void setPassword(String token, String password) throws UserException {
		// first check if this user exists
		Optional<IUser> userFromBackend = userService.findByForgotPasswordToken(token);
		if (!userFromBackend.isPresent()) {
			throw new UserException(UserExceptionType.NO_USER_EXISTS_WITH_TOKEN, "Ongeldige 'wachtwoord vergeten'-token!");
		}
		IUser user = userFromBackend.get();
		user.setHashedPassword(passwordEncoder.encode(password));
		// Clearing and saving the token ties the emailed link to a single password change.
		user.setForgotPasswordToken(null);
		userService.saveUser(user);
	}

	/**
	 * Same lookup and failure as setPassword but changes nothing, so a page can reject an unknown
	 * token before asking for a new password.
	 */
	public void validateToken(String token) throws UserException {
		// first check if this user exists
		Optional<IUser> userFromBackend = userService.findByForgotPasswordToken(token);
		if (!userFromBackend.isPresent()) {
			throw new UserException(UserExceptionType.NO_USER_EXISTS_WITH_TOKEN, "Ongeldige 'wachtwoord vergeten'-token!");
		}
	}
}
