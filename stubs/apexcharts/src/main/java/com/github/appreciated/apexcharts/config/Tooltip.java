/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.tooltip.X;

/**
 * The tooltip option. Its fields carry the apexcharts option names; unset ones are left out.
 */
public class Tooltip {
    public X x;
}
