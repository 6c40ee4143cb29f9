/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.PlotOptions;
import com.github.appreciated.apexcharts.config.plotoptions.Bar;

/**
 * Fills one {@link PlotOptions} and hands it out with build().
 */
public class PlotOptionsBuilder {
    private final PlotOptions plotOptions = new PlotOptions();

    public static PlotOptionsBuilder get() {
        return new PlotOptionsBuilder();
    }

    public PlotOptionsBuilder withBar(Bar bar) {
        plotOptions.bar = bar;
        return this;
    }

    public PlotOptions build() {
        return plotOptions;
    }
}
