/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Tooltip;
import com.github.appreciated.apexcharts.config.tooltip.X;

/**
 * Fills one {@link Tooltip} and hands it out with build().
 */
public class TooltipBuilder {
    private final Tooltip tooltip = new Tooltip();

    public static TooltipBuilder get() {
        return new TooltipBuilder();
    }

    public TooltipBuilder withX(X x) {
        tooltip.x = x;
        return this;
    }

    public Tooltip build() {
        return tooltip;
    }
}
