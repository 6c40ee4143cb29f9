/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.XAxis;
import com.github.appreciated.apexcharts.config.xaxis.TickPlacement;

/**
 * Fills one {@link XAxis} and hands it out with build().
 */
public class XAxisBuilder {
    private final XAxis xAxis = new XAxis();

    public static XAxisBuilder get() {
        return new XAxisBuilder();
    }

    public XAxisBuilder withCategories(String... categories) {
        xAxis.categories = categories;
        return this;
    }

    public XAxisBuilder withTickPlacement(TickPlacement tickPlacement) {
        xAxis.tickPlacement = tickPlacement;
        return this;
    }

    public XAxis build() {
        return xAxis;
    }
}
