/*
 * Drives the program's CollaborationBroadcaster bean, with its local transport, from a browserless
 * UI that has no signed-in member. Before each test Alice subscribes to a fresh topic and her
 * callback gathers the messages she receives. Deliveries are queued on the UI, so each test calls
 * MockVaadin.runUIQueue() before checking them. The last test checks CollaborationPresenceBar on
 * its own, without the broadcaster.
 */
package be.tallenex.vaadincommon.app.collaboration;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.BrowserlessAppTestBase;
import be.tallenex.vaadincommon.core.collaboration.CollaborationBroadcaster;
import be.tallenex.vaadincommon.core.collaboration.CollaborationConnection;
import be.tallenex.vaadincommon.core.collaboration.CollaborationMessage;
import be.tallenex.vaadincommon.core.collaboration.CollaborationMessageType;
import be.tallenex.vaadincommon.core.collaboration.CollaborationParticipant;
import be.tallenex.vaadincommon.core.collaboration.CollaborationPresenceBar;
import be.tallenex.vaadincommon.core.collaboration.CollaborationTopic;
import be.tallenex.vaadincommon.core.collaboration.CollaborationTransport;
import be.tallenex.vaadincommon.core.collaboration.LocalCollaborationTransport;
import be.tallenex.vaadincommon.core.data.Role;

import com.vaadin.browserless.internal.MockVaadin;
import com.vaadin.flow.component.UI;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The program's collaboration broadcaster over its default transport (local): presence and
 * messages between subscribers of a topic, heartbeats, subscribers whose UI is gone, the presence bar.
 */
class CollaborationBroadcasterTest extends BrowserlessAppTestBase {

    @Autowired
    CollaborationBroadcaster broadcaster;
    @Autowired
    CollaborationTransport transport;

    /**
     * A new topic name per test keeps subscribers left from earlier tests out of this test's
     * presence lists.
     */
    CollaborationTopic topic;
    /**
     * A concurrent list, because deliveries may be added from another thread while the test reads
     * them.
     */
    final List<CollaborationMessage> atAlice = new CopyOnWriteArrayList<>();
    CollaborationConnection alice;

    /**
     * No roles, so no member is registered and the UI stays anonymous.
     */
    @Override
    protected Set<Role> roles() {
        return Set.of();
    }

    @BeforeEach
    void aliceJoins() {
        topic = CollaborationTopic.of(1L, "doc-" + UUID.randomUUID(), "scope");
        // The participant id is passed as null; the connection gets its own id, which the tests
        // read through participantId().
        alice = broadcaster.subscribe(topic, UI.getCurrent(), new CollaborationParticipant(null, 1L, "Alice"), atAlice::add);
    }

    @Test
    void presenceAndMessagesReachTheTopicsSubscribers() {
        assertThat(transport).isInstanceOf(LocalCollaborationTransport.class);
        List<CollaborationMessage> atBob = new CopyOnWriteArrayList<>(), elsewhere = new CopyOnWriteArrayList<>();
        CollaborationConnection bob = broadcaster.subscribe(topic, UI.getCurrent(), new CollaborationParticipant(null, 2L, "Bob"), atBob::add);
        // Same user and topic name but a different third argument, so Carol is on a separate topic
        // and must not receive Bob's message.
        broadcaster.subscribe(CollaborationTopic.of(1L, topic.getName(), "other"), UI.getCurrent(),
                new CollaborationParticipant(null, 3L, "Carol"), elsewhere::add);
        // A subscriber's participant list includes itself.
        assertThat(alice.participants()).extracting(CollaborationParticipant::getDisplayName).containsExactlyInAnyOrder("Alice", "Bob");

        bob.send(CollaborationMessageType.CHANGE, "v1");
        // Runs the deliveries queued on the UI, so the callbacks fire before the assertions.
        MockVaadin.runUIQueue();
        assertThat(atAlice).anySatisfy(m -> {
            assertThat(m.getType()).isEqualTo(CollaborationMessageType.CHANGE);
            assertThat(m.getPayload()).isEqualTo("v1");
            assertThat(m.getSenderParticipantId()).isEqualTo(bob.participantId());
        });
        // The sender receives its own message as well.
        assertThat(atBob).extracting(CollaborationMessage::getPayload).contains("v1");
        assertThat(elsewhere).extracting(CollaborationMessage::getPayload).doesNotContain("v1");

        bob.remove();
        MockVaadin.runUIQueue();
        // After Bob leaves, the last message Alice received is his leave, and her list holds only
        // herself.
        assertThat(atAlice.getLast().getType()).isEqualTo(CollaborationMessageType.PRESENCE_LEAVE);
        assertThat(alice.participants()).extracting(CollaborationParticipant::getParticipantId).containsExactly(alice.participantId());
    }

