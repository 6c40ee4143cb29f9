/*
 * Bidirectional map of scope keys to entity types, read by scope key.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.util.BidirectionalMap;

public class ConfigOptionScopeEntityMap extends BidirectionalMap<String, String> {

    public String getEntityType(String scope) {
        return getValue(scope);
    }
}
