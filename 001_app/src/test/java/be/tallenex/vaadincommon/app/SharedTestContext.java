package be.tallenex.vaadincommon.app;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;

/**
 * What every test base of the program shares. Test bases take it by implementing this interface
 * rather than declaring their own members, so AppTestBase and the browserless bases (which extend
 * SpringBrowserlessTest) keep one Spring context.
 */
public interface SharedTestContext {

    /**
     * Each Spring context sets the static SecurityContextHolder to its own strategy bean when it
     * starts, so after another context (another test base) started, the holder that the program's
     * code reads is no longer the one its security filters write. Put this context's back. The
     * stand-ins that the test settings point at are started here too, once.
     */
    @BeforeEach
    default void useThisContextsSecurityContextHolder(@Autowired SecurityContextHolderStrategy strategy) {
        SecurityContextHolder.setContextHolderStrategy(strategy);
        StandIns.start();
    }
}
