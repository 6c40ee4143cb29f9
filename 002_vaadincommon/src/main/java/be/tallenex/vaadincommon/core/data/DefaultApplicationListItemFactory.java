package be.tallenex.vaadincommon.core.data;

import org.springframework.stereotype.Component;

/**
 * Default factory implementation for creating {@link ApplicationListItem} instances.
 * 
 * <p>This implementation simply delegates to the entity's constructors.
 * 
 * @see ApplicationListItemFactory
 * @see ApplicationListItem
 */
@Component
public class DefaultApplicationListItemFactory implements ApplicationListItemFactory {
    
    @Override
    public ApplicationListItem buildApplicationListItem() {
        return new ApplicationListItem();
    }
    
    /**
     * The parameter order must match the entity constructor: value, label, description, then
     * displayOrder. Swapping the String arguments still compiles. displayOrder is the value
     * BY_RANK sorting uses and is passed through unchanged, even when null.
     */
    @Override
    public ApplicationListItem buildApplicationListItem(ApplicationList applicationList, 
                                                        String listValue, 
                                                        String listLabel, 
                                                        String listDescription, 
                                                        Integer displayOrder) {
        return new ApplicationListItem(applicationList, listValue, listLabel, listDescription, displayOrder);
    }
}
