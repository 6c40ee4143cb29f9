/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Chart;
import com.github.appreciated.apexcharts.config.chart.Sparkline;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.Zoom;

/**
 * Fills one {@link Chart} and hands it out with build().
 */
public class ChartBuilder {
    private final Chart chart = new Chart();

    public static ChartBuilder get() {
        return new ChartBuilder();
    }

    public ChartBuilder withType(Type type) {
        chart.type = type;
        return this;
    }

    public ChartBuilder withStacked(Boolean stacked) {
        chart.stacked = stacked;
        return this;
    }

    public ChartBuilder withZoom(Zoom zoom) {
        chart.zoom = zoom;
        return this;
    }

    public ChartBuilder withSparkline(Sparkline sparkline) {
        chart.sparkline = sparkline;
        return this;
    }

    public Chart build() {
        return chart;
    }
}
