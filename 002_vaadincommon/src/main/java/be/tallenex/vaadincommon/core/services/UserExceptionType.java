/*
 * Lists the failure reasons for user operations: missing users, duplicates, short passwords,
 * expired tokens and invalid emails.
 */
package be.tallenex.vaadincommon.core.services;

public enum UserExceptionType {
    UNDEFINED,
    NO_USER_EXISTS_WITH_TOKEN,
    NO_USER_EXISTS_WITH_USERNAME,
    NO_USER_EXISTS_WITH_EMAIL,
    USER_WITH_USERNAME_ALREADY_EXISTS,
    USER_WITH_EMAIL_ALREADY_EXISTS,
    PASSWORD_TOO_SHORT,
    TOKEN_EXPIRED,
    INVALID_EMAIL;
}
