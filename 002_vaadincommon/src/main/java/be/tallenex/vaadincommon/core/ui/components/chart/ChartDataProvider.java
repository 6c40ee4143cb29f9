/*
 * Supplies the data object, of type T, that a chart panel draws.
 */
package be.tallenex.vaadincommon.core.ui.components.chart;

public interface ChartDataProvider<T> {
    T getData();
}
