package be.tallenex.vaadincommon.core.collaboration;

import com.vaadin.flow.shared.Registration;

import java.util.List;

/**
 * A single UI's live collaboration connection on a topic. Implements {@link Registration}
 * so that {@link #remove()} unsubscribes the participant and publishes its LEAVE.
 */
public interface CollaborationConnection extends Registration {
	/** This participant's id, assigned at subscribe(). */
	String participantId();

	/** Publishes a message of the given type with the payload to the topic (every node). */
	void send(CollaborationMessageType type, String payload);

	/** Transport-routed heartbeat refreshing this participant on every node. */
	void heartbeat();

	/** Current contributor snapshot from the broadcaster's roster, this participant included. */
	List<CollaborationParticipant> participants();
}
