/*
 * Builds the content object for a session from the given SessionContext.
 */
package be.tallenex.vaadincommon.session;

public interface SessionContextContentFactory {

	SessionContextContent createSessionContextContent(SessionContext sessionContext);
}
