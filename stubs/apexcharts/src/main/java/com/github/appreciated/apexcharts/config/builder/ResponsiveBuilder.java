/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Responsive;
import com.github.appreciated.apexcharts.config.responsive.Options;

/**
 * Fills one {@link Responsive} and hands it out with build().
 */
public class ResponsiveBuilder {
    private final Responsive responsive = new Responsive();

    public static ResponsiveBuilder get() {
        return new ResponsiveBuilder();
    }

    public ResponsiveBuilder withBreakpoint(Double breakpoint) {
        responsive.breakpoint = breakpoint;
        return this;
    }

    public ResponsiveBuilder withOptions(Options options) {
        responsive.options = options;
        return this;
    }

    public Responsive build() {
        return responsive;
    }
}
