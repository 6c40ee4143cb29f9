/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.series;

/**
 * Type of one series in a mixed chart; written in lower case as series[].type.
 */
public enum SeriesType {
    LINE, AREA
}
