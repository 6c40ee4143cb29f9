/*
 * Spring Data repository that tests whether a series exists and deletes all series for a username,
 * ignoring case, inside a transaction.
 */
package be.tallenex.vaadincommon.core.data;

import org.springframework.transaction.annotation.Transactional;

public interface MfaTrustedRememberMeRepository extends AbstractRepository<MfaTrustedRememberMe> {

	boolean existsBySeries(String series);

	@Transactional
	void deleteByUsernameIgnoreCase(String username);

}
