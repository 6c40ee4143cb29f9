/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.DataLabels;

/**
 * Fills one {@link DataLabels} and hands it out with build().
 */
public class DataLabelsBuilder {
    private final DataLabels dataLabels = new DataLabels();

    public static DataLabelsBuilder get() {
        return new DataLabelsBuilder();
    }

    public DataLabelsBuilder withEnabled(Boolean enabled) {
        dataLabels.enabled = enabled;
        return this;
    }

    public DataLabelsBuilder withFormatter(String formatter) {
        dataLabels.formatter = formatter;
        return this;
    }

    public DataLabels build() {
        return dataLabels;
    }
}
