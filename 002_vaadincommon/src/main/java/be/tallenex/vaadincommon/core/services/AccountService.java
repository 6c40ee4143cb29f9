package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.User;

import io.micrometer.common.util.StringUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class for Account operations.
 */
@Service
public class AccountService extends AbstractService<Account, AccountRepository> {

    /**
     * The same repository is also held by the base class as `repository`.
     */
    private final AccountRepository accountRepository;

    public AccountService(AccountRepository accountRepository) {
        super(accountRepository);
        this.accountRepository = accountRepository;
    }

    /**
     * Find all accounts.
     *
     * @return list of all accounts
     */
    @Transactional(readOnly = true)
    public List<Account> findAll() {
        return accountRepository.findAll();
    }

    /**
     * Find an account by its UUID.
     *
     * @param uuid the UUID of the account to find
     * @return optional containing the account if found
     */
    @Transactional(readOnly = true)
    public Optional<Account> findByUuid(String uuid) {
        return accountRepository.findByUuid(uuid);
    }

    /**
     * Get account by creator user.
     *
     * @param user the user who created the account
     * @return a list of account created by the user
     */
    @Transactional(readOnly = true)
    public List<Account> findByCreatedBy(User user) {
        return accountRepository.findByCreatedBy(user);
    }

    @Transactional(readOnly = true)
    public List<Account> findByUser(User user) {
        return accountRepository.findByAccountUsers_User(user);
    }

    /**
     * Save (update) an existing account.
     *
     * @param account the account to update
     * @return the updated account
     */
    @Transactional
    public Account update(Account account) {
        // update and create both call save, which inserts or merges depending on the id. These
        // checks keep each method to its own case.
        if (account.getId() == null) {
            throw new IllegalArgumentException("Cannot update account without ID");
        }
        return accountRepository.save(account);
    }

    /**
     * Save (create) a new account.
     *
     * @param account the account to create
     * @return the created account with generated ID
     */
    @Transactional
    public Account create(Account account) {
        if (account.getId() != null) {
            throw new IllegalArgumentException("Cannot create account with existing ID");
        }
        return accountRepository.save(account);
    }

    /**
     * Check if an account exists by its ID.
     *
     * @param id the account ID
     * @return true if the account exists
     */
    @Transactional(readOnly = true)
    public boolean exists(Long id) {
        return accountRepository.existsById(id);
    }

    @Transactional(readOnly = true)
    public long countAll() {
        // Returns the full long, unlike the int-narrowing count() in the base class.
        return accountRepository.count();
    }

    public Page<Account> getAccounts(String filter, Pageable pageRequest) {
        // A null or empty filter returns all accounts, page by page.
        if (StringUtils.isEmpty(filter)) {
            return accountRepository.findAll(pageRequest);
        } else {
            // The filter is wrapped as "%" + filter + "%", so "ac" matches any name containing
            // "ac". Any % or _ typed into the filter also act as wildcards.
            return accountRepository.findByNameLikeIgnoreCase("%" +filter+ "%" , pageRequest);
        }
    }

}
