/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.chart.builder;

import com.github.appreciated.apexcharts.config.chart.Zoom;

/**
 * Fills one {@link Zoom} and hands it out with build().
 */
public class ZoomBuilder {
    private final Zoom zoom = new Zoom();

    public static ZoomBuilder get() {
        return new ZoomBuilder();
    }

    public ZoomBuilder withEnabled(Boolean enabled) {
        zoom.enabled = enabled;
        return this;
    }

    public Zoom build() {
        return zoom;
    }
}
