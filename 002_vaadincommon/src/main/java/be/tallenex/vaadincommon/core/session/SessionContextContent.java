/*
 * Marker type with no methods, so any implementing object can serve as session content.
 */
package be.tallenex.vaadincommon.core.session;

public interface SessionContextContent {
}
