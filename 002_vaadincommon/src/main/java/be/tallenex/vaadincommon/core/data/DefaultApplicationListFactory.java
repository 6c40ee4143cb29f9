package be.tallenex.vaadincommon.core.data;

import org.springframework.stereotype.Component;

/**
 * Default factory implementation for creating {@link ApplicationList} instances.
 * 
 * <p>This implementation simply delegates to the entity's constructors.
 * 
 * @see ApplicationListFactory
 * @see ApplicationList
 */
@Component
public class DefaultApplicationListFactory implements ApplicationListFactory {
    
    /**
     * Returns a bare entity; every field keeps the defaults set by the entity's no-argument
     * constructor.
     */
    @Override
    public ApplicationList buildApplicationList() {
        return new ApplicationList();
    }
    
    /**
     * Arguments pass straight through in constructor order, with no validation or defaulting here.
     */
    @Override
    public ApplicationList buildApplicationList(Account account, String listCode, String listName, String description) {
        return new ApplicationList(account, listCode, listName, description);
    }
}
