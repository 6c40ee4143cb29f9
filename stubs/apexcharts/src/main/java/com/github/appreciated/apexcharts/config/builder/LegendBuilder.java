/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Legend;
import com.github.appreciated.apexcharts.config.legend.HorizontalAlign;
import com.github.appreciated.apexcharts.config.legend.Position;

/**
 * Fills one {@link Legend} and hands it out with build().
 */
public class LegendBuilder {
    private final Legend legend = new Legend();

    public static LegendBuilder get() {
        return new LegendBuilder();
    }

    public LegendBuilder withPosition(Position position) {
        legend.position = position;
        return this;
    }

    public LegendBuilder withHorizontalAlign(HorizontalAlign horizontalAlign) {
        legend.horizontalAlign = horizontalAlign;
        return this;
    }

    public Legend build() {
        return legend;
    }
}
