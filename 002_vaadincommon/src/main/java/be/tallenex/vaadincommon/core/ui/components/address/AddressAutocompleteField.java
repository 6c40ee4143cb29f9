package be.tallenex.vaadincommon.core.ui.components.address;

import be.tallenex.vaadincommon.core.services.address.AddressAutocompleteService;
import be.tallenex.vaadincommon.core.services.address.AddressDetails;
import be.tallenex.vaadincommon.core.services.address.AddressSuggestion;
import be.tallenex.vaadincommon.core.util.ElementUtil;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.data.provider.DataProvider;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Address autocomplete field.
 * Extends ComboBox to provide autocomplete functionality for address entry.
 * Supports both an autocomplete service and custom search functions.
 */
public class AddressAutocompleteField extends ComboBox<AddressSuggestion> {

    /**
     * The search and the details lookup below both block the request thread on future.get(), with
     * no timeout.
     */
    private static final Logger log = LoggerFactory.getLogger(AddressAutocompleteField.class);

    private final AddressAutocompleteService autocompleteService;
    private final SearchFunction customSearchFunction;
    private String countryCode;
    private String provinceFilter;
    private ComponentEventListener<AddressSelectedEvent> addressSelectedListener;

    /**
     * Functional interface for custom search implementations.
     */
    @FunctionalInterface
    public interface SearchFunction {
        /**
         * Receives the query already extended with the province filter, plus the current country
         * code, which may be null.
         */
        CompletableFuture<List<AddressSuggestion>> search(String query, String countryCode);
    }

    /**
     * Creates an AddressAutocompleteField without a label.
     *
     * @param autocompleteService the service for searching addresses
     */
    public AddressAutocompleteField(AddressAutocompleteService autocompleteService) {
        this(autocompleteService, null, null);
    }

    /**
     * Creates an AddressAutocompleteField with custom label.
     *
     * @param autocompleteService the service for searching addresses
     * @param label the field label
     */
    public AddressAutocompleteField(AddressAutocompleteService autocompleteService, String label) {
        this(autocompleteService, null, label);
    }

    /**
     * Creates an AddressAutocompleteField with custom search function.
     *
     * @param customSearchFunction custom function for searching addresses
     * @param label the field label
     */
    public AddressAutocompleteField(SearchFunction customSearchFunction, String label) {
        this(null, customSearchFunction, label);
    }

    /**
     * Constructor with both service and custom function options.
     *
     * @param autocompleteService the service for searching addresses
     * @param customSearchFunction custom function for searching addresses
     * @param label the field label
     */
    public AddressAutocompleteField(AddressAutocompleteService autocompleteService,
                                    SearchFunction customSearchFunction,
                                    String label) {
        super(label);
        this.autocompleteService = autocompleteService;
        this.customSearchFunction = customSearchFunction;

        // Check if autocomplete is enabled
        if ((autocompleteService != null && autocompleteService.isEnabled()) || customSearchFunction != null) {
            // A custom function alone is enough to enable autocomplete, even when no service is
            // given.
            initializeAutocomplete();
        } else {
            // Fallback to regular text field behavior
            setEnabled(true);
            // In this branch the box gets no items, so it offers no suggestions and the user types
            // the address manually.
            setPlaceholder("Enter address manually");
            setItemLabelGenerator(AddressSuggestion::getDescription);
            setAllowCustomValue(true);
            setItems(List.of());
        }
        // A typed address that is not among the suggestions becomes the value as it was typed.
        addCustomValueSetListener(event -> setValue(AddressSuggestion.builder().description(event.getDetail()).build()));
    }

