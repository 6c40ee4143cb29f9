/*
 * Supplies a KPI value and its target values as one object.
 */
package be.tallenex.vaadincommon.core.ui.components.chart.kpi;

public interface KPIComponentValueProvider<T> {
    KPIComponentValue<T> getValue();
}
