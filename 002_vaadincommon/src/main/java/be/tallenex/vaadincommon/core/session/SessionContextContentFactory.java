/*
 * Strategy for building the content object tied to a given session context.
 */
package be.tallenex.vaadincommon.core.session;

public interface SessionContextContentFactory {

    SessionContextContent createSessionContextContent(SessionContext sessionContext);

}
