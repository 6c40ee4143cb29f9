/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.subtitle;

/**
 * Text alignment of a title or subtitle; written in lower case as title.align.
 */
public enum Align {
    LEFT
}
