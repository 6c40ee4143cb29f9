/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.xaxis.TickPlacement;

/**
 * One x axis. Its fields carry the apexcharts option names; unset ones are left out.
 */
public class XAxis {
    public String[] categories;
    public TickPlacement tickPlacement;
}
