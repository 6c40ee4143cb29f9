/*
 * App-specific per-session content; it declares no state of its own.
 */
package be.tallenex.vaadincommon.app.session;

import be.tallenex.vaadincommon.core.session.SessionContextContent;

public class SessionContextContentImpl implements SessionContextContent {

}
