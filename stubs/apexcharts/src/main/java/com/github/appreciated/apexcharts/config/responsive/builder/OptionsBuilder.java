/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.responsive.builder;

import com.github.appreciated.apexcharts.config.Legend;
import com.github.appreciated.apexcharts.config.responsive.Options;

/**
 * Fills one {@link Options} and hands it out with build().
 */
public class OptionsBuilder {
    private final Options options = new Options();

    public static OptionsBuilder get() {
        return new OptionsBuilder();
    }

    public OptionsBuilder withLegend(Legend legend) {
        options.legend = legend;
        return this;
    }

    public Options build() {
        return options;
    }
}
