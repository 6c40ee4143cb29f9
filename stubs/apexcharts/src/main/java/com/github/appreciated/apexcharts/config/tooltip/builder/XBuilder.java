/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.tooltip.builder;

import com.github.appreciated.apexcharts.config.tooltip.X;

/**
 * Fills one {@link X} and hands it out with build().
 */
public class XBuilder {
    private final X x = new X();

    public static XBuilder get() {
        return new XBuilder();
    }

    public XBuilder withFormatter(String formatter) {
        x.formatter = formatter;
        return this;
    }

    public X build() {
        return x;
    }
}
