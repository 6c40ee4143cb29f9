package be.tallenex.vaadincommon.app;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Points the program at the stand-ins (StandIns). Test bases take it by implementing this interface
 * rather than declaring their own method, so AppTestBase and the browserless bases (which extend
 * SpringBrowserlessTest) keep one Spring context: the context key holds the property-source methods.
 */
public interface StandInProperties {

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        StandIns.register(registry);
    }
}
