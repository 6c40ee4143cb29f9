/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.legend;

/**
 * Side the legend is drawn on; written in lower case as legend.position.
 */
public enum Position {
    BOTTOM
}
