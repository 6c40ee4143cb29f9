/*
 * Turns a KPI value of type T into display text.
 */
package be.tallenex.vaadincommon.core.ui.components.chart.kpi;

public interface KpiValueFormatter<T> {
    String format(T value);
}
