/*
 * Failure kinds carried by UserException; UserManagementService raises NO_USER_EXISTS_WITH_TOKEN
 * and NO_USER_EXISTS_WITH_EMAIL.
 */
package be.tallenex.vaadincommon.services;

public enum UserExceptionType {
	UNDEFINED,
	NO_USER_EXISTS_WITH_TOKEN,
	NO_USER_EXISTS_WITH_USERNAME,
	NO_USER_EXISTS_WITH_EMAIL,
	USER_WITH_USERNAME_ALREADY_EXISTS,
	USER_WITH_EMAIL_ALREADY_EXISTS
}