    @Test
    void aHeartbeatRestoresAnUnknownContributorOnceAndReachesNoCallback() {
        // A heartbeat from a participant id the broadcaster has never seen.
        CollaborationMessage heartbeat = CollaborationMessage.forTopic(topic, CollaborationMessageType.HEARTBEAT);
        heartbeat.setSenderParticipantId("dave-" + UUID.randomUUID());
        heartbeat.setSenderDisplayName("Dave");
        broadcaster.publish(heartbeat);
        // Sent twice, to show that a second heartbeat does not announce the same participant
        // again.
        broadcaster.publish(heartbeat);
        MockVaadin.runUIQueue();

        List<CollaborationMessage> aboutDave = atAlice.stream()
                .filter(m -> heartbeat.getSenderParticipantId().equals(m.getSenderParticipantId())).toList();
        // The heartbeat itself never reaches the callback; Alice gets a single join for Dave,
        // marked as an echo.
        assertThat(aboutDave).singleElement().satisfies(m -> {
            assertThat(m.getType()).isEqualTo(CollaborationMessageType.PRESENCE_JOIN);
            assertThat(m.isEcho()).isTrue();
        });
        assertThat(alice.participants()).extracting(CollaborationParticipant::getDisplayName).containsExactlyInAnyOrder("Alice", "Dave");
    }

    @Test
    void aSubscriberWhoseUiHasNoSessionIsDroppedAndAnnouncedAsLeaving() {
        // A UI made with new UI() has no session, so the broadcaster drops Erin and Alice hears
        // her join and then her leave.
        CollaborationConnection erin = broadcaster.subscribe(topic, new UI(), new CollaborationParticipant(null, 5L, "Erin"), m -> { });
        MockVaadin.runUIQueue();

        assertThat(atAlice).filteredOn(m -> erin.participantId().equals(m.getSenderParticipantId()))
                .extracting(CollaborationMessage::getType)
                .containsExactlyInAnyOrder(CollaborationMessageType.PRESENCE_JOIN, CollaborationMessageType.PRESENCE_LEAVE);
        assertThat(alice.participants()).extracting(CollaborationParticipant::getDisplayName).containsExactly("Alice");
    }

    @Test
    void presenceBarShowsEveryOtherUserOnce() {
        // The current user (id 1) is left out, Bob's two entries with the same user id show once
        // under the first name, and the entry with a null user id is not shown.
        CollaborationPresenceBar bar = new CollaborationPresenceBar();
        bar.setParticipants(List.of(new CollaborationParticipant("a", 1L, "Alice"), new CollaborationParticipant("b1", 2L, "Bob"),
                new CollaborationParticipant("b2", 2L, "Bob (2)"), new CollaborationParticipant("x", null, "Nobody")), 1L);
        assertThat(bar.getItems()).extracting(i -> i.getName()).containsExactly("Bob");
        assertThat(bar.isVisible()).isTrue();

        bar.setParticipants(List.of(new CollaborationParticipant("a", 1L, "Alice")), 1L);
        assertThat(bar.getItems()).isEmpty();
        // With no one else present the bar hides itself.
        assertThat(bar.isVisible()).isFalse();
    }
}
