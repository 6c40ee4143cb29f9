/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.helper;

import com.github.appreciated.apexcharts.config.series.SeriesType;

/**
 * One data series, written as {name, type, data}; a missing name or type is left out.
 */
public class Series<T> {
    private String name;
    private SeriesType type;
    private T[] data;

    public Series(T... data) {
        this.data = data;
    }

    public Series(String name, T... data) {
        this.name = name;
        this.data = data;
    }

    public Series(String name, SeriesType type, T... data) {
        this.name = name;
        this.type = type;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public T[] getData() {
        return data;
    }
}
