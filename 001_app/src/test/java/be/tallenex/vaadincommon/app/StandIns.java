package be.tallenex.vaadincommon.app;

import be.tallenex.standin.DistanceMatrixStandIn;
import be.tallenex.standin.PaymentStandIn;
import be.tallenex.standin.VatCheckStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * The stand-ins of stubs/servers for the outside servers (payment provider, VIES, distance
 * matrix), started once per test JVM on free ports of 127.0.0.1; the settings that point the
 * program at them are registered by AppTestBase.
 */
public final class StandIns {

    public static final PaymentStandIn PAYMENT;
    public static final VatCheckStandIn VIES;
    public static final DistanceMatrixStandIn DISTANCE;

    static {
        try {
            PAYMENT = PaymentStandIn.start(0);
            VIES = VatCheckStandIn.start(0);
            DISTANCE = DistanceMatrixStandIn.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandIns() {
    }

    static void register(DynamicPropertyRegistry registry) {
        registry.add("payment.mollie.api.url", PAYMENT::apiUrl);
        registry.add("vat.vies-api-url", VIES::checkVatUrl);
        registry.add("address.distance.google.url", DISTANCE::matrixUrl);
    }
}
