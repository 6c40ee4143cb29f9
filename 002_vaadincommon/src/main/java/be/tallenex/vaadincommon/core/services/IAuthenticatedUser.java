/*
 * Marks a user whose presence can be checked through exists().
 */
package be.tallenex.vaadincommon.core.services;

public interface IAuthenticatedUser {
    boolean exists();
}
