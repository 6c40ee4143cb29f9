/*
 * Creates a new, empty SessionContextContent on each call and ignores the session context passed
 * in.
 */
package be.tallenex.vaadincommon.core.session;

public class DefaultSessionContextContentFactory implements SessionContextContentFactory {

    @Override
    public SessionContextContent createSessionContextContent(SessionContext sessionContext) {
        return new SessionContextContent() {};
    }

}
