/*
 * Stands in for address autocomplete when the property address.autocomplete.provider is "none" or
 * not set at all, because matchIfMissing makes this bean the default. Each search method hands
 * back an already-completed future holding an empty list, and getAddressDetails completes with
 * null. Callers can read isEnabled and the two supports flags, which all return false, to hide
 * autocomplete fields instead of issuing lookups that can never match.
 */
package be.tallenex.vaadincommon.core.services.address;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * No-Op implementation of HierarchicalAddressAutocompleteService.
 * Used when address autocomplete is disabled.
 */
@Service
@ConditionalOnProperty(name = "address.autocomplete.provider", havingValue = "none", matchIfMissing = true)
public class NoOpAddressAutocompleteService implements HierarchicalAddressAutocompleteService {

    @Override
    public CompletableFuture<List<AddressSuggestion>> searchAddresses(String query, String countryCode) {
        // The future is complete on return, so no thread or network call is involved, and the
        // empty list from Collections.emptyList cannot be added to.
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public CompletableFuture<AddressDetails> getAddressDetails(String placeId) {
        // Completes with null rather than an empty details object, so code joining this future
        // must null-check the result.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getProviderName() {
        return "none";
    }

    @Override
    public CompletableFuture<List<AddressSuggestion>> searchCountries(String query) {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public CompletableFuture<List<AddressSuggestion>> searchCities(String query, String countryCode) {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public CompletableFuture<List<AddressSuggestion>> searchStreets(String query, String countryCode, String city) {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public CompletableFuture<List<AddressSuggestion>> searchStreetNumbers(String query, String countryCode, String city, String street) {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public boolean supportsHierarchicalAutocomplete() {
        // Returning false tells callers that the country, city, street and number lookups give no
        // results here.
        return false;
    }

    @Override
    public boolean supportsStreetNumberAutocomplete() {
        return false;
    }
}
