/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts;

import com.github.appreciated.apexcharts.config.Chart;
import com.github.appreciated.apexcharts.config.DataLabels;
import com.github.appreciated.apexcharts.config.Grid;
import com.github.appreciated.apexcharts.config.Legend;
import com.github.appreciated.apexcharts.config.PlotOptions;
import com.github.appreciated.apexcharts.config.Responsive;
import com.github.appreciated.apexcharts.config.Stroke;
import com.github.appreciated.apexcharts.config.TitleSubtitle;
import com.github.appreciated.apexcharts.config.Tooltip;
import com.github.appreciated.apexcharts.config.XAxis;
import com.github.appreciated.apexcharts.config.YAxis;
import com.github.appreciated.apexcharts.helper.Series;

/**
 * Collects the options of one chart. Each field is named after the top-level apexcharts option it
 * fills; build() hands them to a new {@link ApexCharts}.
 */
public class ApexChartsBuilder {
    private Chart chart;
    private Stroke stroke;
    private Grid grid;
    private XAxis xaxis;
    private YAxis[] yaxis;
    // Series objects for axis charts, plain numbers for a pie chart.
    private Object[] series;
    private TitleSubtitle title;
    private String[] colors;
    private Tooltip tooltip;
    private PlotOptions plotOptions;
    private DataLabels dataLabels;
    private String[] labels;
    private Legend legend;
    private Responsive[] responsive;

    public static ApexChartsBuilder get() {
        return new ApexChartsBuilder();
    }

    public ApexChartsBuilder withChart(Chart chart) {
        this.chart = chart;
        return this;
    }

    public ApexChartsBuilder withStroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public ApexChartsBuilder withGrid(Grid grid) {
        this.grid = grid;
        return this;
    }

    public ApexChartsBuilder withXaxis(XAxis xaxis) {
        this.xaxis = xaxis;
        return this;
    }

    public ApexChartsBuilder withYaxis(YAxis... yaxis) {
        this.yaxis = yaxis;
        return this;
    }

    public ApexChartsBuilder withSeries(Series<?>... series) {
        this.series = series;
        return this;
    }

    public ApexChartsBuilder withSeries(Double... series) {
        this.series = series;
        return this;
    }

    public ApexChartsBuilder withTitle(TitleSubtitle title) {
        this.title = title;
        return this;
    }

    public ApexChartsBuilder withColors(String... colors) {
        this.colors = colors;
        return this;
    }

    public ApexChartsBuilder withTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public ApexChartsBuilder withPlotOptions(PlotOptions plotOptions) {
        this.plotOptions = plotOptions;
        return this;
    }

    public ApexChartsBuilder withDataLabels(DataLabels dataLabels) {
        this.dataLabels = dataLabels;
        return this;
    }

    public ApexChartsBuilder withLabels(String... labels) {
        this.labels = labels;
        return this;
    }

    public ApexChartsBuilder withLegend(Legend legend) {
        this.legend = legend;
        return this;
    }

    public ApexChartsBuilder withResponsive(Responsive... responsive) {
        this.responsive = responsive;
        return this;
    }

    public ApexCharts build() {
        return new ApexCharts(this);
    }
}
