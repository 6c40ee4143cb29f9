/*
 * Looks up the account for the current session. It returns null when there is no session context,
 * when the context has no account id, or when no account with that id exists.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.session.SessionContext;

import org.springframework.stereotype.Service;

@Service
public class SessionService {

    private final AccountService accountService;

    public SessionService(AccountService accountService) {
        this.accountService = accountService;
    }

    public Account getCurrentSessionAccount() {
        SessionContext sessionContext = SessionContext.sessionContext();
        if (sessionContext == null) {
            return null;
        }

        if (sessionContext.getAccountId() == null) {
            return null;
        }

        return accountService.getById(sessionContext.getAccountId()).orElse(null);
    }
}
