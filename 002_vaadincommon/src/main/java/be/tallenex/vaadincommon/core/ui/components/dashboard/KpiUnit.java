package be.tallenex.vaadincommon.core.ui.components.dashboard;

/**
 * Unit a KPI value is expressed in; carries no formatting itself.
 */
public enum KpiUnit {
        QUANTITY,
        MINUTES,
        AMOUNT, // of currency
        AMOUNT_PER_MONTH, // of currency
        PERCENTAGE;
}
