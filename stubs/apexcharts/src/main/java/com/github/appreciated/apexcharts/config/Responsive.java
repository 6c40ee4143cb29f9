/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.responsive.Options;

/**
 * One entry of the responsive option: options that apply up to a width in pixels. Its fields carry
 * the apexcharts option names; unset ones are left out.
 */
public class Responsive {
    public Double breakpoint;
    public Options options;
}
