package be.tallenex.vaadincommon.core.collaboration;

import java.util.function.Consumer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Default, single-node {@link CollaborationTransport}: hands every published message
 * synchronously to the inbound handler. Active when
 * {@code vaadincommon.collaboration.transport} is {@code local} or not set.
 */
@Component
@ConditionalOnProperty(name = "vaadincommon.collaboration.transport", havingValue = "local", matchIfMissing = true)
public class LocalCollaborationTransport implements CollaborationTransport {
	private volatile Consumer<CollaborationMessage> inboundHandler;

	@Override
	public void publish(CollaborationMessage message) {
		// Reading the field once keeps the null check and the call on the same handler.
		Consumer<CollaborationMessage> handler = inboundHandler;

		// Messages published before a handler is set are dropped.
		if (handler != null) {
			// Runs on the publishing thread, so a publish made inside the handler nests inside
			// this call.
			handler.accept(message);
		}
	}

	@Override
	public void setInboundHandler(Consumer<CollaborationMessage> handler) {
		this.inboundHandler = handler;
	}
}
