package be.tallenex.vaadincommon.core.collaboration;

import com.vaadin.flow.component.UI;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Routes collaboration messages between UIs subscribed to the same {@link CollaborationTopic}.
 * <p>
 * Local delivery goes through the transport (not a direct local fanout) so every node sees the
 * message once via the inbound handler.
 * <p>
 * Liveness goes through the inbound path: every arriving message touches its sender's presence,
 * and heartbeats are transport-routed so every instance restores a participant that is unknown
 * to it. The sweep evicts participants whose UI vanished and contributors whose heartbeat missed
 * {@value #PRESENCE_TTL_MS}ms.
 *
 * @see CollaborationTransport
 * @see CollaborationConnection
 */
@Service
public class CollaborationBroadcaster {
	private static final Logger log = LoggerFactory.getLogger(CollaborationBroadcaster.class);

	/** Evict a contributor with no heartbeat for this long. */
	static final long PRESENCE_TTL_MS = 15_000;

	private static final long SWEEP_INTERVAL_MS = 5_000;

	private final CollaborationTransport transport;
	private final Map<CollaborationTopic, Map<String, LocalSubscription>> localSubscriptions = new ConcurrentHashMap<>();

	/** Contributor roster per topic, fed by the inbound stream. */
	private final Map<CollaborationTopic, Map<String, RosterEntry>> roster = new ConcurrentHashMap<>();

	private volatile boolean sweeping;
	private Thread sweepThread;

	public CollaborationBroadcaster(CollaborationTransport transport) {
		this.transport = transport;
		// Every message this node publishes comes back through onInbound, so registering here
		// comes before any subscribe can publish. With the local transport, a message published
		// while no handler is set is dropped.
		transport.setInboundHandler(this::onInbound);
	}

	@EventListener(ApplicationReadyEvent.class)
	public synchronized void startSweeper() {
		// Repeated ready events do not start a second sweep thread.
		if (sweeping) {
			return;
		}
		sweeping = true;
		sweepThread = new Thread(this::sweepLoop, "vc-collaboration-presence-sweep");
		// As a daemon, the sweeper never keeps the JVM alive if stopSweeper is not reached.
		sweepThread.setDaemon(true);
		sweepThread.start();
	}

	@PreDestroy
	public synchronized void stopSweeper() {
		sweeping = false;

		if (sweepThread != null) {
			// Interrupting wakes the thread from its sleep, so it exits at once instead of after
			// up to 5,000 ms.
			sweepThread.interrupt();
		}
	}

	/**
	 * Subscribes a UI to a topic and announces the participant with a PRESENCE_JOIN. A missing
	 * participant id is generated. Unsubscribed automatically when the UI is found detached.
	 */
	public CollaborationConnection subscribe(CollaborationTopic topic, UI ui,
			CollaborationParticipant participant, Consumer<CollaborationMessage> callback) {
		// The caller's participant object is changed: a generated id is written back into it.
		String participantId = participant.getParticipantId() != null
				? participant.getParticipantId()
				: UUID.randomUUID().toString();
		participant.setParticipantId(participantId);

		LocalSubscription subscription = new LocalSubscription(topic, ui, participant, callback);
		// A second subscribe with the same participant id on the same topic replaces the earlier
		// subscription.
		localSubscriptions.compute(topic, (k, v) -> {
			Map<String, LocalSubscription> m = v != null ? v : new ConcurrentHashMap<>();
			m.put(participantId, subscription);
			return m;
		});
		// Adding the entry before publishing lets participants() include this participant at once.
		// The inbound JOIN then replaces it with an entry built from the message fields.
		roster.computeIfAbsent(topic, k -> new ConcurrentHashMap<>())
				.put(participantId, new RosterEntry(participant));
		// This is a non-echo JOIN, so nodes with other subscribers answer with echoes of their own
		// participants.
		transport.publish(presenceMessage(topic, participant, CollaborationMessageType.PRESENCE_JOIN, false));
		return new ConnectionImpl(topic, participant);
	}

	/** Broadcasts an arbitrary message to every subscriber of the message's topic (all nodes). */
	public void publish(CollaborationMessage message) {
		transport.publish(message);
	}

	private void unsubscribe(CollaborationTopic topic, String participantId) {
		Map<String, LocalSubscription> subs = localSubscriptions.get(topic);
		LocalSubscription removed = subs != null ? subs.remove(participantId) : null;

		// Empty topic maps are dropped so topics do not pile up after their last subscriber
		// leaves.
		if (subs != null && subs.isEmpty()) {
			localSubscriptions.computeIfPresent(topic, (k, v) -> v.isEmpty() ? null : v);
		}

		// Remove from the roster and emit LEAVE once.
		removeFromRoster(topic, participantId);

		// When this LEAVE arrives inbound, it calls removeFromRoster again, which finds nothing
		// and changes nothing.
		if (removed != null) {
			transport.publish(presenceMessage(topic, removed.participant, CollaborationMessageType.PRESENCE_LEAVE, false));
		}
	}

	private void publish(CollaborationTopic topic, CollaborationParticipant sender, CollaborationMessageType type, String payload) {
		CollaborationMessage message = CollaborationMessage.forTopic(topic, type);
		message.setSenderParticipantId(sender.getParticipantId());
		message.setSenderAccountUserId(sender.getAccountUserId());
		message.setSenderDisplayName(sender.getDisplayName());
		message.setPayload(payload);
		transport.publish(message);
	}

	/** Single ingress for everything from the transport. */
	private void onInbound(CollaborationMessage message) {
		CollaborationTopic topic = message.topic();

		// A heartbeat stops here: it never reaches UI callbacks and never triggers echoes.
		if (message.getType() == CollaborationMessageType.HEARTBEAT) {
			touchOrRestore(topic, message);
			return;
		}

		// Only an already-known sender is refreshed. A sender that is not yet known is added only
		// by a JOIN, in the next step.
		touch(topic, message.getSenderParticipantId());
		applyRosterChange(topic, message);
		// Subscribers receive the newcomer's JOIN before the echoes below are published. With the
		// local transport, those echoes arrive synchronously afterwards.
		deliverToLocalSubscribers(topic, message);
		echoPresenceForNewcomer(topic, message);
	}

	private void applyRosterChange(CollaborationTopic topic, CollaborationMessage message) {
		if (message.getType() == CollaborationMessageType.PRESENCE_JOIN) {
			// A repeated JOIN replaces the entry, resetting lastSeen and taking the sender fields
			// from the message.
			roster.computeIfAbsent(topic, k -> new ConcurrentHashMap<>())
					.put(message.getSenderParticipantId(), new RosterEntry(new CollaborationParticipant(
							message.getSenderParticipantId(),
							message.getSenderAccountUserId(),
							message.getSenderDisplayName())));
		} else if (message.getType() == CollaborationMessageType.PRESENCE_LEAVE) {
			removeFromRoster(topic, message.getSenderParticipantId());
		}
	}

	private void touch(CollaborationTopic topic, String participantId) {
		// A message with no sender id refreshes nothing.
		if (participantId == null) {
			return;
		}

		Map<String, RosterEntry> entries = roster.get(topic);
		RosterEntry entry = entries != null ? entries.get(participantId) : null;

		if (entry != null) {
			entry.lastSeen = System.currentTimeMillis();
		}
	}

	/** Heartbeat touches a known contributor; an unknown one is restored and announced locally. */
	private void touchOrRestore(CollaborationTopic topic, CollaborationMessage message) {
		String participantId = message.getSenderParticipantId();

		if (participantId == null) {
			return;
		}

		Map<String, RosterEntry> entries = roster.get(topic);

		// An unknown sender here was either evicted after a missed TTL or joined before this node
		// held it.
		RosterEntry known = entries != null ? entries.get(participantId) : null;
		if (known != null) {
			known.lastSeen = System.currentTimeMillis();
			return;
		}

		CollaborationParticipant participant = new CollaborationParticipant(participantId,
				message.getSenderAccountUserId(), message.getSenderDisplayName());
		roster.computeIfAbsent(topic, k -> new ConcurrentHashMap<>()).put(participantId, new RosterEntry(participant));
		// The restored JOIN is delivered locally, not published, because every node that receives
		// the heartbeat restores the sender on its own. Publishing it would multiply JOINs.
		deliverToLocalSubscribers(topic, presenceMessage(topic, participant, CollaborationMessageType.PRESENCE_JOIN, true));
	}

	private void removeFromRoster(CollaborationTopic topic, String participantId) {
		Map<String, RosterEntry> entries = roster.get(topic);

		if (entries != null) {
			entries.remove(participantId);

			if (entries.isEmpty()) {
				roster.remove(topic);
			}
		}
	}

	private void deliverToLocalSubscribers(CollaborationTopic topic, CollaborationMessage message) {
		Map<String, LocalSubscription> subs = localSubscriptions.get(topic);

		if (subs == null) {
			return;
		}

		// The loop works on a copy because unsubscribe below removes entries from subs while the
		// loop runs.
		for (LocalSubscription sub : new ArrayList<>(subs.values())) {
			UI ui = sub.ui;

			// Vaadin's UI.access fails on a UI without a session, so such a UI goes to the else
			// branch instead.
			if (ui.isAttached() && ui.getSession() != null) {
				// Run the callback within the UI's session lock.
				ui.access(() -> {
					try {
						// The exception is logged here so it does not leave the command queued on
						// the UI's session.
						sub.callback.accept(message);
					} catch (Exception e) {
						log.error("Error delivering collaboration message to UI {}", ui.getUIId(), e);
					}
				});
			} else {
				// Detached or destroyed: free the subscription.
				unsubscribe(topic, sub.participant.getParticipantId());
			}
		}
	}

	/**
	 * When a participant that is not subscribed on this node joins, republish every local
	 * subscriber's PRESENCE_JOIN as an echo so the newcomer learns about them. Echoes are never
	 * re-echoed.
	 */
	private void echoPresenceForNewcomer(CollaborationTopic topic, CollaborationMessage message) {
		if (message.getType() != CollaborationMessageType.PRESENCE_JOIN || message.isEcho()) {
			return;
		}

		Map<String, LocalSubscription> subs = localSubscriptions.get(topic);

		if (subs == null || subs.isEmpty()) {
			return;
		}

		// A JOIN from a participant subscribed on this node is its own announcement, so it draws
		// no echoes.
		boolean fromRemote = !subs.containsKey(message.getSenderParticipantId());

		if (!fromRemote) {
			return;
		}

		for (LocalSubscription sub : new ArrayList<>(subs.values())) {
			// The echo flag makes receiving nodes return early at the check above, so two nodes
			// never answer each other endlessly.
			transport.publish(presenceMessage(topic, sub.participant, CollaborationMessageType.PRESENCE_JOIN, true));
		}
	}

	private void sweepLoop() {
		while (sweeping) {
			try {
				sweepOnce();
			} catch (Exception e) {
				// A failed pass is logged and the loop continues, so one error does not end
				// sweeping.
				log.debug("Collaboration presence sweep failed", e);
			}

			try {
				Thread.sleep(SWEEP_INTERVAL_MS);
			} catch (InterruptedException ie) {
				// The interrupt flag is restored before the thread ends.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Evicts local subscriptions whose UI is gone and contributors whose heartbeat missed the TTL. */
	private void sweepOnce() {
		// A local UI that disappeared without removing its connection is evicted here
		// (same path as an explicit leave).
		for (Map.Entry<CollaborationTopic, Map<String, LocalSubscription>> topicSubs : localSubscriptions.entrySet()) {
			// The loop works on a copy because unsubscribe removes from this map and may drop the
			// topic entry.
			for (LocalSubscription sub : new ArrayList<>(topicSubs.getValue().values())) {
				UI ui = sub.ui;

				if (!ui.isAttached() || ui.getSession() == null) {
					unsubscribe(topicSubs.getKey(), sub.participant.getParticipantId());
				}
			}
		}

		// Drop contributors whose heartbeat missed the TTL and announce it to local subscribers.
		long now = System.currentTimeMillis();

		for (Map.Entry<CollaborationTopic, Map<String, RosterEntry>> topicRoster : roster.entrySet()) {
			CollaborationTopic topic = topicRoster.getKey();

			for (RosterEntry entry : new ArrayList<>(topicRoster.getValue().values())) {
				// Example: last seen at 0 and swept at 20,000 gives 20,000 > 15,000, so the
				// contributor is evicted. With a 5,000 ms sweep interval, eviction lands 15 to 20
				// s after the last touch. Heartbeats must come more often than that.
				if (now - entry.lastSeen > PRESENCE_TTL_MS) {
					removeFromRoster(topic, entry.participant.getParticipantId());
					// Each node times out on its own, so the LEAVE goes only to local UIs. A
					// still-attached local subscription stays, and its next heartbeat restores it.
					deliverToLocalSubscribers(topic, presenceMessage(topic, entry.participant,
							CollaborationMessageType.PRESENCE_LEAVE, false));
				}
			}
		}
	}

	private CollaborationMessage presenceMessage(CollaborationTopic topic, CollaborationParticipant participant,
			CollaborationMessageType type, boolean echo) {
		CollaborationMessage message = CollaborationMessage.forTopic(topic, type);
		message.setSenderParticipantId(participant.getParticipantId());
		message.setSenderAccountUserId(participant.getAccountUserId());
		message.setSenderDisplayName(participant.getDisplayName());
		message.setEcho(echo);
		return message;
	}

	/**
	 * Returns a new list, so later roster changes do not affect the caller. An unknown topic gives
	 * an empty immutable list.
	 */
	private List<CollaborationParticipant> participants(CollaborationTopic topic) {
		Map<String, RosterEntry> entries = roster.get(topic);

		if (entries == null) {
			return List.of();
		}

		List<CollaborationParticipant> result = new ArrayList<>(entries.size());

		for (RosterEntry entry : entries.values()) {
			result.add(entry.participant);
		}

		return result;
	}

	private static final class RosterEntry {
		private final CollaborationParticipant participant;
		/**
		 * Inbound threads write this field and the sweep thread reads it.
		 */
		private volatile long lastSeen;

		private RosterEntry(CollaborationParticipant participant) {
			this.participant = participant;
			this.lastSeen = System.currentTimeMillis();
		}
	}

	private static final class LocalSubscription {
		private final CollaborationTopic topic;
		private final UI ui;
		private final CollaborationParticipant participant;
		private final Consumer<CollaborationMessage> callback;

		private LocalSubscription(CollaborationTopic topic, UI ui, CollaborationParticipant participant,
				Consumer<CollaborationMessage> callback) {
			this.topic = topic;
			this.ui = ui;
			this.participant = participant;
			this.callback = callback;
		}
	}

	private final class ConnectionImpl implements CollaborationConnection {
		private final CollaborationTopic topic;
		private final CollaborationParticipant participant;
		private boolean closed;

		private ConnectionImpl(CollaborationTopic topic, CollaborationParticipant participant) {
			this.topic = topic;
			this.participant = participant;
		}

		@Override
		public String participantId() {
			return participant.getParticipantId();
		}

		@Override
		public void send(CollaborationMessageType type, String payload) {
			CollaborationBroadcaster.this.publish(topic, participant, type, payload);
		}

		@Override
		public void heartbeat() {
			CollaborationBroadcaster.this.publish(topic, participant, CollaborationMessageType.HEARTBEAT, null);
		}

		@Override
		public List<CollaborationParticipant> participants() {
			return CollaborationBroadcaster.this.participants(topic);
		}

		@Override
		public void remove() {
			// A second remove() does nothing.
			if (closed) {
				return;
			}

			closed = true;
			CollaborationBroadcaster.this.unsubscribe(topic, participant.getParticipantId());
		}
	}
}
