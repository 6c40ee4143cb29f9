/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Grid;
import com.github.appreciated.apexcharts.config.grid.Row;

/**
 * Fills one {@link Grid} and hands it out with build().
 */
public class GridBuilder {
    private final Grid grid = new Grid();

    public static GridBuilder get() {
        return new GridBuilder();
    }

    public GridBuilder withRow(Row row) {
        grid.row = row;
        return this;
    }

    public Grid build() {
        return grid;
    }
}
