/*
 * Reads the stored UI value for one account user and key.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserUiStateRepository extends JpaRepository<UserUiState, Long> {
  /**
   * Empty when that key has never been saved for the user.
   */
  Optional<UserUiState> findByAccountUserIdAndStateKey(Long accountUserId, String stateKey);
}
