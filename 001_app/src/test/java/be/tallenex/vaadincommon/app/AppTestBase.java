package be.tallenex.vaadincommon.app;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The program's own Spring context against the local MariaDB (database vaadincommon_test001, or
 * $TEST_DB), with a GreenMail SMTP server on port 3025 (or $SMTP_TEST_PORT) in place of the mail server
 * and the stand-ins of stubs/servers (StandIns) in place of the payment provider, VIES and the
 * distance matrix.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class AppTestBase implements SharedTestContext {

    @RegisterExtension
    protected static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(
            Integer.parseInt(System.getenv().getOrDefault("SMTP_TEST_PORT", "3025")), null, ServerSetup.PROTOCOL_SMTP));
}
