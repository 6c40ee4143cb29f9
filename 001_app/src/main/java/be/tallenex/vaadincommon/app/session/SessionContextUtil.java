/*
 * Static helpers on a session context: one reads the authenticated user and throws if absent, one
 * casts the content to SessionContextContentImpl.
 */
package be.tallenex.vaadincommon.app.session;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.session.SessionContext;

public class SessionContextUtil {

	public static User getUser(SessionContext sessionContext) {
		return sessionContext.getAuthenticatedUser().get().orElseThrow();
	}
	
	public static SessionContextContentImpl getSessionContextContent(SessionContext sessionContext) {
		// Throws ClassCastException if the content was not built by this app's factory.
		return (SessionContextContentImpl) sessionContext.getContent();
	}
}
