/*
 * Computes a numeric difference between a value and its target value.
 */
package be.tallenex.vaadincommon.core.ui.components.chart.kpi;

public interface TargetDiffCalculator<T> {
    Double calculate(T value, T targetValue);
}
