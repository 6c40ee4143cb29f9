package be.tallenex.vaadincommon.core.services;

import java.util.List;

/**
 * Service interface for retrieving available features.
 * Applications should implement this service to provide their specific features.
 */
public interface FeatureService {
    
    /**
     * Get all available features.
     * @return List of feature names
     */
    List<String> getAllFeatures();
    
    /**
     * Get a feature description by name.
     * @param featureName The name of the feature
     * @return The feature description
     */
    String getFeatureDescription(String featureName);
    
    /**
     * Check if a feature exists.
     * @param featureName The name of the feature
     * @return true if the feature exists
     */
    boolean isFeatureAvailable(String featureName);
}
