package be.tallenex.vaadincommon.app;

import be.tallenex.standin.DistanceMatrixStandIn;
import be.tallenex.standin.PaymentStandIn;
import be.tallenex.standin.VatCheckStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The stand-ins of stubs/servers for the outside servers (payment provider, VIES, distance
 * matrix), started once per test JVM on ports of 127.0.0.1 (18091-18093, or $STANDIN_*_PORT); the
 * settings in application-test.properties point the program at them, so every test class shares one
 * Spring context.
 */
public final class StandIns {

    public static final PaymentStandIn PAYMENT;
    public static final VatCheckStandIn VIES;
    public static final DistanceMatrixStandIn DISTANCE;

    static {
        try {
            PAYMENT = PaymentStandIn.start(port("STANDIN_PAYMENT_PORT", 18091));
            VIES = VatCheckStandIn.start(port("STANDIN_VIES_PORT", 18092));
            DISTANCE = DistanceMatrixStandIn.start(port("STANDIN_DISTANCE_PORT", 18093));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandIns() {
    }

    /** Starts them, once. */
    static void start() {
    }

    private static int port(String variable, int fallback) {
        return Integer.parseInt(System.getenv().getOrDefault(variable, String.valueOf(fallback)));
    }
}
