/*
 * Lets callers ask, through exists, whether an authenticated user is present.
 */
package be.tallenex.vaadincommon.services;

public interface IAuthenticatedUser {

	boolean exists();

}
