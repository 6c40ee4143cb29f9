/*
 * Carries collaboration messages between application instances over one shared PostgreSQL channel.
 * Publish serializes a message to JSON and sends it as the notification payload, while a
 * background listen thread deserializes each received payload and passes it to the handler set
 * most recently. Messages that arrive before a handler is set are dropped. Because the listener
 * uses its own session on the same channel, an instance also receives the notifications it
 * publishes itself.
 */
package be.tallenex.vaadincommon.core.collaboration;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * {@link CollaborationTransport} backed by PostgreSQL LISTEN/NOTIFY. Activated by
 * {@code vaadincommon.collaboration.transport=postgres}.
 *
 * <p>Outbound: this class's {@link #publish(CollaborationMessage)} issues {@code SELECT pg_notify(channel,
 * payload)} on a pooled JDBC connection. Inbound: a dedicated daemon thread holds
 * {@code LISTEN channel} on its own connection and dispatches notifications to the registered
 * handler.</p>
 *
 * <p>Reconnect: if the listen loop hits an error it logs, sleeps for
 * {@value #RECONNECT_BACKOFF_MS} ms, and retries. The thread only stops on @PreDestroy.</p>
 */
@Component
@ConditionalOnProperty(name = "vaadincommon.collaboration.transport", havingValue = "postgres")
public class PostgresNotifyCollaborationTransport implements CollaborationTransport {

    static final String CHANNEL = "vc_collaboration";

    /**
     * Bounds each notification wait, so once stop clears running the loop notices within about ten
     * seconds.
     */
    private static final long POLL_TIMEOUT_MS = 10_000L;
    private static final long RECONNECT_BACKOFF_MS = 2000L;

    private static final Logger log = LoggerFactory.getLogger(PostgresNotifyCollaborationTransport.class);

    private final DataSource dataSource;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Volatile because the handler and the running flag are written by caller threads and read by
     * the listen thread.
     */
    private volatile Consumer<CollaborationMessage> inboundHandler;
    private volatile boolean running;
    private Thread listenThread;

    public PostgresNotifyCollaborationTransport(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void setInboundHandler(Consumer<CollaborationMessage> handler) {
        this.inboundHandler = handler;
    }

    @Override
    public void publish(CollaborationMessage message) {
        try {
            // Serialization and database errors are both caught below and only logged, so publish
            // never throws and a failed message is lost.
            String json = objectMapper.writeValueAsString(message);
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement ps = conn.prepareStatement("SELECT pg_notify(?, ?)")) {
                ps.setString(1, CHANNEL);
                ps.setString(2, json);
                ps.execute();
            }
        } catch (Exception e) {
            log.error("Failed to publish collaboration message via pg_notify", e);
        }
    }

    @EventListener(ApplicationReadyEvent.class)
    public synchronized void start() {
        // The synchronized check means a repeated ready event cannot start a second listen thread.
        if (running) return;
        running = true;
        listenThread = new Thread(this::listenLoop, "vc-collaboration-listen");
        listenThread.setDaemon(true);
        listenThread.start();
        log.info("Started PostgreSQL LISTEN loop on channel '{}'", CHANNEL);
    }

    @PreDestroy
    public synchronized void stop() {
        running = false;
        // The interrupt mainly cuts short a reconnect backoff sleep.
        if (listenThread != null) listenThread.interrupt();
    }

    private void listenLoop() {
        while (running) {
            try (Connection conn = dataSource.getConnection()) {
                // LISTEN takes effect only when its transaction commits, and notifications are
                // delivered between transactions, so autocommit is required here.
                conn.setAutoCommit(true);
                try (Statement st = conn.createStatement()) {
                    // LISTEN cannot take a bind parameter, so the constant channel name is
                    // concatenated into the statement.
                    st.execute("LISTEN " + CHANNEL);
                }
                // Unwrapping reaches the driver connection beneath any pool wrapper, since
                // getNotifications is driver-specific.
                PGConnection pg = conn.unwrap(PGConnection.class);
                while (running && !conn.isClosed()) {
                    PGNotification[] notifications = pg.getNotifications(Math.toIntExact(POLL_TIMEOUT_MS));
                    if (notifications != null) {
                        for (PGNotification notification : notifications)
                            handleNotification(notification.getParameter());
                    }
                }
            } catch (Exception e) {
                // An exception after stop is the expected way out of a closing connection, so the
                // loop exits without a warning.
                if (!running) break;
                log.warn("PostgreSQL LISTEN connection lost, reconnecting in {}ms", RECONNECT_BACKOFF_MS, e);
                // After the pause the outer loop opens a new connection and issues LISTEN again;
                // notifications sent while disconnected are not received.
                sleepQuietly(RECONNECT_BACKOFF_MS);
            }
        }
        log.info("Stopped PostgreSQL LISTEN loop");
    }

    private void handleNotification(String payload) {
        Consumer<CollaborationMessage> handler = inboundHandler;
        if (handler == null || payload == null || payload.isBlank()) return;
        try {
            CollaborationMessage msg = objectMapper.readValue(payload, CollaborationMessage.class);
            handler.accept(msg);
        } catch (Exception e) {
            // Catching here keeps one malformed payload or failing handler from dropping the
            // listen connection.
            log.error("Failed to handle collaboration notification: {}", payload, e);
        }
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag; the outer loop then checks running and exits if stop
            // was called.
            Thread.currentThread().interrupt();
        }
    }
}
