package be.tallenex.vaadincommon.core.config.configoptions;

import java.io.Serializable;
import java.util.List;

/**
 * Extends Serializable, so lambdas written for it are serializable. An implementation may ignore
 * accountId.
 */
public interface ValidValuesResolver<T> extends Serializable {

    /**
     * Resolves all valid values for the given account.
     * @return All valid values
     */
    List<T> getValues(Long accountId);
}
