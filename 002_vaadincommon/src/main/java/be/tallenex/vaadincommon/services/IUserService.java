/*
 * Generic user store behind UserManagementService: lookup by username or forgot-password token,
 * creation from an already hashed password, saving, registration and role names.
 */
package be.tallenex.vaadincommon.services;

import be.tallenex.vaadincommon.data.IUser;

import java.util.List;
import java.util.Optional;

public interface IUserService<T extends IUser> {

	Optional<T> findByUsername(String username);

	List<String> getUserRoles(T user);

	T createUser(String username, String hashedPassword);

	T saveUser(T user);

	Optional<T> findByForgotPasswordToken(String token);

	T registerUser(T user);
}
