package be.tallenex.vaadincommon.core.data;

/**
 * Kind of account; only BUSINESS accounts with a validated VAT number qualify for reverse charge.
 */
public enum AccountType {
    CONSUMER,
    BUSINESS
}
