/*
 * Immutable event holding an account id and a change-type string. LicenseChangeEventPublisher
 * creates it and LicenseChangeListener receives it.
 */
package be.tallenex.vaadincommon.core.event;

/**
 * Spring event that is published when the license of an account changes.
 */
public class LicenseChangedEvent {

    /**
     * The publisher ranks these change types as UPDATE < CANCELLATION < RENEWAL < PURCHASE when it
     * merges several changes of one account.
     */
    public static final String PURCHASE = "PURCHASE";
    public static final String RENEWAL = "RENEWAL";
    public static final String CANCELLATION = "CANCELLATION";
    public static final String UPDATE = "UPDATE";

    private final Long accountId;
    private final String changeType;

    public LicenseChangedEvent(Long accountId, String changeType) {
        this.accountId = accountId;
        this.changeType = changeType;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getChangeType() {
        return changeType;
    }
}
