/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config;

/**
 * The dataLabels option; formatter is JavaScript function source, made a function in the browser.
 * Its fields carry the apexcharts option names; unset ones are left out.
 */
public class DataLabels {
    public Boolean enabled;
    public String formatter;
}
