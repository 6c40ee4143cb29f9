/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.chart;

/**
 * Chart type; written in lower case as the option chart.type.
 */
public enum Type {
    LINE, BAR, AREA, PIE
}
