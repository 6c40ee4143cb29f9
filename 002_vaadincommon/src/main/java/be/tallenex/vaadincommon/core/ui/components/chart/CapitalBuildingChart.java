/*
 * Shows a stacked area chart of three series filled with random values, with no data provider
 * involved. The constructor generates the data and builds the ApexCharts component once. The
 * overridden size setters forward each height or width to that inner chart, so it follows the
 * container.
 */
package be.tallenex.vaadincommon.core.ui.components.chart;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.DataLabelsBuilder;
import com.github.appreciated.apexcharts.config.builder.LegendBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.TitleSubtitleBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.legend.HorizontalAlign;
import com.github.appreciated.apexcharts.config.series.SeriesType;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.subtitle.Align;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.html.Div;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

public class CapitalBuildingChart extends Div {

    /**
     * Built once in the constructor; the size overrides rely on it being set.
     */
    private ApexCharts chart;

    public CapitalBuildingChart(int itemCount) {
        // One slot per x position. An itemCount of zero yields empty series, and a negative count
        // makes the array allocation throw NegativeArraySizeException.
        BigDecimal[] series1 = new BigDecimal[itemCount];
        BigDecimal[] series2 = new BigDecimal[itemCount];
        BigDecimal[] series3 = new BigDecimal[itemCount];
        String[] xLabels = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            Random r = new Random();
            // Each value is a whole number from 0 to 99999 given two decimal places; for example,
            // 4217 becomes 4217.00. A fresh Random is created for each index.
            series1[i] = new BigDecimal(r.nextInt(100000)).setScale(2, RoundingMode.HALF_UP);
            series2[i] = new BigDecimal(r.nextInt(100000)).setScale(2, RoundingMode.HALF_UP);
            series3[i] = new BigDecimal(r.nextInt(100000)).setScale(2, RoundingMode.HALF_UP);
            // The labels are the indices 0 to itemCount - 1 as text.
            xLabels[i] = String.valueOf(i);
        }
        // Because the chart is stacked, the top edge at each index is the sum of the three series.
        // Data labels are off, so the areas are not covered with numbers.
        this.chart = ApexChartsBuilder.get()
                .withChart(ChartBuilder.get()
                        .withType(Type.AREA)
                        .withStacked(true)
                        .withZoom(ZoomBuilder.get().withEnabled(false).build())
                        .build())
                .withDataLabels(DataLabelsBuilder.get().withEnabled(false).build())
                .withStroke(StrokeBuilder.get().withCurve(Curve.STRAIGHT).build())
                .withSeries(new Series<>("schulden", SeriesType.AREA, series1),
                            new Series<>("eigen inbreng", SeriesType.AREA, series2),
                            new Series<>("winst na verkoop", SeriesType.AREA, series3))
                .withColors("#F32D2D", "#008FFB", "#33FF6E")
                .withTitle(TitleSubtitleBuilder.get()
                        .withText("Geprojecteerde vermogensopbouw")
                        .withAlign(Align.LEFT)
                        .build())
                .withLabels(xLabels)
                .withXaxis(XAxisBuilder.get().withCategories(xLabels).build())
                .withLegend(LegendBuilder.get()
                        .withHorizontalAlign(HorizontalAlign.LEFT)
                        .build())
                .build();
        add(chart);
    }

    @Override
    public void setHeight(String height) {
        // Setting both the Div and the inner chart keeps them the same size; setting only the Div
        // would not resize the chart.
        super.setHeight(height);
        chart.setHeight(height);
    }

    @Override
    public void setWidth(String width) {
        super.setWidth(width);
        chart.setWidth(width);
    }
}
