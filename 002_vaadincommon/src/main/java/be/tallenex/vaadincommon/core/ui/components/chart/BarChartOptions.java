/*
 * Fluent option holder for BarChart. stacked() turns stacking on, and nothing here turns it off
 * again.
 */
package be.tallenex.vaadincommon.core.ui.components.chart;

public class BarChartOptions {

    private boolean stacked;

    public static BarChartOptions barChartOptions() {
        return new BarChartOptions();
    }

    public BarChartOptions stacked() {
        stacked = true;
        return this;
    }

    public boolean isStacked() {
        return stacked;
    }

}
