/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.stroke;

/**
 * Line shape between points; written in lower case as stroke.curve.
 */
public enum Curve {
    STRAIGHT
}
