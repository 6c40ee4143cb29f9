/*
 * Finds the single MFA record for a user id, if there is one.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.Optional;

public interface UserMfaRepository extends AbstractRepository<UserMfa> {
  Optional<UserMfa> findByUserId(Long userId);
}
