/*
 * Stand-in for the add-on com.github.appreciated:apexcharts, which the package registry does not
 * serve. Only what the chart code calls; ApexCharts renders it through npm "apexcharts".
 */
package com.github.appreciated.apexcharts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * A chart drawn in the browser by the apexcharts library. The options from the builder go to the
 * client element as one JSON text; the element runs {@code new ApexCharts(element, options)} on it.
 */
@Tag("apexcharts-standin")
@NpmPackage(value = "apexcharts", version = "4.7.0")
@JsModule("./apexcharts-standin/apexcharts-standin.js")
public class ApexCharts extends Component implements HasSize {

    // Fields of the option classes are written under their own names, null ones left out, and enum
    // constants in lower case (Type.LINE becomes "line").
    private static final JsonMapper MAPPER = JsonMapper.builder()
            .changeDefaultVisibility(checker -> checker.withFieldVisibility(JsonAutoDetect.Visibility.ANY))
            .changeDefaultPropertyInclusion(inclusion -> inclusion.withValueInclusion(JsonInclude.Include.NON_NULL))
            .enable(EnumFeature.WRITE_ENUMS_TO_LOWERCASE)
            .build();

    private final ObjectNode options;

    ApexCharts(ApexChartsBuilder builder) {
        this.options = MAPPER.valueToTree(builder);
        sendOptions();
    }

    /**
     * Sizes the element and gives the chart the same height (chart.height), so it redraws to fit.
     */
    @Override
    public void setHeight(String height) {
        HasSize.super.setHeight(height);
        setChartSize("height", height);
    }

    /**
     * Sizes the element and gives the chart the same width (chart.width), so it redraws to fit.
     */
    @Override
    public void setWidth(String width) {
        HasSize.super.setWidth(width);
        setChartSize("width", width);
    }

    private void setChartSize(String name, String value) {
        ObjectNode chart = options.withObjectProperty("chart");
        if (value == null) {
            chart.remove(name);
        } else {
            chart.put(name, value);
        }
        sendOptions();
    }

    private void sendOptions() {
        getElement().setProperty("options", options.toString());
    }
}
