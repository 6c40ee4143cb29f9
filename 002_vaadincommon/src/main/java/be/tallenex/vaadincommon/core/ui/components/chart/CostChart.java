/*
 * Draws a pie chart of named cost amounts, with one slice per CostItem. initChart converts the
 * list from getData into parallel arrays of rounded values, labels and colours, builds the pie
 * with a bottom legend and a title, and hands it to setChart. Colours come from the shared palette
 * unless setUseCustomColors was called before initChart, in which case each item's own colour is
 * used.
 */
package be.tallenex.vaadincommon.core.ui.components.chart;

import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.LegendBuilder;
import com.github.appreciated.apexcharts.config.builder.ResponsiveBuilder;
import com.github.appreciated.apexcharts.config.builder.TitleSubtitleBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.legend.Position;
import com.github.appreciated.apexcharts.config.responsive.builder.OptionsBuilder;
import com.github.appreciated.apexcharts.config.subtitle.Align;

import java.math.RoundingMode;
import java.util.List;

public class CostChart extends ChartPanel<List<CostItem>> {

    private boolean useCustomColors = false;

    public CostChart(String title, ChartDataProvider<List<CostItem>> dataProvider) {
        super(title, dataProvider);
    }

    @Override
    public void initChart() {
        // An empty list gives empty arrays and a pie without slices.
        CostChartData costChartData = toCostChartData(getData());
        // The responsive block repeats the bottom legend at the 480 pixel breakpoint, so narrow
        // screens keep the same legend position.
        ApexChartsBuilder builder = ApexChartsBuilder.get()
                .withChart(ChartBuilder.get().withType(Type.PIE).build())
                .withLabels(costChartData.getxLabels())
                .withLegend(LegendBuilder.get().withPosition(Position.BOTTOM).build())
                .withSeries(costChartData.getSeries1())
                .withTitle(TitleSubtitleBuilder.get()
                        .withText(getChartTitle())
                        .withAlign(Align.LEFT)
                        .build())
                .withResponsive(ResponsiveBuilder.get()
                        .withBreakpoint(480.0)
                        .withOptions(OptionsBuilder.get()
                                .withLegend(LegendBuilder.get()
                                        .withPosition(Position.BOTTOM)
                                        .build())
                                .build())
                        .build());

        if (useCustomColors) {
            builder.withColors(costChartData.getColors());
        } else {
            builder.withColors(ChartUtils.COLOR_PALETTE);
        }

        setChart(builder.build());
    }

    private CostChartData toCostChartData(List<CostItem> items) {
        Double[] series1 = new Double[items.size()];
        String[] xLabels = new String[items.size()];
        // The three arrays share indices, so slice i gets label i and colour i.
        String[] colors = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            CostItem item = items.get(i);
            // Amounts are rounded half-up to two decimals before becoming doubles; for example,
            // 12.345 becomes 12.35 and 12.344 becomes 12.34.
            series1[i] = item.getValue().setScale(2, RoundingMode.HALF_UP).doubleValue();
            xLabels[i] = item.getName();
            colors[i] = item.getColor();
        }
        return new CostChartData(series1, xLabels, colors);
    }

    public void setUseCustomColors() {
        useCustomColors = true;
    }

    /**
     * Holds the three parallel arrays that toCostChartData builds for a single initChart call.
     */
    private static class CostChartData {
        private Double[] series1;
        private String[] xLabels;
        private String[] colors;

        public CostChartData(Double[] series1, String[] xLabels, String[] colors) {
            this.series1 = series1;
            this.xLabels = xLabels;
            this.colors = colors;
        }

        public Double[] getSeries1() {
            return series1;
        }

        public String[] getxLabels() {
            return xLabels;
        }

        public String[] getColors() {
            return colors;
        }
    }
}
