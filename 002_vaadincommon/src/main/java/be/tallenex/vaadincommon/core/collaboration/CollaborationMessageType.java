package be.tallenex.vaadincommon.core.collaboration;

/**
 * The broadcaster branches only on PRESENCE_JOIN, PRESENCE_LEAVE and HEARTBEAT. CHANGE and EDITING
 * are just delivered, after refreshing the sender's presence.
 */
public enum CollaborationMessageType {
	/** A content change; the payload's meaning is owned by the consuming view. */
	CHANGE,
	/** A contributor entered the topic, or an echo of an existing contributor for a newcomer. */
	PRESENCE_JOIN,
	/** A contributor left the topic (explicit leave, detached UI, or missed heartbeat). */
	PRESENCE_LEAVE,
	/**
	 * A contributor's current work focus within the topic (e.g. an open inline editor).
	 * The payload is a view-owned focus key.
	 */
	EDITING,
	/**
	 * Liveness beacon. Routed through the transport like any other message so it reaches every
	 * node. The broadcaster restores or refreshes the sender in the roster and never delivers it
	 * to a UI.
	 */
	HEARTBEAT
}
