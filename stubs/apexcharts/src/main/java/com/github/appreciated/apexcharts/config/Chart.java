/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.Sparkline;
import com.github.appreciated.apexcharts.config.chart.Zoom;

/**
 * The chart option: type, stacking, zoom and sparkline mode. Its fields carry the apexcharts
 * option names; unset ones are left out.
 */
public class Chart {
    public Type type;
    public Boolean stacked;
    public Zoom zoom;
    public Sparkline sparkline;
}
