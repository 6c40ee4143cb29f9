/*
 * Runs the two-node test over MysqlCollaborationTransport on the program's own data source.
 */
package be.tallenex.vaadincommon.app.collaboration;

import be.tallenex.vaadincommon.core.collaboration.CollaborationTransport;
import be.tallenex.vaadincommon.core.collaboration.MysqlCollaborationTransport;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

/** The broadcaster over the mysql transport (004_core), on the program's MariaDB. */
class MysqlCollaborationTransportTest extends TwoNodeCollaborationTestBase {

    @Autowired
    DataSource dataSource;

    @Override
    protected CollaborationTransport startTransport() {
        // Each node gets its own transport; it is started before it is returned, as the base class
        // requires.
        MysqlCollaborationTransport transport = new MysqlCollaborationTransport(dataSource);
        transport.start();
        return transport;
    }

    /**
     * The base class calls this for each transport after the test.
     */
    @Override
    protected void stopTransport(CollaborationTransport transport) {
        ((MysqlCollaborationTransport) transport).stop();
    }
}