    /**
     * Initialize the autocomplete functionality.
     */
    private void initializeAutocomplete() {
        // Set item label generator to display formatted address
        setItemLabelGenerator(AddressSuggestion::getDescription);
        
        // Set as allowed custom value (for manual entry)
        setAllowCustomValue(true);
        
        // Disable browser autocomplete
        ElementUtil.disableBrowserAutocomplete(this);

        // With the slicing in the fetch callback, each backend call hands the box at most 20 items
        // of the full result list.
        setPageSize(20);

        // Set data provider with search functionality
        DataProvider<AddressSuggestion, String> dataProvider = DataProvider.fromFilteringCallbacks(
            query -> {
                String filter = query.getFilter().orElse("");
                // Fewer than three characters returns nothing and skips the search; the count
                // callback uses the same threshold so size and items agree.
                if (filter.length() < 3) {
                    return Stream.empty();
                }
                
                try {
                    // Enhance search query with province filter if provided
                    String enhancedFilter = filter;
                    if (provinceFilter != null && !provinceFilter.trim().isEmpty()) {
                        // Example: filter "Main St 1" with province "Antwerp" becomes "Main St 1,
                        // Antwerp". A blank province is left out.
                        enhancedFilter = filter + ", " + provinceFilter;
                        log.debug("Enhanced search query with province: {}", enhancedFilter);
                    }
                    
                    // Use custom function if available, otherwise use service
                    CompletableFuture<List<AddressSuggestion>> future;
                    // When both sources are given, the custom function takes precedence over the
                    // service.
                    if (customSearchFunction != null) {
                        future = customSearchFunction.search(enhancedFilter, countryCode);
                    } else {
                        future = autocompleteService.searchAddresses(enhancedFilter, countryCode);
                    }
                    
                    List<AddressSuggestion> suggestions = future.get();
                        
                    // Apply pagination
                    Stream<AddressSuggestion> stream = suggestions.stream();
                    // The search returns the whole list every time, so paging happens here. Offset
                    // 20 and limit 20 over 45 results yields items 20 to 39.
                    stream = stream.skip(query.getOffset());
                    
                    int limit = query.getLimit();
                    if (limit > 0) {
                        stream = stream.limit(limit);
                    }
                    
                    return stream;
                } catch (Exception e) {
                    // Any failure, including a failed future, shows no suggestions instead of an
                    // error.
                    log.error("Error fetching address suggestions", e);
                    return Stream.empty();
                }
            },
            query -> {
                // The count repeats the same search, so each refresh queries the source twice.
                String filter = query.getFilter().orElse("");
                if (filter.length() < 3) {
                    return 0;
                }
                
                try {
                    // Enhance search query with province filter for count as well
                    String enhancedFilter = filter;
                    if (provinceFilter != null && !provinceFilter.trim().isEmpty()) {
                        enhancedFilter = filter + ", " + provinceFilter;
                    }
                    
                    CompletableFuture<List<AddressSuggestion>> future;
                    if (customSearchFunction != null) {
                        future = customSearchFunction.search(enhancedFilter, countryCode);
                    } else {
                        future = autocompleteService.searchAddresses(enhancedFilter, countryCode);
                    }
                    
                    List<AddressSuggestion> suggestions = future.get();
                    return suggestions.size();
                } catch (Exception e) {
                    log.error("Error counting address suggestions", e);
                    return 0;
                }
            }
        );

        setItems(dataProvider);

        // Listen for selection changes
        addValueChangeListener(event -> {
            // Only process if the value was changed by user action
            if (!event.isFromClient()) {
                // Programmatic setValue calls do not trigger a details lookup; only a user choice
                // does.
                return;
            }
            
            AddressSuggestion selectedSuggestion = event.getValue();
            // Cleared values and suggestions without a place id are ignored.
            if (selectedSuggestion != null && selectedSuggestion.getPlaceId() != null) {
                log.debug("User selected address: {}", selectedSuggestion.getDescription());
                fetchAndNotifyAddressDetails(selectedSuggestion.getPlaceId());
            }
        });
    }

    /**
     * Fetch address details and notify listeners.
     */
    private void fetchAndNotifyAddressDetails(String placeId) {
        log.debug("Fetching address details for placeId: {}", placeId);
        
        // If using custom search function mode, just create address details from the description
        if (autocompleteService == null || !autocompleteService.isEnabled()) {
    
            // Without an enabled service there is nothing to look up by place id. The event then
            // carries only the chosen description as formatted address, or an empty string when
            // the value is gone.
            if (addressSelectedListener != null) {
                AddressDetails details = AddressDetails.builder()
                    .formattedAddress(getValue() != null ? getValue().getDescription() : "")
                    .build();

                AddressSelectedEvent event = new AddressSelectedEvent(this, details);
                addressSelectedListener.onComponentEvent(event);
            }
            return;
        }
        
        // Using the autocomplete service - fetch full details
        try {
            // A null result or a failure sends no event to the listener.
            AddressDetails addressDetails = autocompleteService.getAddressDetails(placeId).get();
            log.debug("Received address details: {}", addressDetails);
            if (addressDetails != null && addressSelectedListener != null) {
                log.debug("Notifying address selected listener");
                AddressSelectedEvent event = new AddressSelectedEvent(this, addressDetails);
                addressSelectedListener.onComponentEvent(event);
            }
        } catch (Exception e) {
            log.error("Error fetching address details", e);
        }
    }

    /**
     * Set the country code for restricting search.
     *
     * @param countryCode the country code
     */
    public void setCountryCode(String countryCode) {
        // Refreshing makes an open dropdown search again with the new country.
        this.countryCode = countryCode;
        // Refresh the data provider
        getDataProvider().refreshAll();
    }
    
    /**
     * Set the province filter for enhanced search.
     *
     * @param province the province name to include in search queries
     */
    public void setProvinceFilter(String province) {
        // Refreshing makes an open dropdown search again with the new province appended.
        this.provinceFilter = province;
        // Refresh the data provider
        getDataProvider().refreshAll();
    }
    
    /**
     * Get the current province filter.
     *
     * @return the province filter or null
     */
    public String getProvinceFilter() {
        return provinceFilter;
    }

    /**
     * Add a listener for when an address is selected from autocomplete.
     *
     * @param listener the listener to notify
     */
    public void addAddressSelectedListener(ComponentEventListener<AddressSelectedEvent> listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.addressSelectedListener = listener;
    }

    /**
     * Check if autocomplete is enabled.
     *
     * @return true if autocomplete service is available or custom search function is set
     */
    public boolean isAutocompleteEnabled() {
        // Same test as the constructor, but the service's enabled state is read again on each
        // call. The answer can therefore differ from what was set up at construction.
        return (autocompleteService != null && autocompleteService.isEnabled()) || customSearchFunction != null;
    }

    /**
     * Event fired when an address is selected from autocomplete.
     */
    public static class AddressSelectedEvent extends ComponentEvent<AddressAutocompleteField> {
        private final AddressDetails addressDetails;

        public AddressSelectedEvent(AddressAutocompleteField source, AddressDetails addressDetails) {
            // Marked as not from client, even though it follows a user selection.
            super(source, false);
            this.addressDetails = addressDetails;
        }

        public AddressDetails getAddressDetails() {
            return addressDetails;
        }
    }
}
