/*
 * Uses a shared MySQL table as a message channel. `publish` inserts each message as a JSON row,
 * and a daemon thread polls for rows with ids above a cursor, decodes them and passes each to the
 * inbound handler. Every instance reading the table, the publisher included, receives each new
 * row. `start` runs when the application is ready and `stop` at shutdown. The inbound handler and
 * cursor are volatile because other threads set or read them while the poll thread runs.
 */
package be.tallenex.vaadincommon.core.collaboration;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(
        name = "vaadincommon.collaboration.transport",
        havingValue = "mysql")

public class MysqlCollaborationTransport implements CollaborationTransport {

    static final String TABLE = "vc_collaboration_message";

    /**
     * With about one poll a second, a purge runs roughly every 30 seconds and deletes rows older
     * than 60 seconds.
     */
    private static final long POLL_INTERVAL_MS = 1000L;
    private static final long RECONNECT_BACKOFF_MS = 2000L;
    private static final int RETENTION_SECONDS = 60;
    private static final int PURGE_EVERY_N_CYCLES = 30;
    private static final int BATCH_LIMIT = 500;
    private static final Logger log = LoggerFactory.getLogger(MysqlCollaborationTransport.class);

    private final DataSource dataSource;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Set by the caller's thread and read on the poll thread.
     */
    private volatile Consumer<CollaborationMessage> inboundHandler;
    private volatile boolean running;
    /**
     * Id of the last row handed to `handlePayload`; only the poll thread writes it.
     */
    private volatile long lastSeenId;
    /**
     * Guarded by the synchronized `start` and `stop`.
     */
    private Thread pollThread;

    public MysqlCollaborationTransport(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void setInboundHandler(Consumer<CollaborationMessage> inboundHandler) {
        this.inboundHandler = inboundHandler;
    }

    @Override
    public void publish(CollaborationMessage message) {
        // Errors in serialisation or the insert are only logged, so callers never learn that a
        // publish failed.
        try {
            String json = objectMapper.writeValueAsString(message);
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                         "INSERT INTO " + TABLE + " (payload) VALUES (?)")) {
                statement.setString(1, json);
                statement.executeUpdate();
            }
        } catch (Exception e) {
            log.error("Failed to publish collaboration message to MySQL", e);
        }
    }

    @EventListener(ApplicationReadyEvent.class)
    public synchronized void start() {
        // A second ready event, or a repeated call, does not start a second thread.
        if (running) {
            return;
        }
        running = true;
        pollThread = new Thread(this::pollLoop, "vc-collaboration-mysql-poll");
        // A daemon thread does not keep the JVM alive if `stop` is never called.
        pollThread.setDaemon(true);
        pollThread.start();
        log.info("Started MySQL collaboration poll loop on table '{}'", TABLE);
    }

    @PreDestroy
    public synchronized void stop() {
        running = false;
        if (pollThread != null) {
            // The interrupt cuts short a pending sleep, so the loop sees `running` as false
            // without waiting out the interval.
            pollThread.interrupt();
        }
    }

    private void pollLoop() {
        boolean initialized = false;
        boolean cursorSet = false;
        // Counts only successful polls, so purges fall on cycles 30, 60, 90 and so on, and a
        // failed cycle never triggers one.
        int cycle = 0;
        while (running) {
            try {
                if (!initialized) {
                    ensureTable();
                    // Starting from the current maximum id skips every row already in the table.
                    // After a failure the cursor is kept, so rows inserted during the outage are
                    // still delivered.
                    if (!cursorSet) {
                        lastSeenId = currentMaxId();
                        cursorSet = true;
                    }
                    initialized = true;
                }
                poll();
                cycle++;
                if (cycle % PURGE_EVERY_N_CYCLES == 0) {
                    purgeOld();
                }
                sleepQuietly(POLL_INTERVAL_MS);
            } catch (Exception e) {
                // Exceptions raised during shutdown are dropped silently, and the loop then exits.
                if (running) {
                    log.warn("MySQL collaboration poll failed, retrying in {}ms", RECONNECT_BACKOFF_MS, e);
                    initialized = false; // Force re-init on next cycle
                    sleepQuietly(RECONNECT_BACKOFF_MS);
                }
            }
        }
        log.info("Stopped MySQL collaboration poll loop");
    }

    private void ensureTable() throws Exception {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // `IF NOT EXISTS` lets this run again after every failure. The millisecond
            // `created_at` column is what `purgeOld` compares against.
            statement.execute("CREATE TABLE IF NOT EXISTS " + TABLE
                    + " ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT,"
                    + "created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),"
                    + "payload TEXT NOT NULL,"
                    + "PRIMARY KEY (id)"
                    + ")");
        }
    }

    private long currentMaxId() throws Exception {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT COALESCE(MAX(id), 0) FROM " + TABLE)) {
            // `COALESCE` turns an empty table into 0, so the cursor starts below the first id.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    private void poll() throws Exception {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id, payload FROM " + TABLE + " WHERE id > ? ORDER BY id ASC LIMIT " + BATCH_LIMIT)) {
            statement.setLong(1, lastSeenId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    String payload = rs.getString(2);
                    // `handlePayload` swallows its own errors, so a bad or unhandled row is
                    // skipped and the cursor still moves past it.
                    handlePayload(payload);
                    // `Math.max` keeps the cursor from moving backwards.
                    lastSeenId = Math.max(lastSeenId, id);
                }
            }
        }
    }

    private void purgeOld() {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + TABLE + " WHERE created_at < DATE_SUB(NOW(3), INTERVAL ? SECOND)")) {
            statement.setInt(1, RETENTION_SECONDS);
            statement.executeUpdate();
        } catch (Exception e) {
            // A failed purge is logged at debug level and does not reset the poll loop.
            log.debug("Failed to purge old collaboration messages", e);
        }
    }

    private void handlePayload(String payload) {
        // Reading the field once makes the null check and the call use the same handler. Rows that
        // arrive while no handler is set are dropped.
        Consumer<CollaborationMessage> handler = inboundHandler;
        if (handler == null || payload == null || payload.isBlank()) {
            return;
        }
        try {
            CollaborationMessage message = objectMapper.readValue(payload, CollaborationMessage.class);
            handler.accept(message);
        } catch (Exception e) {
            log.error("Failed to handle collaboration message: {}", payload, e);
        }
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag, and the loop then rechecks `running`.
            Thread.currentThread().interrupt();
        }
    }
}
