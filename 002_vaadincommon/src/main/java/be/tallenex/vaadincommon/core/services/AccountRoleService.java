/*
 * Manages an account's roles on top of the generic service. It resolves the owning account, lists
 * roles page by page with an optional name filter, and has the factory build new roles. Deletion
 * is guarded: deleteRole collects every place the role is still used into one translated message
 * and refuses to delete while any remain. Otherwise it deletes by id inside a transaction.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.AccountRoleFactory;
import be.tallenex.vaadincommon.core.data.AccountRoleRepository;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.UserGroupRepository;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;

import io.micrometer.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountRoleService extends AbstractService<AccountRole, AccountRoleRepository> {
    private final AccountRoleFactory accountRoleFactory;
    private final AccountRepository accountRepository;
    private final UserGroupRepository userGroupRepository;
    private final AccountUserRepository accountUserRepository;

    public AccountRoleService(AccountRoleRepository repository,
                              AccountRoleFactory accountRoleFactory,
                              AccountRepository accountRepository,
                              UserGroupRepository userGroupRepository,
                              AccountUserRepository accountUserRepository) {
        super(repository);
        this.accountRoleFactory = accountRoleFactory;
        this.accountRepository = accountRepository;
        this.userGroupRepository = userGroupRepository;
        this.accountUserRepository = accountUserRepository;
    }

    public Account getAccountById(Long accountId) {
        // A missing account is an error here rather than an empty result.
        return accountRepository.findById(accountId)
            .orElseThrow(() -> new IllegalArgumentException("Account not found: " + accountId));
    }

    public Page<AccountRole> getAccountRoles(Account account, String filter, Pageable pageable) {
        // An empty result means null or ""; a filter of only spaces is not empty and goes to the
        // substring search.
        if (StringUtils.isEmpty(filter)) {
            return repository.findByAccount(account, pageable);
        }
        // Matches roles whose name contains the filter, ignoring case.
        return repository.findByAccountAndNameContainingIgnoreCase(account, filter, pageable);
    }

    public List<AccountRole> getAllAccountRoles(Account account) {
        return repository.findAllByAccount(account);
    }

    /**
     * The role is only built here, not saved.
     */
    public AccountRole buildAccountRole(Account account) {
        return accountRoleFactory.buildAccountRole(account);
    }

    /**
     * DeleteException is checked, and Spring does not roll back on checked exceptions by default,
     * so it is named here.
     */
    @Transactional(rollbackFor = DeleteException.class)
    public void deleteRole(Long accountRoleId) throws DeleteException {
        // Both kinds of usage are gathered before failing, so one message can name every cause.
        // For example, groups Sales and Support plus 3 users yield the group text and the user
        // text joined by "; ".
        List<String> usages = new ArrayList<>();
        List<String> groupNames = userGroupRepository.findNamesByAccountRoleId(accountRoleId);
        if (!groupNames.isEmpty()) {
            usages.add(Translations.translate("account_role.delete.in-use.groups", String.join(", ", groupNames)));
        }
        long userCount = accountUserRepository.countByAccountRoleId(accountRoleId);
        if (userCount > 0) {
            usages.add(Translations.translate("account_role.delete.in-use.users", userCount));
        }
        // The check runs before the delete, so a role still in use is never removed.
        if (!usages.isEmpty()) {
            throw new DeleteException(Translations.translate("account_role.delete.in-use", String.join("; ", usages)));
        }
        repository.deleteById(accountRoleId);
    }
}
