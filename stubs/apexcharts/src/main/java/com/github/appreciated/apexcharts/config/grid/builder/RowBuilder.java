/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.grid.builder;

import com.github.appreciated.apexcharts.config.grid.Row;

/**
 * Fills one {@link Row} and hands it out with build().
 */
public class RowBuilder {
    private final Row row = new Row();

    public static RowBuilder get() {
        return new RowBuilder();
    }

    public RowBuilder withColors(String... colors) {
        row.colors = colors;
        return this;
    }

    public RowBuilder withOpacity(Double opacity) {
        row.opacity = opacity;
        return this;
    }

    public Row build() {
        return row;
    }
}
