/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.legend;

/**
 * Horizontal alignment of the legend; written in lower case as legend.horizontalAlign.
 */
public enum HorizontalAlign {
    LEFT
}
