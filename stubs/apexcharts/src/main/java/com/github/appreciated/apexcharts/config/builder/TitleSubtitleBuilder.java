/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.TitleSubtitle;
import com.github.appreciated.apexcharts.config.subtitle.Align;

/**
 * Fills one {@link TitleSubtitle} and hands it out with build().
 */
public class TitleSubtitleBuilder {
    private final TitleSubtitle titleSubtitle = new TitleSubtitle();

    public static TitleSubtitleBuilder get() {
        return new TitleSubtitleBuilder();
    }

    public TitleSubtitleBuilder withText(String text) {
        titleSubtitle.text = text;
        return this;
    }

    public TitleSubtitleBuilder withAlign(Align align) {
        titleSubtitle.align = align;
        return this;
    }

    public TitleSubtitle build() {
        return titleSubtitle;
    }
}
