package be.tallenex.vaadincommon.session;

/**
 * Marker interface for session context content
 * This can be used to place session content in the SessionContext, after this the content can be retrieved from any component
 *
 * Example: create an interface "ContractSessionContextContent" extending this one
 * 					pass an instance to SessionContext#initialize -> content is accessible via SessionContext#getContent in any component now
 *
 */
public interface SessionContextContent {
}
