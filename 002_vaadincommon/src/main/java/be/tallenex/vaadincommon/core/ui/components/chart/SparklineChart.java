/*
 * Wraps a fixed area sparkline chart in a Div so it can be placed and sized like any Vaadin
 * element. The constructor builds the whole chart configuration once and adds the chart as the
 * Div's only child. The overridden size setters pass each size to both the Div and the inner chart
 * so the two stay the same size.
 */
package be.tallenex.vaadincommon.core.ui.components.chart;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.DataLabelsBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.YAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Sparkline;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.html.Div;

public class SparklineChart extends Div {
    private ApexCharts chart;

    public SparklineChart() {
        // Zoom and data labels are turned off, lines are straight, and the y axis starts at zero.
        // The nine series values are set here, and nothing in this class changes them afterwards.
        chart = ApexChartsBuilder.get()
                .withChart(ChartBuilder.get()
                        .withType(Type.AREA)
                        .withZoom(
                            ZoomBuilder.get().withEnabled(false).build()
                        )
                        .withSparkline(new Sparkline(true))
                        .build())
                .withDataLabels(DataLabelsBuilder.get()
                        .withEnabled(false)
                        .build())
                .withStroke(StrokeBuilder.get()
                        .withCurve(Curve.STRAIGHT)
                        .build())
                .withSeries(new Series<>(10.0, 41.0, 35.0, 51.0, 49.0, 62.0, 69.0, 91.0, 148.0))
                .withYaxis(YAxisBuilder.get()
                        .withMin(0d)
                        .build())
                .build();
        add(chart);
    }

    @Override
    public void setHeight(String height) {
        // The wrapper and the chart each get the same size string rather than the chart relying on
        // its parent; setWidth below does the same for width.
        super.setHeight(height);
        chart.setHeight(height);
    }

    @Override
    public void setWidth(String width) {
        super.setWidth(width);
        chart.setWidth(width);
    }
}
