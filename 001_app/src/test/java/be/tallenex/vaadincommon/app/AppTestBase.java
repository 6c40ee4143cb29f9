package be.tallenex.vaadincommon.app;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The program's own Spring context against the local MariaDB (database vaadincommon_test001), with a
 * GreenMail SMTP server on port 3025 in place of the mail server.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class AppTestBase {

    @RegisterExtension
    protected static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);
}
