/*
 * Spring Data derives each query from its method name: the paged methods list an account's roles
 * or filter them by a case-insensitive name substring, and findAllByAccount returns them all
 * unpaged.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AccountRoleRepository extends AbstractRepository<AccountRole> {

  Page<AccountRole> findByAccount(Account account, Pageable pageable);

  Page<AccountRole> findByAccountAndNameContainingIgnoreCase(Account account, String name, Pageable pageable);

  List<AccountRole> findAllByAccount(Account account);
}
