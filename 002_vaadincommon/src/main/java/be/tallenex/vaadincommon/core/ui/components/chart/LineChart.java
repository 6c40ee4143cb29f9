/*
 * Draws one or more named line series over a shared, sorted set of X categories with ApexCharts.
 * Callers fill a LineChartData by adding lines and values, and each added value also registers its
 * X as a category in the parent data. correctData() pads every line with the default Y for each
 * category it lacks. initChart() then turns the data into typed Y arrays, category labels and
 * optional per-point tooltip labels, builds the chart configuration and passes it to setChart().
 */
package be.tallenex.vaadincommon.core.ui.components.chart;

import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.Chart;
import com.github.appreciated.apexcharts.config.YAxis;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.GridBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.TitleSubtitleBuilder;
import com.github.appreciated.apexcharts.config.builder.TooltipBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.builder.YAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.grid.builder.RowBuilder;
import com.github.appreciated.apexcharts.config.series.SeriesType;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.subtitle.Align;
import com.github.appreciated.apexcharts.config.tooltip.builder.XBuilder;
import com.github.appreciated.apexcharts.config.xaxis.TickPlacement;
import com.github.appreciated.apexcharts.helper.Series;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineChart<X extends Comparable<X>, Y> extends ChartPanel<LineChart.LineChartData<X, Y>> {

    private static final Logger logger = LoggerFactory.getLogger(LineChart.class);
    /**
     * This is the runtime Y class, needed to create typed Y arrays because a generic array cannot
     * be created directly.
     */
    private final Class<Y> yClass;
    /**
     * correctData() writes this value into a line for each category that the line has no value
     * for.
     */
    private final Y defaultYValue;
    private boolean useCustomColors = false;

    public LineChart(String title, Class<Y> yClass, ChartDataProvider<LineChartData<X,Y>> dataProvider, Y defaultYValue) {
        super(title, dataProvider);
        this.yClass = yClass;
        this.defaultYValue = defaultYValue;
    }

    @Override
    public void initChart() {
        LineChartData<X,Y> data = getData();
        if (data == null) {
            return;
        }
        List<Series<Y>> seriesList = new ArrayList<>();
        // There is one slot per line, in line order, so colors[i] matches series i.
        String[] colors = new String[data.getLines().size()];

        // Get labels for category (x) axis (filter null entries, guard against null label arrays)
        String[] categories = Arrays.stream(Optional.ofNullable(data.getCategoryLabelsArray()).orElse(new String[0]))
                .filter(Objects::nonNull)
                .toArray(String[]::new);

        // Per-point labels (one per data point)
        String[] pointLabels = Optional.ofNullable(data.getPointLabelsArray()).orElse(new String[0]);

        // Each series gets its values ordered by ascending category, the same key order used for
        // the sorted category labels; a value stays null wherever correctData() did not fill a
        // gap.
        for (int i = 0; i < data.getLines().size(); i++) {
            LineChartLineData<X, Y> line = data.getLines().get(i);
            // Fall back to an empty typed array when no values are available
            Y[] values = Optional.ofNullable(line.getValuesArray(this.yClass)).orElse((Y[]) Array.newInstance(this.yClass, 0));
            Series<Y> series = new Series<>(line.getName(), SeriesType.LINE, values);
            seriesList.add(series);
            colors[i] = line.getColor();
        }

        // Debug logging
        logger.info("initChart - Series count: " + seriesList.size());
        for (Series<Y> s : seriesList) {
            logger.info("initChart - Series name: " + s.getName() + ", values: " + Arrays.toString((Object[]) s.getData()));
        }
        logger.info("initChart - Categories: " + Arrays.toString(categories));

        // Zoom is turned off and the chart type is line.
        Chart chart = ChartBuilder.get()
                .withType(Type.LINE)
                .withZoom(ZoomBuilder.get()
                        .withEnabled(false)
                        .build())
                .build();

        // Grid rows alternate between a light grey and transparent, the y axis is set to one
        // decimal for floats, and the title comes from the panel.
        ApexChartsBuilder builder = ApexChartsBuilder.get()
                .withChart(chart)
                .withStroke(StrokeBuilder.get().withCurve(Curve.STRAIGHT).build())
                .withGrid(GridBuilder.get().withRow(RowBuilder.get()
                        .withColors("#f3f3f3", "transparent")
                        .withOpacity(0.5).build()).build())
                .withXaxis(XAxisBuilder.get()
                        .withCategories(categories)
                        .withTickPlacement(TickPlacement.BETWEEN)
                        .build())
                .withYaxis(new YAxis[]{ YAxisBuilder.get().withDecimalsInFloat(1.0).build() })
                .withSeries(seriesList.toArray(new Series[0]))
                .withTitle(TitleSubtitleBuilder.get().withText(getChartTitle()).withAlign(Align.LEFT).build());

        // Per-line colors are used only when setUseCustomColors() was called and at least one line
        // exists; otherwise the shared palette is applied.
        if (useCustomColors && colors.length > 0) {
            builder.withColors(colors);
        } else {
            builder.withColors(ChartUtils.COLOR_PALETTE);
        }

        // Custom tooltip for per-point labels
        if (pointLabels.length > 0) {
            // This JavaScript runs in the browser: it picks the label at the hovered point's index
            // and falls back to the x value when no label exists there. Labels are matched by
            // position in key order, so they line up with the points when every category has a
            // point label.
            String formatter =
                "function(val, opts) { " +
                    "var labels = " + toJsStringArray(pointLabels) + "; " +
                    "return (opts && labels[opts.dataPointIndex] != null) ? labels[opts.dataPointIndex] : val; " +
                "}";

            builder.withTooltip(TooltipBuilder
                    .get()
                    .withX(XBuilder.get()
                            .withFormatter(formatter)
                            .build())
                    .build()
            );
        }

        // Finish building the chart

        var chartApex = builder.build();

        // Adds the new chart as the panel's child; ChartPanel.updateSize() then reapplies the
        // stored size.
        setChart(chartApex);
    }

    /**
     * Example: with categories [1, 2, 3] and a line holding only 1 and 3, the line gets 2 mapped
     * to the default value. The missing categories are collected before any are added, and
     * addValue() re-registers only categories already present, so the category list does not grow
     * while it is read.
     */
    @Override
    protected LineChart.LineChartData<X, Y> correctData(LineChart.LineChartData<X, Y> data) {
        // Ensure for missing category points we add the default value
        List<X> categories = data.getCategories();

        data.getLines().forEach(line -> {
            List<X> missingCategories = categories.stream().filter(category -> !line.getValue().containsKey(category)).toList();
            missingCategories.forEach(missingCategory -> line.addValue(missingCategory, defaultYValue));
        });

        return data;
    }

    /**
     * Holds the chart's categories, labels and lines; each line keeps a back reference, so adding
     * a value to a line adds its category here.
     */
    public static class LineChartData<X extends Comparable<X>, Y> {
        /**
         * Holds distinct categories in first-added order; readers sort them when they need order.
         */
        private List<X> categories = new ArrayList<>();
        private Map<X, String> categoryLabels = new HashMap<>();
        // Per-point labels (same key space as series data points)
        private Map<X, String> pointLabels = new HashMap<>();
        private List<LineChartLineData<X, Y>> lines = new ArrayList<>();

        public LineChartLineData<X, Y> addLineData(String lineName) {
            LineChartLineData<X, Y> lineData = new LineChartLineData<>(lineName, this);
            this.lines.add(lineData);
            return lineData;
        }

        public List<LineChartLineData<X, Y>> getLines() {
            return this.lines;
        }

        public List<X> getCategories() {
            return categories;
        }

        /**
         * The contains check keeps each category once; it is a linear scan over the list.
         */
        public void addCategory(X x) {
            if (!categories.contains(x)) {
                categories.add(x);
            }
        }

        public void setCategoryLabel(X x, String label) {
            categoryLabels.put(x, label);
        }

        public List<String> getCategoryLabels() {
            return getSortedValues(categoryLabels);
        }

        /**
         * Orders entries by the natural order of their X key and returns only the labels, e.g. {3:
         * "c", 1: "a"} gives [a, c]. Keys without a label are absent, so the result can be shorter
         * than the category list.
         */
        public List<String> getSortedValues(Map<X, String> categoryLabels) {
            return categoryLabels.entrySet()
                    .stream()
                    // Tri par clé
                    .sorted(Map.Entry.comparingByKey())
                    // Extraction des valeurs
                    .map(Map.Entry::getValue)
                    // Collecte dans une liste
                    .collect(Collectors.toList());
        }

        public String[] getCategoryLabelsArray() {
            return getCategoryLabels().toArray(String[]::new);
        }

        // Per-point labels for custom tooltips
        public void setPointLabel(X x, String label) {
            pointLabels.put(x, label);
        }

        public String[] getPointLabelsArray() {
            return getSortedValues(pointLabels).toArray(String[]::new);
        }
    }

    /**
     * A single named series whose values are keyed by X, so adding the same X twice keeps the last
     * Y.
     */
    public static class LineChartLineData<X extends Comparable<X>, Y> {
        private final LineChartData<X, Y> lineChartData;
        private final String name;
        private Map<X, Y> values = new HashMap<>();
        private String color;

        public LineChartLineData(String name, LineChartData<X, Y> lineChartData) {
            this.name = name;
            this.lineChartData = lineChartData;
        }

        public Map<X, Y> getValue() {
            return values;
        }

        /**
         * Registering the category in the parent makes it part of every line's value list, not
         * just this one.
         */
        public void addValue(X x, Y y) {
            values.put(x, y);
            lineChartData.addCategory(x);
        }

        public String getName() {
            return name;
        }

        /**
         * Walks all of the chart's categories in ascending order, not only this line's; e.g.
         * categories [5, 2] with values {2: 10} give [10, null].
         */
        public List<Y> getValues() {
            return lineChartData.getCategories().stream().sorted().map(x -> values.get(x)).collect(Collectors.toList());
        }

        public Y[] getValuesArray(Class<Y> yClass) {
            return listToArray(getValues(), yClass);
        }

        /**
         * The array is created with the exact list size and the runtime class, so toArray fills
         * and returns that same typed array.
         */
        public static <T> T[] listToArray(List<T> list, Class<T> clazz) {
            T[] array = (T[]) Array.newInstance(clazz, list.size());
            return list.toArray(array);
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * The flag is read only inside initChart(), so it affects the next build, not a chart already
     * shown.
     */
    public void setUseCustomColors() {
        useCustomColors = true;
    }

    // Robust JS string array builder to avoid injection/broken tooltips
    private static String toJsStringArray(String[] labels) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled. For example, the label He said "hi" becomes "He said \"hi\"", null becomes an
        // empty string and carriage returns are dropped.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) sb.append(',');
            String label = labels[i] == null ? "" : labels[i];
            sb.append('"')
                    .append(label.replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", ""))
                    .append('"');
        }
        return sb.append(']').toString();
    }
}
