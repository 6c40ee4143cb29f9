/*
 * Spring component that the core session layer uses to build per-session content; each call
 * returns a new, empty SessionContextContentImpl after looking up the session's authenticated
 * user, which throws when no user is present.
 */
package be.tallenex.vaadincommon.app.session;

import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.session.SessionContextContent;
import be.tallenex.vaadincommon.core.session.SessionContextContentFactory;

import org.springframework.stereotype.Component;

@Component
public class SessionContextContentFactoryImpl implements SessionContextContentFactory {

	public SessionContextContentFactoryImpl() {
	}

	@Override
	public SessionContextContent createSessionContextContent(SessionContext sessionContext) {
		SessionContextContentImpl sessionContextContent = new SessionContextContentImpl();
		
		SessionContextUtil.getUser(sessionContext);

		return sessionContextContent;
	}

}
