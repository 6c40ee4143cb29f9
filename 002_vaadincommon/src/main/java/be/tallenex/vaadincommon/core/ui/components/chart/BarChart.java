/*
 * Renders vertical bar charts, grouped or stacked, from LineChart data, with one bar series per
 * line and one x category per category label. correctData gives every line defaultYValue for each
 * category it lacks, so every series has a value per category. initChart then turns the data into
 * series, axes, labels and colours and passes the built chart to setChart. Stacking comes from
 * BarChartOptions, and setUseCustomColors switches from the shared palette to each line's own
 * colour.
 */
package be.tallenex.vaadincommon.core.ui.components.chart;

import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.Chart;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.DataLabelsBuilder;
import com.github.appreciated.apexcharts.config.builder.PlotOptionsBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.TitleSubtitleBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.builder.YAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.plotoptions.builder.BarBuilder;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.subtitle.Align;
import com.github.appreciated.apexcharts.config.xaxis.TickPlacement;
import com.github.appreciated.apexcharts.helper.Series;

import java.util.ArrayList;
import java.util.List;

public class BarChart<X extends Comparable<X>, Y> extends ChartPanel<LineChart.LineChartData<X, Y>> {

    /**
     * Element type passed to getValuesArray, so each line can build a typed Y array for its
     * series.
     */
    private final Class<Y> yClass;
    /**
     * Value written into a line for every category it lacks; see correctData.
     */
    private final Y defaultYValue;
    private final BarChartOptions barChartOptions;
    private boolean useCustomColors = false;

    public BarChart(String title, Class<Y> yClass, ChartDataProvider<LineChart.LineChartData<X, Y>> dataProvider,
                    Y defaultYValue, BarChartOptions barChartOptions) {
        super(title, dataProvider);
        this.yClass = yClass;
        this.defaultYValue = defaultYValue;
        this.barChartOptions = barChartOptions;
    }

    public BarChart(String title, Class<Y> yClass,
                    ChartDataProvider<LineChart.LineChartData<X, Y>> dataProvider,
                    Y defaultYValue) {
        this(title, yClass, dataProvider, defaultYValue, BarChartOptions.barChartOptions());
    }

    @Override
    public void initChart() {
        // Without data nothing is built, and this call sets no chart.
        if (getData() == null) return;
        List<Series<Y>> seriesList = new ArrayList<>();
        // Colours are collected by index alongside the series, so colour i belongs to line i. They
        // are used only when custom colours are on.
        String[] colors = new String[getData().getLines().size()];
        for (int i = 0; i < getData().getLines().size(); i++) {
            LineChart.LineChartLineData<X, Y> line = getData().getLines().get(i);
            Series<Y> series = new Series<>(line.getName(), line.getValuesArray(yClass));
            seriesList.add(series);
            colors[i] = line.getColor();
        }
        Chart chart = ChartBuilder.get()
                .withType(Type.BAR)
                .withStacked(barChartOptions.isStacked())
                .withZoom(ZoomBuilder.get().withEnabled(false).build())
                .build();

        // The y axis is ticked without decimals, while the JavaScript formatter draws each bar's
        // data label with one decimal; for example, a value of 12.34 is labelled 12.3.
        ApexChartsBuilder builder = ApexChartsBuilder.get()
                .withChart(chart)
                .withStroke(StrokeBuilder.get()
                        .withCurve(Curve.STRAIGHT)
                        .build())
                .withPlotOptions(PlotOptionsBuilder.get()
                        .withBar(BarBuilder.get()
                                .withHorizontal(false)
                                .build())
                        .build())
                .withXaxis(XAxisBuilder.get()
                        .withCategories(getData().getCategoryLabelsArray())
                        .withTickPlacement(TickPlacement.BETWEEN)
                        .build())
                .withYaxis(YAxisBuilder.get()
                        .withDecimalsInFloat(0D)
                        .build())
                .withDataLabels(DataLabelsBuilder.get()
                        .withFormatter("function(val) { return val.toFixed(1); }")
                        .build())
                .withSeries(seriesList.toArray(new Series[0]))
                .withTitle(TitleSubtitleBuilder.get()
                        .withText(getChartTitle())
                        .withAlign(Align.LEFT)
                        .build());

        // The flag is read only here, so setUseCustomColors has an effect only if it is called
        // before initChart runs.
        if (useCustomColors) {
            builder.withColors(colors);
        } else {
            builder.withColors(ChartUtils.COLOR_PALETTE);
        }

        setChart(builder.build());
    }

    @Override
    protected LineChart.LineChartData<X, Y> correctData(LineChart.LineChartData<X, Y> data) {
        // Example: with categories A, B and C and a line holding values for A and C only, B is
        // added to that line with defaultYValue. A line that already covers every category is left
        // unchanged. The data object is changed in place and returned.
        List<X> categories = data.getCategories();
        data.getLines().forEach(line -> {
            List<X> missingCategories = categories.stream()
                    .filter(category -> !line.getValue().containsKey(category))
                    .toList();
            missingCategories.forEach(missingCategory -> line.addValue(missingCategory, defaultYValue));
        });

        return data;
    }

    public void setUseCustomColors() {
        useCustomColors = true;
    }
}
