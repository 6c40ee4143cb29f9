/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.xaxis;

/**
 * Where x-axis ticks sit; written in lower case as xaxis.tickPlacement.
 */
public enum TickPlacement {
    BETWEEN
}
