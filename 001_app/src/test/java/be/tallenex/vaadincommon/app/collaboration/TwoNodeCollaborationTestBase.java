package be.tallenex.vaadincommon.app.collaboration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import be.tallenex.vaadincommon.app.BrowserlessAppTestBase;
import be.tallenex.vaadincommon.core.collaboration.CollaborationBroadcaster;
import be.tallenex.vaadincommon.core.collaboration.CollaborationConnection;
import be.tallenex.vaadincommon.core.collaboration.CollaborationMessage;
import be.tallenex.vaadincommon.core.collaboration.CollaborationMessageType;
import be.tallenex.vaadincommon.core.collaboration.CollaborationParticipant;
import be.tallenex.vaadincommon.core.collaboration.CollaborationTopic;
import be.tallenex.vaadincommon.core.collaboration.CollaborationTransport;
import be.tallenex.vaadincommon.core.data.Role;

import com.vaadin.browserless.internal.MockVaadin;
import com.vaadin.flow.component.UI;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Two nodes of the program, each a {@link CollaborationBroadcaster} on its own transport over one
 * database: a subscriber on one node learns of a subscriber on the other (its JOIN one way, an echo
 * the other way), gets its messages and its LEAVE.
 */
abstract class TwoNodeCollaborationTestBase extends BrowserlessAppTestBase {

    private final List<CollaborationTransport> transports = new CopyOnWriteArrayList<>();

    /** A new, started transport of the kind under test. */
    protected abstract CollaborationTransport startTransport();

    protected abstract void stopTransport(CollaborationTransport transport);

    @Override
    protected Set<Role> roles() {
        return Set.of();
    }

    @AfterEach
    void stopTransports() {
        transports.forEach(this::stopTransport);
    }

    @Test
    void presenceAndMessagesCrossNodes() {
        CollaborationTransport a = startTransport(), b = startTransport();
        transports.addAll(List.of(a, b));
        awaitListening(a, b);
        CollaborationBroadcaster nodeA = new CollaborationBroadcaster(a), nodeB = new CollaborationBroadcaster(b);

        CollaborationTopic topic = CollaborationTopic.of(1L, "doc-" + UUID.randomUUID());
        List<CollaborationMessage> atAlice = new CopyOnWriteArrayList<>();
        CollaborationConnection alice = nodeA.subscribe(topic, UI.getCurrent(), new CollaborationParticipant(null, 1L, "Alice"), atAlice::add);
        CollaborationConnection bob = nodeB.subscribe(topic, UI.getCurrent(), new CollaborationParticipant(null, 2L, "Bob"), m -> { });
        until(() -> alice.participants().size() == 2 && bob.participants().size() == 2);

        bob.send(CollaborationMessageType.CHANGE, "v1");
        until(() -> atAlice.stream().anyMatch(m -> "v1".equals(m.getPayload()) && bob.participantId().equals(m.getSenderParticipantId())));

        bob.remove();
        until(() -> atAlice.getLast().getType() == CollaborationMessageType.PRESENCE_LEAVE);
        assertThat(alice.participants()).extracting(CollaborationParticipant::getDisplayName).containsExactly("Alice");
    }

    /** Publishes probes until both transports deliver, so neither misses what was sent before it listened. */
    private static void awaitListening(CollaborationTransport a, CollaborationTransport b) {
        List<CollaborationMessage> seenA = new CopyOnWriteArrayList<>(), seenB = new CopyOnWriteArrayList<>();
        a.setInboundHandler(seenA::add);
        b.setInboundHandler(seenB::add);
        CollaborationMessage probe = CollaborationMessage.forTopic(CollaborationTopic.of(0L, "probe"), CollaborationMessageType.HEARTBEAT);
        await().atMost(Duration.ofSeconds(30)).pollInterval(Duration.ofMillis(300)).until(() -> {
            a.publish(probe);
            return !seenA.isEmpty() && !seenB.isEmpty();
        });
    }

    /** Waits for the condition, running the UI's queued deliveries on this (the UI's) thread. */
    private static void until(java.util.concurrent.Callable<Boolean> condition) {
        await().atMost(Duration.ofSeconds(30)).pollInSameThread().pollInterval(Duration.ofMillis(200)).until(() -> {
            MockVaadin.runUIQueue();
            return condition.call();
        });
    }
}
