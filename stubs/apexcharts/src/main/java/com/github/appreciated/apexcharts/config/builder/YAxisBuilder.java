/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.YAxis;

/**
 * Fills one {@link YAxis} and hands it out with build().
 */
public class YAxisBuilder {
    private final YAxis yAxis = new YAxis();

    public static YAxisBuilder get() {
        return new YAxisBuilder();
    }

    public YAxisBuilder withDecimalsInFloat(Double decimalsInFloat) {
        yAxis.decimalsInFloat = decimalsInFloat;
        return this;
    }

    public YAxisBuilder withMin(Double min) {
        yAxis.min = min;
        return this;
    }

    public YAxis build() {
        return yAxis;
    }
}
