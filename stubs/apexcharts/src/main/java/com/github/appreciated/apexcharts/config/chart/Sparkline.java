/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.chart;

/**
 * The chart.sparkline option: draws the chart without axes, grid and legend.
 */
public class Sparkline {
    public Boolean enabled;

    public Sparkline(Boolean enabled) {
        this.enabled = enabled;
    }
}
