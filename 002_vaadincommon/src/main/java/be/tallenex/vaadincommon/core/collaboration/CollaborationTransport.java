package be.tallenex.vaadincommon.core.collaboration;

import java.util.function.Consumer;

/**
 * Pluggable delivery seam between {@link CollaborationBroadcaster} and the underlying messaging.
 * The broadcaster publishes every message through the transport and receives it back through the
 * inbound handler, so local subscribers see each message once.
 */
public interface CollaborationTransport {
	/** Delivers a message to every node, including this one. */
	void publish(CollaborationMessage message);

	/** Registers the single inbound callback that receives every delivered message. */
	void setInboundHandler(Consumer<CollaborationMessage> handler);
}
