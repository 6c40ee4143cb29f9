/*
 * Runs the two-node test over PostgresNotifyCollaborationTransport on an external PostgreSQL; the
 * class runs only when VC_POSTGRES_URL is set and not empty.
 */
package be.tallenex.vaadincommon.app.collaboration;

import be.tallenex.vaadincommon.core.collaboration.CollaborationTransport;
import be.tallenex.vaadincommon.core.collaboration.PostgresNotifyCollaborationTransport;

import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The broadcaster over the postgres transport (003_collaboration, LISTEN/NOTIFY), on the
 * PostgreSQL whose JDBC URL is in VC_POSTGRES_URL ({@code export VC_POSTGRES_URL=$(bash .ci/postgres)}).
 */
@EnabledIfEnvironmentVariable(named = "VC_POSTGRES_URL", matches = ".+")
class PostgresCollaborationTransportTest extends TwoNodeCollaborationTestBase {

    @Override
    protected CollaborationTransport startTransport() {
        // A new data source per node, so the two transports use separate connections to the same
        // database.
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(System.getenv("VC_POSTGRES_URL"));
        PostgresNotifyCollaborationTransport transport = new PostgresNotifyCollaborationTransport(dataSource);
        transport.start();
        return transport;
    }

    /**
     * The base class calls this after each test for both transports it started.
     */
    @Override
    protected void stopTransport(CollaborationTransport transport) {
        ((PostgresNotifyCollaborationTransport) transport).stop();
    }
}
