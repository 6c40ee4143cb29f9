/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Stroke;
import com.github.appreciated.apexcharts.config.stroke.Curve;

/**
 * Fills one {@link Stroke} and hands it out with build().
 */
public class StrokeBuilder {
    private final Stroke stroke = new Stroke();

    public static StrokeBuilder get() {
        return new StrokeBuilder();
    }

    public StrokeBuilder withCurve(Curve curve) {
        stroke.curve = curve;
        return this;
    }

    public Stroke build() {
        return stroke;
    }
}
