/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.plotoptions.builder;

import com.github.appreciated.apexcharts.config.plotoptions.Bar;

/**
 * Fills one {@link Bar} and hands it out with build().
 */
public class BarBuilder {
    private final Bar bar = new Bar();

    public static BarBuilder get() {
        return new BarBuilder();
    }

    public BarBuilder withHorizontal(Boolean horizontal) {
        bar.horizontal = horizontal;
        return this;
    }

    public Bar build() {
        return bar;
    }
}
