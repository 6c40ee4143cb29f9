package be.tallenex.vaadincommon.app.address;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.services.address.DistanceResult;
import be.tallenex.vaadincommon.core.services.address.DistanceService;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DistanceService asks the distance matrix (the stand-in: great-circle distance, 60 km/h)
 * and answers its distance and duration; a place the matrix can't find gives no result.
 */
class DistanceServiceTest extends AppTestBase {

    @Autowired
    DistanceService distanceService;

    @Test
    void answersTheMatrixDistanceAndDuration() throws Exception {
        // Brussels to Antwerp: 41,196 m as the crow flies, 2,472 s at 60 km/h
        DistanceResult result = distanceService.calculateDistance(50.8503, 4.3517, 51.2194, 4.4025).get(10, TimeUnit.SECONDS);

        assertThat(result.getDistanceMeters()).isEqualTo(41_196);
        assertThat(result.getDistanceKilometers()).isEqualTo(41.196);
        assertThat(result.getDistanceText()).isEqualTo("41.2 km");
        assertThat(result.getDurationSeconds()).isEqualTo(2_472);
        // Addresses are sent as written, commas and spaces included.
        assertThat(distanceService.calculateDistance("50.8503, 4.3517", "51.2194, 4.4025").get(10, TimeUnit.SECONDS)
                .getDistanceMeters()).isEqualTo(41_196);
        assertThat(distanceService.calculateDistance("Nowhere", "Elsewhere").get(10, TimeUnit.SECONDS)).isNull();
    }
}
