/*
 * Finds, creates, saves and registers users of type T, looks users up by username or
 * forgot-password token, and reads active account memberships and the authority names each
 * membership yields.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.IUser;

import java.util.List;
import java.util.Optional;

public interface IUserService<T extends IUser> {
    Optional<T> findByUsername(String username);
    T createUser(String username, String hashedPassword);
    T saveUser(T user);
    Optional<T> findByForgotPasswordToken(String forgotPasswordToken);
    T registerUser(T user);

    List<AccountUser> getActiveMemberships(Long userId);
    Optional<AccountUser> getActiveMembershipForAccount(T user, Long accountId);
    List<String> getAuthoritiesFromMembership(AccountUser accountUser);
}
