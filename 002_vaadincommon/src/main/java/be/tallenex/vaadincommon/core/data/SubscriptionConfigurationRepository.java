/*
 * Spring Data derives these queries from the method names. An Optional result means more than one
 * active row makes the lookup throw instead of picking one.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public interface SubscriptionConfigurationRepository extends AbstractRepository<SubscriptionConfiguration> {
    
    Optional<SubscriptionConfiguration> findByActiveTrue();
    
    List<SubscriptionConfiguration> findAllByOrderByDisplayOrderAsc();
    
    long countByActiveTrue();
}
